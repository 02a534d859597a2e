// Plain stand-in for Minecraft's net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal: only what this project calls.
package net.minecraft.world.entity.ai.goal.target;

import java.util.Comparator;
import java.util.function.Predicate;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.player.Player;

public class NearestAttackableTargetGoal<T extends LivingEntity> extends Goal {
    protected final Mob mob;
    protected final Class<T> targetType;
    private final Predicate<LivingEntity> predicate;
    protected LivingEntity target;

    /**
     * mustSee is ignored here; Minecraft drops targets the mob cannot see.
     */
    public NearestAttackableTargetGoal(Mob mob, Class<T> targetType, boolean mustSee, Predicate<LivingEntity> predicate) { this.mob = mob; this.targetType = targetType; this.predicate = predicate; }
    @Override public boolean canUse() {
        if (mob.getRandom().nextInt(10) != 0) return false;
        double range = mob.getAttributeValue(Attributes.FOLLOW_RANGE);
        target = mob.level().getEntitiesOfClass(targetType, mob.getBoundingBox().inflate(range), e -> e != mob && e.isAlive()
                        && !(e instanceof Player p && (p.isCreative() || p.isSpectator())) && (predicate == null || predicate.test(e)))
                .stream().min(Comparator.comparingDouble(mob::distanceToSqr)).orElse(null);
        return target != null;
    }
    /**
     * Unlike Minecraft, distance and sight are not rechecked while the target is held.
     */
    @Override public boolean canContinueToUse() { return target != null && target.isAlive() && mob.getTarget() == target; }
    @Override public void start() { mob.setTarget(target); }
    @Override public void stop() { mob.setTarget(null); target = null; }
}
