// Plain stand-in for the host mod dev.ryanhcode.sable.sublevel.system.SubLevelTrackingSystem: only what this project calls.
package dev.ryanhcode.sable.sublevel.system;

import net.minecraft.world.level.Level;

/** Sends sub-level poses to players; its interpolation tick is the level's game time. */
public class SubLevelTrackingSystem {
    private final Level level;

    public SubLevelTrackingSystem(Level level) { this.level = level; }

    public int getInterpolationTick() { return (int) level.getGameTime(); }
}
