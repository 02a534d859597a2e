/*
 * Steers the velocity of particles inside a ship cabin using that ship's frame forces. On a
 * particle's first tick, it looks through visible client sub-levels for one whose cabin interior
 * holds the particle and attaches the particle to it. On each tick while attached, it zeroes the
 * particle's gravity and works in the ship's local frame, advancing the velocity with
 * CabinDynamics.step. The original gravity is kept in SAVED and restored when the ship is gone or
 * protected, or when the huge world is no longer local.
 */
package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.mixin.CabinParticleAccess;
import com.obrolio.stellarascent.physics.CabinDynamics;
import com.obrolio.stellarascent.physics.CelestialProtection;
import com.obrolio.stellarascent.world.huge.ShipCabin;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.api.sublevel.ClientSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.mixinterface.particle.ParticleExtension;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaterniond;
import org.joml.Quaterniondc;
import org.joml.Vector3d;
import org.joml.Vector3dc;

/** Applies cabin frame forces to particles inside ships, suspending their own gravity while tracked. */
public final class CabinParticleForces {
    /**
     * Weak keys let discarded particles drop out without being removed; an entry means the
     * particle's gravity is currently suspended.
     */
    private static final Map<Particle, Float> SAVED = new WeakHashMap<>();

    public static boolean active(Particle particle) { return SAVED.containsKey(particle); }

    public static void tick(Particle particle) {
        var access = (CabinParticleAccess) particle;
        var tracking = (ParticleExtension) particle;
        SubLevel sub = tracking.sable$getTrackingSubLevel();
        // The search runs only at age 0, so each particle is matched against ships only once.
        if (sub == null && access.stellarAge() == 0 && ClientHugeWorld.local()) {
            ClientLevel level = Minecraft.getInstance().level;
            ClientSubLevelContainer container = SubLevelContainer.getContainer(level);
            if (container != null) {
                for (ClientSubLevel candidate : container.getAllSubLevels()) {
                    if (candidate instanceof ClientSubLevel ship && !ship.isRemoved()
                        && HugeShipFrames.visible(ship.getUniqueId())
                        && HugeShipFrames.forces(ship.getUniqueId()) != null) {
                        Vec3 local = ship.logicalPose().transformPositionInverse(
                            new Vec3(access.stellarX(), access.stellarY(), access.stellarZ()));
                        if (ShipCabin.interior(ship, local)) {
                            tracking.sable$setTrackingSubLevel(ship, local);
                            sub = ship;
                            break;
                        }
                    }
                }
            }
        }
        if (sub == null || sub.isRemoved() || CelestialProtection.protectedBody(sub)
            || !ClientHugeWorld.local()) {
            Float original = SAVED.remove(particle);
            if (original != null) access.stellarGravity(original);
            return;
        }
        HugeShipFrames.Forces forces = HugeShipFrames.forces(sub.getUniqueId(), NativeMotionClock.current());
        // With no forces at the current clock, the particle is left as it is, including any
        // gravity already suspended.
        if (forces == null) return;
        // putIfAbsent keeps the first saved gravity rather than the zero written on later ticks.
        SAVED.putIfAbsent(particle, access.stellarGravity());
        access.stellarGravity(0F);
        Vec3 stored = new Vec3(access.stellarX(), access.stellarY(), access.stellarZ());
        // A stored position inside the sub-level's own plot is already in local coordinates;
        // otherwise it is in world space and needs the inverse pose and rotation.
        boolean plot = Sable.HELPER.getContaining(sub.getLevel(), BlockPos.containing(stored)) == sub;
        Vec3 position = plot ? stored : sub.logicalPose().transformPositionInverse(stored);
        Quaterniond inverse = new Quaterniond(sub.logicalPose().orientation()).conjugate();
        // Velocity is stored per tick, so scaling by 20 gives per second and the 0.05 factor below
        // converts it back. For example, 0.1 per tick becomes 2 and then 0.1 again.
        Vec3 velocity = new Vec3(access.stellarDX(), access.stellarDY(), access.stellarDZ()).scale(20);
        if (!plot) velocity = rotate(inverse, velocity);
        Vector3d pivot = sub.logicalPose().rotationPoint();
        // The offset from the rotation point feeds the rotating-frame terms; linear acceleration
        // counts only when forces.proper() is set.
        Vec3 updated = CabinDynamics.step(velocity, Vec3.ZERO,
            forces.proper() ? rotate(inverse, vec(forces.acceleration())) : Vec3.ZERO,
            rotate(inverse, vec(forces.omega())), rotate(inverse, vec(forces.alpha())),
            position.subtract(pivot.x(), pivot.y(), pivot.z()));
        if (!plot) updated = rotate(new Quaterniond(sub.logicalPose().orientation()), updated);
        access.stellarDX(updated.x * 0.05);
        access.stellarDY(updated.y * 0.05);
        access.stellarDZ(updated.z * 0.05);
    }

    private static Vec3 vec(Vector3dc value) { return new Vec3(value.x(), value.y(), value.z()); }
    private static Vec3 rotate(Quaterniondc q, Vec3 v) {
        return vec(q.transform(new Vector3d(v.x, v.y, v.z)));
    }
}
