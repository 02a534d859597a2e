// Plain stand-in for Minecraft's net.minecraft.world.entity.ai.goal.MeleeAttackGoal: only what this project calls.
package net.minecraft.world.entity.ai.goal;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;

public class MeleeAttackGoal extends Goal {
    protected final PathfinderMob mob;
    private final double speed;
    private int cooldown;

    /**
     * followWithoutSight is ignored here; Minecraft uses it to keep chasing a target out of sight.
     */
    public MeleeAttackGoal(PathfinderMob mob, double speed, boolean followWithoutSight) { this.mob = mob; this.speed = speed; }
    @Override public boolean canUse() { LivingEntity t = mob.getTarget(); return t != null && t.isAlive(); }
    @Override public void start() { mob.getNavigation().moveTo(mob.getTarget(), speed); }
    @Override public void stop() { mob.getNavigation().stop(); }
    @Override public void tick() {
        LivingEntity t = mob.getTarget();
        if (t == null) return;
        mob.getNavigation().moveTo(t, speed);
        if (cooldown > 0) cooldown--;
        else if (mob.distanceToSqr(t) <= mob.getBbWidth() * mob.getBbWidth() * 4.0 + t.getBbWidth()) { mob.doHurtTarget(t); cooldown = 20; }
    }
}
