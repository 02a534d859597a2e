// Plain stand-in for Minecraft's net.minecraft.world.TickRateManager: only what this project calls.
package net.minecraft.world;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

/** A level's tick rate state; a frozen game stops every entity but players. */
public class TickRateManager {
    /**
     * Stays false: nothing here sets it.
     */
    private boolean frozen;

    public boolean isEntityFrozen(Entity entity) { return frozen && !(entity instanceof Player); }
}
