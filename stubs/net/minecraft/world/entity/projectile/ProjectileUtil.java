// Plain stand-in for Minecraft's net.minecraft.world.entity.projectile.ProjectileUtil: only what this project calls.
package net.minecraft.world.entity.projectile;

import java.util.Optional;
import java.util.function.Predicate;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;

public final class ProjectileUtil {
    private ProjectileUtil() {}

    public static EntityHitResult getEntityHitResult(Entity shooter, Vec3 start, Vec3 end, AABB area, Predicate<Entity> filter, double maxDistanceSqr) {
        double best = maxDistanceSqr; Entity hit = null; Vec3 at = null;
        for (Entity e : shooter.level().getEntities(shooter, area, filter)) {
            AABB box = e.getBoundingBox().inflate(e.getPickRadius());
            Optional<Vec3> clip = box.contains(start) ? Optional.of(start) : box.clip(start, end);
            if (clip.isEmpty()) continue;
            double d = start.distanceToSqr(clip.get());
            if (d < best || best == 0.0) { best = d; hit = e; at = clip.get(); }
        }
        return hit == null ? null : new EntityHitResult(hit, at);
    }
}
