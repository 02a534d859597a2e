// Plain stand-in for Minecraft's net.minecraft.world.entity.ai.goal.FloatGoal: only what this project calls.
package net.minecraft.world.entity.ai.goal;

import net.minecraft.world.entity.Mob;

public class FloatGoal extends Goal {
    private final Mob mob;

    public FloatGoal(Mob mob) { this.mob = mob; }
    @Override public boolean canUse() { return mob.isInWater() || mob.isInLava(); }
    @Override public void tick() { mob.setDeltaMovement(mob.getDeltaMovement().add(0.0, 0.04, 0.0)); }
}
