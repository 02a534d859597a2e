package com.obrolio.stellarascent.mixin;

import com.obrolio.stellarascent.physics.CelestialProtection;
import com.obrolio.stellarascent.physics.FlightBrakes;
import com.obrolio.stellarascent.physics.VacuumThrust;
import com.obrolio.stellarascent.world.huge.HugeShipPhysics;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import dev.ryanhcode.sable.api.physics.force.QueuedForceGroup;
import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3d;
import org.joml.Vector3dc;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Records every simulated thruster impulse for the flight brakes and, where huge-ship
 * physics is active, adds the pressure-dependent vacuum impulse on top of it.
 */
@Pseudo
@Mixin(targets = "dev.propulsionteam.propulsionsimulated.content.thruster.SimulatedThrustAdapter", remap = false)
public abstract class VacuumThrusterMixin {

    @WrapOperation(
            method = "applyImpulseAtPoint",
            at = @At(value = "INVOKE", target = "Ldev/ryanhcode/sable/api/physics/force/QueuedForceGroup;applyAndRecordPointForce(Lorg/joml/Vector3dc;Lorg/joml/Vector3dc;)V")
    )
    private static void stellarAscent$vacuumDrive(
            QueuedForceGroup group,
            Vector3dc point,
            Vector3dc impulse,
            Operation<Void> original,
            ServerSubLevel ship,
            Vector3d originalPoint,
            Vector3d originalImpulse
    ) {
        // The original impulse is always applied and recorded first; the vacuum bonus below is
        // only ever added on top of it.
        original.call(group, point, impulse);
        FlightBrakes.record(ship, point, impulse);

        // Zero or non-finite impulses are skipped because normalizing them below would yield NaN
        // directions.
        if (!HugeShipPhysics.active(ship.getLevel()) || CelestialProtection.protectedBody(ship)
                || !impulse.isFinite() || impulse.lengthSquared() == 0.0) {
            return;
        }

        RigidBodyHandle handle = RigidBodyHandle.of(ship);
        // Without a valid physics handle only the original impulse is applied.
        if (handle == null || !handle.isValid()) {
            return;
        }

        // The thruster point is in ship-local space; pressure is sampled at its world position.
        Vector3d worldPoint = ship.logicalPose().transformPosition(new Vector3d(point));
        CompoundTag userData = ship.getUserDataTag();
        // Ambient pressure at the thruster, using the ship's window id when it has one.
        double pressure = HugeShipPhysics.pressure(ship.getLevel(), new Vec3(worldPoint.x, worldPoint.y, worldPoint.z),
                userData != null && userData.hasUUID("StellarHugeShipWindow")
                ? userData.getUUID("StellarHugeShipWindow") : null);
        // Current velocity along the world-space thrust direction.
        Vector3d driveLine = ship.logicalPose().orientation()
                .transform(new Vector3d(impulse).normalize());
        // Drift is the signed velocity along the thrust line, for example 5 when moving forward at
        // 5 with the thrust.
        double drift = handle.getLinearVelocity(new Vector3d()).dot(driveLine);
        Vector3d vacuumBonus = VacuumThrust.additionalLinearImpulse(impulse, pressure, drift);
        // The bonus goes only into the linear total, so it adds no torque even though the thrust
        // acts at a point.
        group.getForceTotal().applyLinearImpulse(vacuumBonus);
        // The extra impulse is recorded for the flight brakes as well.
        FlightBrakes.recordLinear(ship, vacuumBonus);
    }
}
