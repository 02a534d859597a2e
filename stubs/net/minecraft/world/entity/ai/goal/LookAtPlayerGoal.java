// Plain stand-in for Minecraft's net.minecraft.world.entity.ai.goal.LookAtPlayerGoal: only what this project calls.
package net.minecraft.world.entity.ai.goal;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;

public class LookAtPlayerGoal extends Goal {
    protected final Mob mob;
    protected final Class<? extends LivingEntity> lookAtType;
    protected final float lookDistance;
    protected Entity lookAt;
    private int lookTime;

    public LookAtPlayerGoal(Mob mob, Class<? extends LivingEntity> lookAtType, float lookDistance) { this.mob = mob; this.lookAtType = lookAtType; this.lookDistance = lookDistance; }
    @Override public boolean canUse() {
        if (mob.getRandom().nextFloat() >= 0.02F) return false;
        // Unlike Minecraft, which searches for the nearest entity of lookAtType, this only
        // considers the target or the nearest player.
        lookAt = mob.getTarget() != null ? mob.getTarget() : mob.level().getNearestPlayer(mob, lookDistance);
        return lookAtType.isInstance(lookAt);
    }
    @Override public boolean canContinueToUse() { return lookAt.isAlive() && mob.distanceToSqr(lookAt) <= lookDistance * lookDistance && lookTime > 0; }
    @Override public void start() { lookTime = 40 + mob.getRandom().nextInt(40); }
    @Override public void stop() { lookAt = null; }
    @Override public void tick() {
        if (!lookAt.isAlive()) return;
        mob.lookAt(net.minecraft.commands.arguments.EntityAnchorArgument.Anchor.EYES, lookAt.getEyePosition());
        lookTime--;
    }
}
