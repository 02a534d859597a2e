// Plain stand-in for Minecraft's net.minecraft.world.entity.npc.WanderingTrader: only what this project calls.
package net.minecraft.world.entity.npc;

import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/**
 * Skips the game's AbstractVillager parent.
 */
public class WanderingTrader extends AgeableMob {
    public WanderingTrader(EntityType<? extends WanderingTrader> type, Level level) { super(type, level); }
    private int despawnDelay;

    private net.minecraft.core.BlockPos wanderTarget;

    public void setWanderTarget(net.minecraft.core.BlockPos target) { wanderTarget = target; }
    public void setDespawnDelay(int delay) { despawnDelay = delay; }
}
