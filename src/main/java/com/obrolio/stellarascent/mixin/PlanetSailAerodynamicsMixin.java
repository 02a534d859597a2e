/*
 * Replaces Sable's per-block lift and drag for ships in scenes with orbital gravity or in
 * vacuum-physics huge worlds, and leaves default behaviour everywhere else. It builds the block's
 * face normal and centre in ship space and finds the air velocity at that point from the ship's
 * linear and angular velocity minus the local wind. It reads the ambient pressure, then passes
 * these with the provider's drag and lift scalars to SailAerodynamics.impulse. The result is added
 * as a linear impulse and as a torque about the centre of mass.
 */
package com.obrolio.stellarascent.mixin;

import com.obrolio.stellarascent.physics.CelestialProtection;
import com.obrolio.stellarascent.physics.SailAerodynamics;
import com.obrolio.stellarascent.physics.SceneOrbitalGravity;
import com.obrolio.stellarascent.world.huge.HugeShipPhysics;
import com.obrolio.stellarascent.world.huge.HugeWorldFormat;

import dev.ryanhcode.sable.api.block.BlockSubLevelLiftProvider;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import net.minecraft.nbt.CompoundTag;

import org.joml.Vector3d;
import org.joml.Vector3dc;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = BlockSubLevelLiftProvider.class, remap = false)
public interface PlanetSailAerodynamicsMixin {
    @Inject(method = "sable$contributeLiftAndDrag", at = @At("HEAD"), cancellable = true)
    private void stellarAscent$relativeAir(
            final BlockSubLevelLiftProvider.LiftProviderContext context,
            final ServerSubLevel ship, final Pose3d localPose, final double timeStep,
            final Vector3dc linearVelocity, final Vector3dc angularVelocity,
            final Vector3d linearImpulse, final Vector3d angularImpulse,
            final BlockSubLevelLiftProvider.LiftProviderGroup group,
            final CallbackInfo callback
    ) {
        if (!SceneOrbitalGravity.active(ship.getLevel()) &&
                !HugeWorldFormat.physicsVacuum(ship.getLevel())) {
            return;
        }
        // From here on the default calculation never runs, even for protected bodies, which
        // therefore get no aerodynamic impulse at all.
        callback.cancel();
        if (CelestialProtection.protectedBody(ship)) {
            return;
        }
        final BlockSubLevelLiftProvider provider = (BlockSubLevelLiftProvider) (Object) this;

        final org.joml.Vector3d normal = new org.joml.Vector3d(context.dir().x,
                context.dir().y, context.dir().z);
        // Adding 0.5 on each axis moves from the block corner to its centre.
        final org.joml.Vector3d position = new org.joml.Vector3d(context.pos().getX() + 0.5,
                context.pos().getY() + 0.5, context.pos().getZ() + 0.5);
        // A null local pose means the block position is already in ship space.
        if (localPose != null) {
            localPose.transformNormal(normal);
            localPose.transformPosition(position);
        }

        final Pose3d pose = ship.logicalPose();
        final org.joml.Vector3d world = pose.transformPosition(position,
                new org.joml.Vector3d());
        // This offset from the centre of mass is the lever arm, used both for the rotational air
        // velocity and for the final torque.
        final org.joml.Vector3d point =
                new org.joml.Vector3d(position).sub(ship.getMassTracker().getCenterOfMass());
        final org.joml.Vector3d worldPoint =
                pose.transformNormal(point, new org.joml.Vector3d());
        final net.minecraft.world.phys.Vec3 vWind =
                SceneOrbitalGravity.airVelocity(ship.getLevel(),
                        new net.minecraft.world.phys.Vec3(world.x, world.y, world.z));
        // Velocity of the point through the air is omega cross r plus v, minus the wind. Computing
        // it in world space lets the wind, which is given in world space, be subtracted directly.
        final org.joml.Vector3d airVelocity =
                new org.joml.Vector3d(angularVelocity).cross(worldPoint).add(linearVelocity)
                        .sub(vWind.x, vWind.y, vWind.z);
        // The air velocity is rotated back into ship space so it shares a frame with the block
        // normal.
        pose.transformNormalInverse(airVelocity);
        final CompoundTag userData = ship.getUserDataTag();
        // Vacuum huge worlds read pressure per ship, keyed by the window UUID stored in the ship's
        // user data when present and null otherwise. Other scenes use the orbital-gravity pressure
        // at the world position.
        final double pressure =
                HugeWorldFormat.physicsVacuum(ship.getLevel())
                        ? HugeShipPhysics.pressure(ship.getLevel(),
                        new net.minecraft.world.phys.Vec3(world.x, world.y, world.z),
                        userData != null &&
                                userData.hasUUID("StellarHugeShipWindow")
                                ? userData.getUUID("StellarHugeShipWindow")
                                : null)
                        : SceneOrbitalGravity.pressure(ship.getLevel(),
                                new net.minecraft.world.phys.Vec3(world.x, world.y, world.z));
        final double effectivePressure = SailAerodynamics.effectivePressure(pressure);
        // The ship mass is shared evenly among lift providers. Example: 1200 mass over 4 providers
        // gives 300. Max(1, ...) makes an empty list divide by 1 instead of 0.
        final double redistributedMass =
                ship.getMassTracker().getMass() / Math.max(1, ship.getPlot()
                        .getLiftProviders().size());
        final org.joml.Vector3d impulse = SailAerodynamics.impulse(airVelocity, normal,
                effectivePressure, timeStep, provider.sable$getParallelDragScalar(),
                provider.sable$getDirectionlessDragScalar(),
                provider.sable$getLiftScalar(), redistributedMass);
        linearImpulse.add(impulse);
        // Torque is the lever arm crossed with the impulse. The cross product overwrites point,
        // which is not read again afterwards.
        angularImpulse.add(point.cross(impulse));
    }
}
