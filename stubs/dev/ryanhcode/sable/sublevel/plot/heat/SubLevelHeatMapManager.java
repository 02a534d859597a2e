// Plain stand-in for the host mod dev.ryanhcode.sable.sublevel.plot.heat.SubLevelHeatMapManager: only what this project calls.
package dev.ryanhcode.sable.sublevel.plot.heat;

public class SubLevelHeatMapManager {
}
