// Plain stand-in for Minecraft's net.minecraft.world.entity.ai.goal.RandomLookAroundGoal: only what this project calls.
package net.minecraft.world.entity.ai.goal;

import net.minecraft.world.entity.Mob;

public class RandomLookAroundGoal extends Goal {
    private final Mob mob;

    public RandomLookAroundGoal(Mob mob) { this.mob = mob; }
    @Override public boolean canUse() { return mob.getRandom().nextFloat() < 0.02F; }
    @Override public boolean canContinueToUse() { return false; }
    /**
     * Snaps once and stops; Minecraft looks over several ticks.
     */
    @Override public void start() { mob.setYHeadRot(mob.getRandom().nextFloat() * 360.0F); }
}
