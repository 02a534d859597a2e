/*
 * Keeps a portal aperture in free motion: its centre, axes, linear velocity and spin are all
 * expressed in the scene frame of one habitat window. capture takes these values from a ship's
 * rigid body at one moment. advance first rebases onto the window the caller supplies. It then
 * integrates constant-acceleration substeps from the stored tick up to the given tick. rebase
 * carries position, axes, velocity and spin across frames, adding transport velocity and planet
 * rotation when the move crosses between remote and non-remote patches. save and load write every
 * field to NBT under version 1.
 */
package com.obrolio.stellarascent.world.portal;

import com.obrolio.stellarascent.world.huge.HugePlanetDynamics;
import com.obrolio.stellarascent.world.huge.HugeShipPhysics;
import com.obrolio.stellarascent.world.huge.HugeSurfaceFrame;
import com.obrolio.stellarascent.world.huge.HugeWorldRuntime;

import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaterniond;
import org.joml.Vector3d;
import org.joml.Vector3dc;

/** A portal aperture coasting with its own velocity and spin, rebased onto the window it currently belongs to. */
public final class GatewayCoast {
    /**
     * Frame in which aperture, velocity and spin are currently expressed; rebase swaps it only
     * after converting those values out of it.
     */
    private HugeSurfaceFrame frame;
    private GatewayGeometry aperture;
    private Vec3 velocity;
    private Vec3 spin;
    /**
     * Id of the habitat whose frame is held; rebase compares it with the target id to decide
     * whether any conversion is needed.
     */
    private UUID window;
    private final UUID carrier;
    private boolean detached;
    /**
     * Game tick the state was last advanced to; advance measures elapsed time from here.
     */
    private long tick;

    public GatewayCoast(HugeSurfaceFrame frame, GatewayGeometry aperture, Vec3 velocity, Vec3 spin, UUID window, UUID carrier, long tick) {
        // Rejects non-finite motion, and a frame whose surface body is not the aperture's planet,
        // so every later step can assume both describe the same body.
        if (!finite(velocity) || !finite(spin) || frame.patch().surface().body() != aperture.planet())
            throw new IllegalArgumentException("Invalid portal motion");
        this.frame = frame;
        this.aperture = aperture;
        this.velocity = velocity;
        this.spin = spin;
        this.window = window;
        this.carrier = carrier;
        this.tick = tick;
    }

    public static GatewayCoast capture(ServerSubLevel ship, HugeWorldRuntime.Habitat portal, GatewayGeometry source, long tick) {
        RigidBodyHandle handle = RigidBodyHandle.of(ship);
        // A ship without a valid rigid body yields null instead of an exception, so callers must
        // check the result.
        if (handle == null || !handle.isValid()) return null;
        // Express the source aperture in the window's scene frame.
        Quaterniond q = portal.frame().bodyToSceneRotation();
        GatewayGeometry localAperture = new GatewayGeometry(source.planet(),
                vec(portal.frame().bodyToScene(vector(source.center()))), GatewayGeometry.rotate(q, source.right()),
                GatewayGeometry.rotate(q, source.up()), source.width(), source.height());
        Vec3 spin = vec(handle.getAngularVelocity(new Vector3d()));
        // The ship's centre of mass is moved by its logical pose so it can be subtracted from the
        // aperture centre below.
        Vector3d center = ship.logicalPose().transformPosition(new Vector3d(ship.getMassTracker().getCenterOfMass()));
        // Rigid-body point velocity: linear velocity plus spin × (aperture centre − centre of
        // mass); e.g. spin (0,1,0) and offset (2,0,0) add (0,0,−2).
        Vec3 v = vec(handle.getLinearVelocity(new Vector3d()))
                .add(spin.cross(localAperture.center().subtract(vec(center))));
        return new GatewayCoast(portal.frame(), localAperture, v, spin, portal.id(), ship.getUniqueId(), tick);
    }

    public UUID carrier() {
        return carrier;
    }

    public boolean detached() {
        return detached;
    }

    public void detach() {
        detached = true;
    }

    public UUID window() {
        return window;
    }

    public Vec3 velocity() {
        return velocity;
    }

    public Vec3 spin() {
        return spin;
    }

    public GatewayGeometry aperture() {
        return aperture;
    }

    /**
     * Same rule for any point, taken about the aperture centre, so at the centre it returns
     * velocity unchanged.
     */
    public Vec3 velocityAt(Vec3 point) {
        return velocity.add(spin.cross(point.subtract(aperture.center())));
    }

    /**
     * Produces a copy in the target frame without touching this coast: the centre goes through
     * transferTo and the axes through the rotation from axes.
     */
    public GatewayGeometry in(HugeSurfaceFrame target) {
        Quaterniond q = axes(frame, target);
        return new GatewayGeometry(aperture.planet(), vec(frame.transferTo(target, vector(aperture.center()))),
                GatewayGeometry.rotate(q, aperture.right()), GatewayGeometry.rotate(q, aperture.up()),
                aperture.width(), aperture.height());
    }

    public GatewayGeometry body() {
        // The conjugate of a unit quaternion is its inverse, so this undoes the body-to-scene
        // rotation for the axes while sceneToBody moves the centre.
        Quaterniond q = frame.bodyToSceneRotation().conjugate();
        return new GatewayGeometry(aperture.planet(), vec(frame.sceneToBody(vector(aperture.center()))),
                GatewayGeometry.rotate(q, aperture.right()), GatewayGeometry.rotate(q, aperture.up()),
                aperture.width(), aperture.height());
    }

    private static Quaterniond axes(HugeSurfaceFrame from, HugeSurfaceFrame to) {
        // With matching remoteness and boost, the change goes through body space (undo one
        // rotation, apply the other); otherwise it goes through cosmic space.
        return from.patch().remote() == to.patch().remote() && from.boosted() == to.boosted()
                ? to.bodyToSceneRotation().mul(from.bodyToSceneRotation().conjugate())
                : to.cosmicToScene().mul(from.sceneToCosmic());
    }

    public void rebase(ServerLevel level, HugeWorldRuntime.Habitat target) {
        if (target.planet() != aperture.planet()) throw new IllegalArgumentException("Portal coast changed parent body");
        // Same window: only the frame reference is replaced, and aperture, velocity and spin keep
        // their values.
        if (window.equals(target.id())) {
            frame = target.frame();
            return;
        }
        HugeSurfaceFrame next = target.frame();
        Quaterniond q = axes(frame, next);
        // The old centre and velocity are kept because transferVelocity below needs the values
        // from before conversion.
        Vec3 oldPoint = aperture.center();
        Vec3 oldVelocity = velocity;
        aperture = in(next);
        // Velocity is turned into the new axes, then the difference between the two frames'
        // transport velocities, expressed in the new scene, is added.
        velocity = GatewayGeometry.rotate(q, velocity)
                .add(vec(next.relativeVelocityToScene(frame.transportVelocity()
                        .sub(next.transportVelocity()))));
        spin = GatewayGeometry.rotate(q, spin);
        // Crossing between a remote and a non-remote patch replaces the velocity with
        // transferVelocity. It also adds the planet's angular velocity, mapped from cosmic space,
        // to the spin; the sign is negated when leaving a remote patch.
        if (frame.patch().remote() != next.patch().remote()) {
            velocity = HugeShipPhysics.transferVelocity(level, frame, next, oldPoint, oldVelocity);
            Vec3 omega = HugePlanetDynamics.angularVelocity(level, target.planet());
            spin = spin.add(vec(next.cosmicToScene().transform(vector(
                    frame.patch().remote() ? omega.scale(-1) : omega))));
        }
        // frame and window change last because every step above reads the old frame.
        frame = next;
        window = target.id();
    }

    /** Rebases onto the target window, then integrates up to 200 elapsed ticks in substeps of at most 0.025 s. */
    public void advance(ServerLevel level, HugeWorldRuntime.Habitat target, long now) {
        rebase(level, target);
        long elapsed = now - tick;
        // No elapsed time, or a tick earlier than the stored one, only resyncs the tick without
        // moving anything.
        if (elapsed <= 0) {
            tick = now;
            return;
        }
        // Ticks count as 0.05 s and are capped at 200 (10 s). One tick gives 0.05 s, which splits
        // into two substeps of 0.025 s.
        double seconds = Math.min(elapsed, 200L) * 0.05;
        int steps = Math.max(1, (int) Math.ceil(seconds / 0.025));
        double dt = seconds / steps;
        for (int i = 0; i < steps; i++) {
            // Acceleration is sampled again before each substep at the current centre and
            // velocity.
            Vec3 accel = HugeShipPhysics.acceleration(level, aperture.center(), velocity, window);
            drift(dt, accel);
        }
        tick = now;
    }

    public void drift(double seconds, Vec3 acceleration) {
        if (!Double.isFinite(seconds) || seconds < 0 || !finite(acceleration))
            throw new IllegalArgumentException("Invalid coast step");
        // Position uses the velocity from before this step: x + v·t + ½·a·t². The velocity is
        // updated afterwards.
        Vec3 center = aperture.center().add(velocity.scale(seconds)).add(acceleration.scale(0.5 * seconds * seconds));
        velocity = velocity.add(acceleration.scale(seconds));
        double speed = spin.length();
        // The length of spin is the angular speed, so the axes turn by speed·seconds about its
        // direction; near-zero spin uses the identity to avoid dividing by zero.
        Quaterniond q = speed < 1.0E-12 ? new Quaterniond()
                : new Quaterniond().rotationAxis(speed * seconds, spin.x / speed, spin.y / speed, spin.z / speed);
        // Only centre and axes change; width and height carry over, and a pure rotation keeps the
        // axes unit and perpendicular for the constructor check.
        aperture = new GatewayGeometry(aperture.planet(), center, GatewayGeometry.rotate(q, aperture.right()),
                GatewayGeometry.rotate(q, aperture.up()), aperture.width(), aperture.height());
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.putInt("Version", 1);
        tag.put("Frame", frame.save());
        tag.put("Aperture", aperture.save());
        GatewayGeometry.put(tag, "Velocity", velocity);
        GatewayGeometry.put(tag, "Spin", spin);
        tag.putUUID("Window", window);
        tag.putUUID("Carrier", carrier);
        tag.putLong("Tick", tick);
        tag.putBoolean("Detached", detached);
        return tag;
    }

    public static GatewayCoast load(CompoundTag tag) {
        // Only the version and the two ids are checked here; other missing keys read as zero,
        // which the geometry constructor rejects because width is below 2.
        if (tag.getInt("Version") != 1 || !tag.hasUUID("Window") || !tag.hasUUID("Carrier"))
            throw new IllegalArgumentException("Invalid saved portal motion");
        GatewayCoast coast = new GatewayCoast(HugeSurfaceFrame.load(tag.getCompound("Frame")), GatewayGeometry.load(tag.getCompound("Aperture")),
                GatewayGeometry.get(tag, "Velocity"), GatewayGeometry.get(tag, "Spin"),
                tag.getUUID("Window"), tag.getUUID("Carrier"), tag.getLong("Tick"));
        // detached is not a constructor argument, so it is restored after construction.
        coast.detached = tag.getBoolean("Detached");
        return coast;
    }

    private static boolean finite(Vec3 v) {
        return Double.isFinite(v.x) && Double.isFinite(v.y) && Double.isFinite(v.z);
    }

    private static Vector3d vector(Vec3 v) {
        return new Vector3d(v.x, v.y, v.z);
    }

    private static Vec3 vec(Vector3dc v) {
        return new Vec3(v.x(), v.y(), v.z());
    }
}
