/*
 * Reaches the portal library only through reflection, by class and member name. Instance calls are
 * looked up on the entity's runtime class, and failures become IllegalStateException. create
 * builds a portal in the caller's own dimension with teleporting and interaction off. link pairs
 * two portals as each other's reverse, and setTeleportable turns both flags on or off together.
 * isPortal and create share the cached class in type.
 */
package com.obrolio.stellarascent.world.portal;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix3d;
import org.joml.Quaterniond;

/** Reflective bridge to the Immersive Portals API; missing API members fail with an IllegalStateException. */
public final class ImmersivePortalAccess {
    /**
     * Portal class cached after the first successful lookup; it stays null while lookups fail.
     */
    private static Class<?> type;

    public static boolean isPortal(Entity e) {
        if (e == null) return false;
        try {
            // A missing class yields false instead of an error, and the lookup is tried again on
            // the next call.
            if (type == null) type = Class.forName("qouteall.imm_ptl.core.portal.Portal");
            return type.isInstance(e);
        } catch (ClassNotFoundException ex) {
            return false;
        }
    }

    public static Object call(Entity e, String method, Class<?>[] signature, Object... args) {
        try {
            // getMethod finds public methods, inherited ones included, and needs exact parameter
            // types. Errors thrown inside the invoked method also arrive as
            // ReflectiveOperationException.
            return e.getClass().getMethod(method, signature).invoke(e, args);
        } catch (ReflectiveOperationException ex) {
            throw new IllegalStateException("Installed portal API cannot perform " + method, ex);
        }
    }

    public static Object call(Entity e, String method) {
        return call(e, method, new Class<?>[0]);
    }

    public static Vec3 vector(Entity e, String method) {
        // The cast is unchecked here; a different return type raises ClassCastException, not
        // IllegalStateException.
        return (Vec3) call(e, method);
    }

    public static double number(Entity e, String method) {
        return ((Number) call(e, method)).doubleValue();
    }

    public static Quaterniond rotation(Entity e) {
        // The portal's images of the unit axes become the matrix columns; setFromNormalized
        // expects them to be orthonormal.
        Vec3 x = (Vec3) call(e, "transformLocalVecNonScale", new Class<?>[]{Vec3.class}, new Vec3(1, 0, 0));
        Vec3 y = (Vec3) call(e, "transformLocalVecNonScale", new Class<?>[]{Vec3.class}, new Vec3(0, 1, 0));
        Vec3 z = (Vec3) call(e, "transformLocalVecNonScale", new Class<?>[]{Vec3.class}, new Vec3(0, 0, 1));
        return new Quaterniond().setFromNormalized(new Matrix3d(x.x, x.y, x.z, y.x, y.y, y.z, z.x, z.y, z.z));
    }

    public static void rotation(Entity portal, Quaterniond q) {
        try {
            Class<?> type = Class.forName("qouteall.q_misc_util.my_util.DQuaternion");
            Object dq = type.getConstructor(double.class, double.class, double.class, double.class)
                    .newInstance(q.x, q.y, q.z, q.w);
            call(portal, "setRotationTransformationD", new Class<?>[]{type}, dq);
        } catch (ReflectiveOperationException ex) {
            throw new IllegalStateException("Portal rotation API unavailable", ex);
        }
    }

    public static Entity create(ServerLevel level, Vec3 origin, Vec3 destination,
                                Vec3 right, Vec3 up, double width, double height) {
        // Summing the values lets one finiteness test catch a NaN or infinity in any of them.
        if (!Double.isFinite(width + height + origin.lengthSqr() + destination.lengthSqr())
                || width <= 0 || height <= 0)
            throw new IllegalArgumentException("Portal dimensions and positions must be positive/finite.");
        // Only the exit position is checked against the world border; origin is not.
        if (!level.getWorldBorder().isWithinBounds(BlockPos.containing(destination)))
            throw new IllegalArgumentException("This portal exit is outside the dimension's world border.");
        try {
            if (type == null) type = Class.forName("qouteall.imm_ptl.core.portal.Portal");
            // ENTITY_TYPE is a static field, so it is read with a null target.
            EntityType<?> entityType = (EntityType<?>) type.getField("ENTITY_TYPE").get(null);
            Entity portal = entityType.create(level);
            if (portal == null) throw new IllegalStateException("Could not create portal");
            call(portal, "setOriginPos", new Class<?>[]{Vec3.class}, origin);
            call(portal, "setDestination", new Class<?>[]{Vec3.class}, destination);
            // The destination dimension is the level itself, so each portal created here leads to
            // a point in its own dimension.
            call(portal, "setDestinationDimension", new Class<?>[]{ResourceKey.class}, level.dimension());
            call(portal, "setOrientationAndSize", new Class<?>[]{Vec3.class, Vec3.class, double.class, double.class},
                    right, up, width, height);
            // The new portal starts unable to teleport or interact; setTeleportable turns both on
            // later.
            call(portal, "setTeleportable", new Class<?>[]{boolean.class}, false);
            call(portal, "setInteractable", new Class<?>[]{boolean.class}, false);
            // Optional setters: ignored when the installed API lacks them.
            try { call(portal, "setCrossPortalCollisionEnabled", new Class<?>[]{boolean.class}, false); }
            catch (Throwable ignored) {}
            try { call(portal, "setDoRenderPlayer", new Class<?>[]{boolean.class}, true); } catch (Throwable ignored) {}
            try { call(portal, "setIsVisible", new Class<?>[]{boolean.class}, true); } catch (Throwable ignored) {}
            // If the level refuses the entity, an exception is thrown and no portal is returned.
            if (!level.addFreshEntity(portal))
                throw new IllegalStateException("Could not add portal");
            return portal;
        } catch (ReflectiveOperationException ex) {
            throw new IllegalStateException("Immersive Portals/Immersive Aeronautics is required", ex);
        }
    }

    /** Links two portals as each other's reverse portal, without cluster binding. */
    public static void link(Entity first, Entity second) {
        try {
            Class<?> portalType = Class.forName("qouteall.imm_ptl.core.portal.Portal");
            Class<?> extension = Class.forName("qouteall.imm_ptl.core.portal.PortalExtension");
            // Extensions come from a static get(Portal); each side's reverse id is set to the
            // other's UUID.
            Method get = extension.getMethod("get", portalType);
            Object firstExt = get.invoke(null, first);
            Object secondExt = get.invoke(null, second);
            Field reverseId = extension.getField("reversePortalId");
            reverseId.set(firstExt, second.getUUID());
            reverseId.set(secondExt, first.getUUID());
            extension.getField("bindCluster").setBoolean(firstExt, false);
            extension.getField("bindCluster").setBoolean(secondExt, false);
            // Resyncing comes after all fields are set, so both clients receive the completed
            // pair.
            call(first, "reloadAndSyncToClientNextTick");
            call(second, "reloadAndSyncToClientNextTick");
        } catch (ReflectiveOperationException ex) {
            throw new IllegalStateException("Immersive Portals reverse link API unavailable", ex);
        }
    }

    public static void setTeleportable(Entity portal, boolean value) {
        // Teleportable is set before interactable; if the first call throws, the second never
        // runs.
        call(portal, "setTeleportable", new Class<?>[]{boolean.class}, value);
        call(portal, "setInteractable", new Class<?>[]{boolean.class}, value);
    }

    private ImmersivePortalAccess() {
    }
}
