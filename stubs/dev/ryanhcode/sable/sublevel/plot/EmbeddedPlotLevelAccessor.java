// Plain stand-in for the host mod dev.ryanhcode.sable.sublevel.plot.EmbeddedPlotLevelAccessor: only what this project calls.
package dev.ryanhcode.sable.sublevel.plot;

public class EmbeddedPlotLevelAccessor {
}
