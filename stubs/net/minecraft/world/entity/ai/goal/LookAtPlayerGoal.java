// Plain stand-in for Minecraft's net.minecraft.world.entity.ai.goal.LookAtPlayerGoal: only what this project calls.
package net.minecraft.world.entity.ai.goal;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;

public class LookAtPlayerGoal extends Goal {
    protected final Mob mob;
    protected final Class<? extends LivingEntity> lookAtType;
    protected final float lookDistance;

    public LookAtPlayerGoal(Mob mob, Class<? extends LivingEntity> lookAtType, float lookDistance) { this.mob = mob; this.lookAtType = lookAtType; this.lookDistance = lookDistance; }
    @Override public boolean canUse() { LivingEntity t = mob.getTarget(); return lookAtType.isInstance(t) && mob.distanceToSqr(t) < lookDistance * lookDistance; }
}
