// Plain stand-in for the host mod dev.ryanhcode.sable.sublevel.plot.ClientLevelPlot: only what this project calls.
package dev.ryanhcode.sable.sublevel.plot;

import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;

public class ClientLevelPlot extends LevelPlot {
    public ClientLevelPlot(SubLevelContainer container, int plotX, int plotZ) { super(container, plotX, plotZ); }
}
