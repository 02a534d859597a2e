package com.obrolio.stellarascent.world.huge;

import com.obrolio.stellarascent.physics.CabinCollision;
import com.obrolio.stellarascent.physics.CabinDynamics;
import com.obrolio.stellarascent.physics.OrientedCabinCollision;
import com.obrolio.stellarascent.physics.SpinGravity;
import com.obrolio.stellarascent.world.ArtificialGravityManipulatorBlockEntity;

import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import net.minecraft.core.Direction;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaterniond;
import org.joml.Vector3d;

/** Vanilla entity physics view of a spinning expanded hull's interior (see {@link ShipCabinForces}). */
public final class RotatingCabin {
    /** The hull's sampled acceleration reversed into ship-local axes, i.e. the load a rider feels.
     * Zero when the ship's manipulator is switched off or no acceleration sample is available. */
    public static Vec3 linearLoad(ServerSubLevel ship) {
        if (ArtificialGravityManipulatorBlockEntity.disabled(ship)) {
            return Vec3.ZERO;
        }
        Vector3d acceleration = ShipCabinForces.sample(ship, new Vector3d());
        if (acceleration == null) {
            return Vec3.ZERO;
        }
        // Rotates world acceleration into ship-local axes, then negates it so the result is the
        // load a rider feels, opposite to the hull's acceleration.
        new Quaterniond(ship.logicalPose().orientation()).conjugate().transform(acceleration).negate();
        return new Vec3(acceleration.x, acceleration.y, acceleration.z);
    }

    /**
     * Angular velocity of the cabin in ship-local axes, taken from the inertial motion rather than
     * the raw body rate; zero without a valid rigid body.
     */
    public static Vec3 omega(ServerSubLevel ship) {
        RigidBodyHandle h = RigidBodyHandle.of(ship);
        if (!h.isValid()) {
            return Vec3.ZERO;
        }
        Vector3d w = h.getAngularVelocity(new Vector3d());
        HugeShipPhysics.InertialMotion motion = HugeShipPhysics.inertialMotion(
            ship, new Vector3d(ship.logicalPose().position()), h.getLinearVelocity(new Vector3d()), w);
        // Writes the rotated angular velocity back into w, reusing the scratch vector.
        new Quaterniond(ship.logicalPose().orientation()).conjugate().transform(motion.angularVelocity(), w);
        return new Vec3(w.x, w.y, w.z);
    }

    /** Total non-inertial force at a ship-local point: the cabin's linear acceleration, angular
     * velocity and angular acceleration, all in ship-local axes, applied at the point's offset
     * from the rotation point. Zero when the ship's manipulator is switched off. */
    public static Vec3 force(ServerSubLevel ship, Vec3 local) {
        if (ArtificialGravityManipulatorBlockEntity.disabled(ship)) {
            return Vec3.ZERO;
        }
        Vector3d pivot = ship.logicalPose().rotationPoint();
        Vector3d acceleration = ShipCabinForces.sample(ship, new Vector3d());
        Vector3d alpha = ShipCabinForces.angularAcceleration(ship);
        Quaterniond inverse = new Quaterniond(ship.logicalPose().orientation()).conjugate();
        // A missing acceleration sample still lets spin and angular acceleration contribute; only
        // the linear term falls back to zero.
        if (acceleration != null) {
            inverse.transform(acceleration);
        }
        inverse.transform(alpha);
        // The lever arm is measured from the rotation point, not the pose position, so centrifugal
        // and Euler terms vanish at the pivot.
        return CabinDynamics.force(
            Vec3.ZERO, 
            acceleration == null ? Vec3.ZERO : new Vec3(acceleration.x, acceleration.y, acceleration.z), 
            omega(ship), 
            new Vec3(alpha.x, alpha.y, alpha.z), 
            local.subtract(new Vec3(pivot.x(), pivot.y(), pivot.z())));
    }

    /** Velocity of a world point relative to the ship's carried motion, expressed in ship-local
     * axes. Zero when the ship has no valid rigid body. */
    public static Vec3 relative(ServerSubLevel ship, Vec3 point, Vec3 velocity) {
        RigidBodyHandle h = RigidBodyHandle.of(ship);
        // Unlike omega, this also guards against a null handle.
        if (h == null || !h.isValid()) {
            return Vec3.ZERO;
        }
        Vector3d radius = new Vector3d(point.x, point.y, point.z).sub(ship.logicalPose().position());
        // Ship velocity at the point: omega cross radius plus the linear velocity, all in world
        // axes.
        Vector3d carried = h.getAngularVelocity(new Vector3d()).cross(radius).add(h.getLinearVelocity(new Vector3d()));
        Vector3d v = new Vector3d(velocity.x, velocity.y, velocity.z).sub(carried);
        new Quaterniond(ship.logicalPose().orientation()).conjugate().transform(v);
        return new Vec3(v.x, v.y, v.z);
    }

    public static boolean spinning(ServerSubLevel ship) {
        // Squared threshold: spin slower than about 0.001 rad/s counts as still.
        return omega(ship).lengthSqr() > 1.0e-6;
    }

    /** Whether the cabin spins, carries a noticeable linear load, or has angular acceleration;
     * always false when the ship's manipulator is switched off. */
    public static boolean accelerating(ServerSubLevel ship) {
        if (ArtificialGravityManipulatorBlockEntity.disabled(ship)) {
            return false;
        }
        Vector3d a = ShipCabinForces.sample(ship, new Vector3d());
        // Linear load counts only above 0.1 per squared second, since the comparison is on the
        // squared length.
        return spinning(ship) 
            || a != null && a.lengthSquared() > 0.01
            || ShipCabinForces.angularAcceleration(ship).lengthSquared() > 1.0e-6;
    }

    /** Ground point under a rider and the cabin direction that counts as down there. */
    public record Contact(Vec3 feet, Direction down) {}

    /** Sweeps the rider's box along the cabin force; {@code null} when the force is weaker than
     * standard gravity or nothing is hit. */
    public static Contact contact(ServerSubLevel ship, Vec3 centre, double width, double height) {
        Vec3 force = force(ship, centre);
        // Cabin force weaker than standard gravity gives no cabin floor, so the rider keeps
        // vanilla physics.
        if (SpinGravity.strongest(force) < SpinGravity.standard()) {
            return null;
        }
        Direction down = SpinGravity.down(force);
        Vec3 n = Vec3.atLowerCornerOf(down.getNormal());
        Vector3d localDown = new Vector3d(n.x, n.y, n.z);
        ship.logicalPose().orientation().transform(localDown);
        // Distance from box centre to its face along down, in world axes, plus a 0.15 margin; a
        // straight-down axis with height 1.8 gives 0.9 + 0.15 = 1.05.
        double reach = (Math.abs(localDown.x) + Math.abs(localDown.z)) * width * 0.5
            + Math.abs(localDown.y) * height * 0.5 + 0.15;
        ShipCabin.Geometry geometry = new ShipCabin.Geometry();
        // Sweeps up to twenty times the reach, while geometry is gathered only over one reach
        // ahead.
        CabinCollision.Step step = OrientedCabinCollision.step(
            centre, n.scale(reach * 20.0), width, height,
            geometry.at(ship, centre, centre.add(n.scale(reach)), width, height), down);
        return step.grounded() ? new Contact(step.point(), down) : null;
    }

    private RotatingCabin() {}
}
