// Plain stand-in for Minecraft's net.minecraft.world.entity.projectile.Projectile: only what this project calls.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.ProjectileImpactEvent;

public abstract class Projectile extends Entity {
    private Entity owner;

    protected Projectile(EntityType<? extends Projectile> type, Level level) { super(type, level); }
    public Entity getOwner() { return owner; }
    public void setOwner(Entity owner) { this.owner = owner; }
    public void shoot(double x, double y, double z, float velocity, float inaccuracy) {
        Vec3 v = new Vec3(x, y, z).normalize().add(random.triangle(0.0, 0.0172275 * inaccuracy), random.triangle(0.0, 0.0172275 * inaccuracy), random.triangle(0.0, 0.0172275 * inaccuracy)).scale(velocity);
        setDeltaMovement(v);
        setYRot((float) (Math.atan2(v.x, v.z) * 180.0 / Math.PI));
        setXRot((float) (Math.atan2(v.y, v.horizontalDistance()) * 180.0 / Math.PI));
    }
    @Override public void tick() {
        super.tick();
        // Every projectile here falls by 0.03 a tick and keeps its speed, but in Minecraft arrows
        // fall by 0.05 and air drag slows projectiles.
        if (!isNoGravity()) setDeltaMovement(getDeltaMovement().add(0.0, -0.03, 0.0));
        Vec3 from = position(), motion = getDeltaMovement();
        // The owner is never a target here, but in Minecraft a projectile can hit its owner once
        // it has left the owner's box.
        EntityHitResult entityHit = level().isClientSide() ? null : ProjectileUtil.getEntityHitResult(this, from, from.add(motion), getBoundingBox().expandTowards(motion).inflate(1.0), e -> e != owner && e.isPickable() && !e.isSpectator(), Double.MAX_VALUE);
        move(net.minecraft.world.entity.MoverType.SELF, motion);
        if (level().isClientSide()) return;
        HitResult hit = entityHit != null ? entityHit : horizontalCollision || verticalCollision ? BlockHitResult.miss(position(), net.minecraft.core.Direction.getNearest(-motion.x, -motion.y, -motion.z), blockPosition()) : null;
        if (hit != null) { if (!NeoForge.EVENT_BUS.post(new ProjectileImpactEvent(this, hit)).isCanceled()) onHit(hit); }
        else if (tickCount > 1200) discard();
    }
    protected void onHit(HitResult hit) { if (hit instanceof EntityHitResult e) e.getEntity().hurt(damageSources().thrown(this, owner), 0.0F); discard(); }
}
