package com.obrolio.stellarascent.client;

import dev.ryanhcode.sable.companion.math.Pose3dc;

import java.util.Map;
import java.util.UUID;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionfc;
import org.joml.Vector3f;

/**
 * A ray used to locate the object under the cursor, with optional poses keyed
 * by object id. A ray can be bound to an entity for the current thread.
 */
public record PlanetPickRay(Vec3 eye, Vec3 direction, Map<UUID, Pose3dc> poses) {
    public PlanetPickRay(Vec3 eye, Vec3 direction) {
        this(eye, direction, Map.of());
    }

    /**
     * The camera looks down its local negative Z axis, so that vector rotated by the camera
     * orientation gives the view direction.
     */
    public static PlanetPickRay fromCamera(Vec3 eye, Quaternionfc rotation) {
        return new PlanetPickRay(eye,
            new Vec3(rotation.transform(new Vector3f(0.0F, 0.0F, -1.0F))).normalize());
    }

    public Vec3 end(double reach) {
        return eye.add(direction.scale(reach));
    }

    public record Scope(Entity entity, PlanetPickRay ray) {}
    private static final ThreadLocal<Scope> ACTIVE = new ThreadLocal<>();

    /**
     * Returns the previous scope so that nested uses can be restored in order with restore.
     */
    public static Scope enter(Entity entity, PlanetPickRay ray) {
        Scope previous = ACTIVE.get();
        ACTIVE.set(new Scope(entity, ray));
        return previous;
    }

    public static void restore(Scope previous) {
        // Removing the entry instead of storing null leaves no stale value on pooled threads.
        if (previous == null) ACTIVE.remove();
        else ACTIVE.set(previous);
    }

    public static PlanetPickRay forEntity(Entity entity) {
        Scope active = ACTIVE.get();
        // The ray applies only to the bound entity, compared by identity; any other entity gets
        // null.
        return active != null && active.entity == entity ? active.ray : null;
    }
}
