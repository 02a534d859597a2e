// Plain stand-in for Minecraft's net.minecraft.world.entity.ai.goal.RandomStrollGoal: only what this project calls.
package net.minecraft.world.entity.ai.goal;

import net.minecraft.world.entity.PathfinderMob;

public class RandomStrollGoal extends Goal {
    protected final PathfinderMob mob;
    private final double speed;

    public RandomStrollGoal(PathfinderMob mob, double speed) { this.mob = mob; this.speed = speed; }
    @Override public boolean canUse() { return mob.getNavigation().isDone() && mob.getRandom().nextInt(120) == 0; }
    @Override public boolean canContinueToUse() { return !mob.getNavigation().isDone(); }
    /**
     * Any offset within ten blocks, same height, unchecked, unlike Minecraft's position search.
     */
    @Override public void start() { mob.getNavigation().moveTo(mob.getX() + mob.getRandom().nextInt(21) - 10, mob.getY(), mob.getZ() + mob.getRandom().nextInt(21) - 10, speed); }
}
