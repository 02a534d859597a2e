/*
 * Stores a rigid pose, position plus orientation, for each planet id in separate server and client
 * maps, chosen by the effective logical side. Server writes go through set and setPose, client
 * writes through setClientPose. When no pose is stored, reads fall back to the PhysicalCube planet
 * position with identity orientation and do not store that fallback. Id 0 is seeded at the origin
 * on every reset.
 */
package com.obrolio.stellarascent.physics;

import com.obrolio.stellarascent.world.PhysicalCube;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.util.thread.EffectiveSide;

import org.joml.Quaterniond;
import org.joml.Quaterniondc;
import org.joml.Vector3d;

public final class PlanetMotion {
    private static final Map<Integer, RigidPose> SERVER = new ConcurrentHashMap<>();
    private static final Map<Integer, RigidPose> CLIENT = new ConcurrentHashMap<>();

    static { reset(); resetClient(); }

    public static void reset() { reset(SERVER); }
    public static void resetClient() { reset(CLIENT); }
    /**
     * Clearing and then reseeding id 0 keeps it present after any reset, and retire never removes
     * it.
     */
    private static void reset(Map<Integer, RigidPose> target) {
        target.clear(); target.put(0, new RigidPose(0, 0, 0, new Quaterniond()));
    }

    /**
     * The map is chosen from the current side, so the same id can give different poses on server
     * and client threads.
     */
    private static RigidPose pose(int id) {
        Map<Integer, RigidPose> poses = EffectiveSide.get().isServer() ? SERVER : CLIENT;
        RigidPose existing = poses.get(id);
        if (existing != null) return existing;
        PhysicalCube.Planet planet = PhysicalCube.planet(id);
        return new RigidPose(planet.x(), planet.y(), planet.z(), new Quaterniond());
    }

    /** Local IDs whose rigid-body pose is installed on this logical side. */
    public static Set<Integer> activeIds() {
        // Returns the live key view, which reflects later puts and removals.
        return (EffectiveSide.get().isServer() ? SERVER : CLIENT).keySet();
    }

    /**
     * Touches only the server map; the client map keeps the id until resetClient.
     */
    public static void retire(int id) {
        if (id != 0) SERVER.remove(id);
    }

    /**
     * Moves the server pose and keeps whatever orientation pose(id) reports now, which may be the
     * fallback identity. Negative ids are ignored.
     */
    public static void set(int id, double x, double y, double z) {
        if (id >= 0) setPose(id, x, y, z, pose(id).orientation());
    }

    public static void setPose(int id, double x, double y, double z, Quaterniondc orientation) {
        set(SERVER, id, x, y, z, orientation);
    }

    public static void setClientPose(int id, double x, double y, double z,
                                     Quaterniondc orientation) {
        set(CLIENT, id, x, y, z, orientation);
    }

    /**
     * Negative ids and values rejected by RigidPose.valid are dropped without notice, and any
     * earlier pose stays in place.
     */
    private static void set(Map<Integer, RigidPose> target, int id,
                            double x, double y, double z, Quaterniondc orientation) {
        if (id >= 0 && RigidPose.valid(x, y, z, orientation))
            target.put(id, new RigidPose(x, y, z, orientation));
    }

    public static Vec3 center(int id) {
        RigidPose pose = pose(id);
        return new Vec3(pose.x(), pose.y(), pose.z());
    }

    public static Quaterniond orientation(int id) {
        return pose(id).orientation();
    }

    /**
     * Uses the inverse transform. localToWorld is the forward direction, and rotateLocalToWorld
     * applies only the orientation, without translation, which suits direction vectors.
     */
    public static Vec3 worldToLocal(int id, Vec3 world) {
        RigidPose pose = pose(id);
        Vector3d p = pose.toLocal(new Vector3d(world.x, world.y, world.z));
        return new Vec3(p.x, p.y, p.z);
    }

    public static Vec3 localToWorld(int id, Vec3 local) {
        RigidPose pose = pose(id);
        Vector3d p = pose.toWorld(new Vector3d(local.x, local.y, local.z));
        return new Vec3(p.x, p.y, p.z);
    }

    public static Vec3 rotateLocalToWorld(int id, Vec3 vector) {
        Vector3d r = pose(id).orientation().transform(new Vector3d(vector.x, vector.y, vector.z));
        return new Vec3(r.x, r.y, r.z);
    }

    private PlanetMotion() {}
}
