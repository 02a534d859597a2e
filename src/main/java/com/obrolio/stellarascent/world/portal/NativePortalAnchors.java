/*
 * Ties portal entities to the moving sub-level bodies their ends sit in, so each portal follows
 * its body. generated writes an anchor record into each portal's persistent data, then ticks every
 * portal once. The record holds the body id, the local origin and axes, the rotation and the
 * reverse-portal id. Later, tick reads the records of both ends and recomputes the world origin,
 * exit, axes and rotation from the bodies' current poses, and resyncs only when something moved.
 * All access to the portal entity goes through reflection or ImmersivePortalAccess, and reflective
 * failures are rethrown as IllegalStateException.
 */
package com.obrolio.stellarascent.world.portal;

import com.obrolio.stellarascent.world.huge.HugeWorldFormat;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaterniond;
import org.joml.Vector3d;

public final class NativePortalAnchors {
    /**
     * Persistent-data key of the anchor record; tick ignores any portal that lacks it.
     */
    private static final String KEY = "StellarNativePortal";

    private static Vec3 center(Entity portal) {
        return ImmersivePortalAccess.vector(portal, "getOriginPos");
    }

    private static UUID reverse(Entity portal) {
        try {
            // Resolves the portal classes by name on every call and reads reversePortalId from the
            // portal's extension object.
            Class<?> portalType = Class.forName("qouteall.imm_ptl.core.portal.Portal");
            Class<?> extensionType = Class.forName("qouteall.imm_ptl.core.portal.PortalExtension");
            Object extension = extensionType.getMethod("get", portalType).invoke(null, portal);
            return (UUID) extensionType.getField("reversePortalId").get(extension);
        } catch (ReflectiveOperationException error) {
            throw new IllegalStateException(error);
        }
    }

    /** Replaces a stored portal in a huge world with a layer portal ignited at its center. */
    public static boolean migrateInterior(Entity portal) {
        if (!(portal.level() instanceof ServerLevel level) || !HugeWorldFormat.enabled(level)) return false;
        // The block containing the portal's origin is where the layer portal is ignited.
        var center = BlockPos.containing(center(portal));
        // Keep the portal when its chunk is not loaded or the layer portal cannot be ignited.
        if (!level.hasChunkAt(center) || !LayerPortals.ignite(level, center)) return false;
        // Discarding happens only after a successful ignite, so a failed ignite leaves the
        // original portal in place and returns false.
        portal.discard();
        return true;
    }

    private static void vector(CompoundTag tag, String key, Vec3 value) {
        tag.putDouble(key + "X", value.x); tag.putDouble(key + "Y", value.y); tag.putDouble(key + "Z", value.z);
    }

    private static Vec3 vector(CompoundTag tag, String key) {
        return new Vec3(tag.getDouble(key + "X"), tag.getDouble(key + "Y"), tag.getDouble(key + "Z"));
    }

    /** Remembers the owning bodies of newly generated portal pairs when any of them lies in a sub-level. */
    public static void generated(Object[] portals) {
        // First pass: records are written only if at least one portal in the group has its origin
        // inside a sub-level; groups lying fully in the world are left untouched.
        boolean nativeFrame = false;
        for (Object value : portals) {
            Entity portal = (Entity) value; Vec3 origin = center(portal);
            if (Sable.HELPER.getContaining(portal.level(), origin) != null) nativeFrame = true;
        }
        if (!nativeFrame) return;
        for (Object value : portals) {
            Entity portal = (Entity) value;
            // Second pass: an end outside any sub-level gets no Body id, and tick then treats its
            // stored values as world coordinates.
            Vec3 origin = center(portal); var body = Sable.HELPER.getContaining(portal.level(), origin);
            CompoundTag tag = new CompoundTag();
            if (body != null) tag.putUUID("Body", body.getUniqueId());
            // Origin, Right and Up are stored as read now; tick later maps them through the body's
            // current pose when a Body id exists.
            vector(tag, "Origin", origin);
            vector(tag, "Right", ImmersivePortalAccess.vector(portal, "getAxisW"));
            vector(tag, "Up", ImmersivePortalAccess.vector(portal, "getAxisH"));
            Quaterniond q = ImmersivePortalAccess.rotation(portal);
            tag.putDouble("Qx", q.x); tag.putDouble("Qy", q.y); tag.putDouble("Qz", q.z);
            tag.putDouble("Qw", q.w);
            // A portal with no reverse link aborts the whole call, because tick finds the other
            // end's record through this id.
            UUID reverseId = reverse(portal); if (reverseId == null) throw new IllegalStateException("Immersive portal pair has no reverse link");
            tag.putUUID("Reverse", reverseId);
            portal.getPersistentData().put(KEY, tag);
            try {
                Class<?> extensionType = Class.forName("qouteall.imm_ptl.core.portal.PortalExtension");
                var get = extensionType.getMethod("get", Class.forName("qouteall.imm_ptl.core.portal.Portal"));
                extensionType.getField("bindCluster").setBoolean(get.invoke(null, portal), false);
            } catch (ReflectiveOperationException error) { throw new IllegalStateException(error); }
        }
        // Ticking waits until every portal has its record, because tick returns early while the
        // reverse end has none.
        for (Object value : portals) tick((Entity) value);
    }

    private static SubLevel body(ServerLevel level, CompoundTag tag) {
        ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
        // Returns null both when the record has no Body and when the container has no such body;
        // tick tells these apart with hasUUID.
        return container == null || !tag.hasUUID("Body") ? null : container.getSubLevel(tag.getUUID("Body"));
    }
    /**
     * A null body stands for world space: point returns the position unchanged, and rotation is
     * the identity.
     */
    private static Vec3 point(SubLevel body, Vec3 local) { return body == null ? local : body.logicalPose().transformPosition(local); }
    private static Quaterniond rotation(SubLevel body) { return body == null ? new Quaterniond() : new Quaterniond(body.logicalPose().orientation()); }
    private static Vec3 rotate(Quaterniond q, Vec3 vector) {
        Vector3d value = q.transform(new Vector3d(vector.x, vector.y, vector.z));
        return new Vec3(value.x, value.y, value.z);
    }

    /** Moves this portal to follow the bodies holding both of its ends. */
    public static void tick(Entity portal) {
        if (!(portal.level() instanceof ServerLevel level) || !portal.getPersistentData().contains(KEY)) return;
        CompoundTag tag = portal.getPersistentData().getCompound(KEY);
        // Tries getDestWorld first and falls back to getDestinationWorld when that call throws
        // IllegalStateException.
        ServerLevel destination; try { destination = (ServerLevel) ImmersivePortalAccess.call(portal, "getDestWorld"); } catch (IllegalStateException missing) { destination = (ServerLevel) ImmersivePortalAccess.call(portal, "getDestinationWorld"); }
        if (destination == null) return;
        // The reverse portal's record supplies the exit point; if that portal or its record is
        // missing, nothing changes on this tick.
        Entity reverse = destination.getEntity(tag.getUUID("Reverse")); if (reverse == null) return;
        CompoundTag peer = reverse.getPersistentData().getCompound(KEY); if (peer.isEmpty()) return;
        SubLevel sourceBody = body(level, tag);
        SubLevel targetBody = body(destination, peer);
        // A recorded body that cannot be found skips the update rather than placing that end at
        // its local coordinates.
        if ((tag.hasUUID("Body") && sourceBody == null) || (peer.hasUUID("Body") && targetBody == null)) return;
        Quaterniond sourceRotation = rotation(sourceBody), targetRotation = rotation(targetBody);
        Vec3 localOrigin = vector(tag, "Origin"), localExit = vector(peer, "Origin");
        Vec3 origin = point(sourceBody, localOrigin), exit = point(targetBody, localExit);
        // New rotation = targetRotation × stored rotation × conjugate(sourceRotation): this undoes
        // the source body's turn, applies the recorded portal rotation, then adds the target
        // body's turn. With both bodies unrotated it equals the stored rotation. JOML's mul
        // changes targetRotation in place.
        Quaterniond q = targetRotation.mul(new Quaterniond(tag.getDouble("Qx"), tag.getDouble("Qy"), tag.getDouble("Qz"), tag.getDouble("Qw"))).mul(new Quaterniond(sourceRotation).conjugate());
        // Skips the resync when origin and exit each moved less than 1e-5 blocks (squared distance
        // under 1e-10) and the quaternions' absolute dot product exceeds 0.9999999999. Taking the
        // absolute value treats q and -q as the same rotation.
        if (origin.distanceToSqr(portal.position()) < 1.0E-10 && exit.distanceToSqr(ImmersivePortalAccess.vector(portal, "getDestPos")) < 1.0E-10
                && Math.abs(q.dot(ImmersivePortalAccess.rotation(portal))) > 0.9999999999) return;
        ImmersivePortalAccess.call(portal, "setOriginPos", new Class<?>[]{Vec3.class}, origin);
        ImmersivePortalAccess.call(portal, "setDestination", new Class<?>[]{Vec3.class}, exit);
        // Only the source body's rotation turns the axes, since they describe the entry face;
        // width and height are read back unchanged.
        ImmersivePortalAccess.call(portal, "setOrientationAndSize", new Class<?>[]{Vec3.class, Vec3.class, double.class, double.class},
                rotate(sourceRotation, vector(tag, "Right")), rotate(sourceRotation, vector(tag, "Up")), ImmersivePortalAccess.number(portal, "getWidth"), ImmersivePortalAccess.number(portal, "getHeight"));
        ImmersivePortalAccess.rotation(portal, q);
        // Reached only when position or rotation changed, so clients are resynced only for real
        // movement.
        ImmersivePortalAccess.call(portal, "reloadAndSyncToClient");
    }

    private NativePortalAnchors() {}
}
