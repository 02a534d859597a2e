// Plain stand-in for Minecraft's net.minecraft.world.entity.projectile.SmallFireball: only what this project calls.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class SmallFireball extends Projectile {
    private Vec3 acceleration = Vec3.ZERO;

    public SmallFireball(EntityType<? extends SmallFireball> type, Level level) { super(type, level); }
    public SmallFireball(Level level, LivingEntity owner, Vec3 acceleration) { this(EntityType.SMALL_FIREBALL, level); setOwner(owner); this.acceleration = acceleration; setNoGravity(true); setPos(owner.getX(), owner.getY(), owner.getZ()); }
    /**
     * With no hit override it deals no damage and lights no fire, unlike Minecraft's small
     * fireball.
     */
    @Override public void tick() { setDeltaMovement(getDeltaMovement().add(acceleration)); super.tick(); }
}
