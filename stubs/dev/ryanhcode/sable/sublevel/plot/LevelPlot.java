// Plain stand-in for the host mod dev.ryanhcode.sable.sublevel.plot.LevelPlot: only what this project calls.
package dev.ryanhcode.sable.sublevel.plot;

public class LevelPlot {
}
