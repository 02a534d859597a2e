// Plain stand-in for the host mod dev.ryanhcode.sable.sublevel.storage.holding.SubLevelHoldingChunkMap: only what this project calls.
package dev.ryanhcode.sable.sublevel.storage.holding;

public class SubLevelHoldingChunkMap {
}
