/*
 * Gives the velocity sensor a stored signed speed along its axis. On the server, getGlobalVelocity
 * computes the block's world velocity from the ship's rigid body and saves its axis component.
 * tick only zeroes the value when the sensor is not on a sub-level. write and read carry the value
 * in the block entity tag, so clients have it for the goggle tooltip and the display link line.
 */
package com.obrolio.stellarascent.mixin;

import com.obrolio.stellarascent.FlightSettings;
import com.obrolio.stellarascent.physics.VelocityReadout;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.simulated_team.simulated.content.blocks.util.AbstractDirectionalAxisBlock;
import dev.simulated_team.simulated.content.blocks.velocity_sensor.VelocitySensorBlockEntity;

import java.util.List;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.Vec3i;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;

import org.joml.Vector3d;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = VelocitySensorBlockEntity.class, remap = false)
public abstract class WarpVelocitySensorMixin implements VelocityReadout {

    /**
     * Signed speed along the sensor axis, positive in the axis direction; starts at 0 and is saved
     * under "StellarExactVelocity".
     */
    @Unique
    private double stellarAscent$speed;

    /**
     * Read by the display source mixin to build its line.
     */
    @Override
    public double stellarAscent$velocity() {
        return stellarAscent$speed;
    }

    @Inject(method = "tick", at = @At("HEAD"))
    private void stellarAscent$clearStationaryReading(final CallbackInfo ci) {
        final VelocitySensorBlockEntity self = (VelocitySensorBlockEntity) (Object) this;
        // Only the server clears the value; clients take theirs from read.
        if (self.getLevel() == null || self.getLevel().isClientSide) {
            return;
        }
        // A sensor that is not on a sub-level reads zero.
        if (Sable.HELPER.getContaining(self.getLevel(), self.getBlockPos()) == null) {
            // Only getGlobalVelocity sets a new value, so without this an old reading would stay
            // after the sensor leaves a sub-level.
            stellarAscent$speed = 0.0;
        }
    }

    /// Computes the sensor's world velocity from the ship's rigid body and stores the
    /// component along the sensor's axis.
    @Inject(method = "getGlobalVelocity", at = @At("HEAD"), cancellable = true)
    private void stellarAscent$physicalVelocity(final CallbackInfoReturnable<Vector3d> ci) {
        final VelocitySensorBlockEntity self = (VelocitySensorBlockEntity) (Object) this;
        final SubLevel subLevel = Sable.HELPER.getContaining(self.getLevel(), self.getBlockPos());
        // Client sub-levels and blocks on no sub-level keep the original computation.
        if (!(subLevel instanceof final ServerSubLevel ship)) {
            return;
        }
        // Without a valid physics handle the original computation runs.
        final RigidBodyHandle validity = RigidBodyHandle.of(ship);
        if (validity == null || !validity.isValid()) {
            return;
        }
        // The block centre, offset by 0.5 on each axis, is moved into world space.
        final Vector3d centre = ship.logicalPose().transformPosition(new Vector3d(
                self.getBlockPos().getX() + 0.5,
                self.getBlockPos().getY() + 0.5,
                self.getBlockPos().getZ() + 0.5
        ));
        final Vector3d angular = validity.getAngularVelocity(new Vector3d());
        final Vector3d linear = validity.getLinearVelocity(new Vector3d());
        // Rigid-body point velocity is angular × (centre − pose position) + linear. Example:
        // angular (0,1,0), offset (2,0,0), linear (1,0,0) gives (0,0,-2) + (1,0,0) = (1,0,-2).
        final Vector3d velocity = angular.cross(centre.sub(ship.logicalPose().position()), new Vector3d()).add(linear);

        // The axis normal is in sub-level space; transformNormal rotates it into world space
        // before the dot product. With world axis (1,0,0) and the velocity above, the stored speed
        // is 1.
        final Vec3i host = AbstractDirectionalAxisBlock.getDirectionOfAxis(self.getBlockState()).getNormal();
        stellarAscent$speed = velocity.dot(ship.logicalPose().transformNormal(
                new Vector3d(host.getX(), host.getY(), host.getZ()),
                new Vector3d()
        ));
        // The speed is stored in any case; the result replaces the original only when finite,
        // otherwise the original computation runs.
        if (velocity.isFinite()) {
            ci.setReturnValue(velocity);
        }
    }

    @Inject(method = "write", at = @At("TAIL"))
    private void stellarAscent$write(
            final CompoundTag tag,
            final HolderLookup.Provider registries,
            final boolean clientPacket,
            final CallbackInfo ci
    ) {
        // Written for both saves and client packets, which is how clients receive the value.
        tag.putDouble("StellarExactVelocity", stellarAscent$speed);
    }

    @Inject(method = "read", at = @At("TAIL"))
    private void stellarAscent$read(
            final CompoundTag tag,
            final HolderLookup.Provider registries,
            final boolean clientPacket,
            final CallbackInfo ci
    ) {
        // A tag without the key reads as 0.
        stellarAscent$speed = tag.getDouble("StellarExactVelocity");
    }

    @Inject(method = "addToGoggleTooltip", at = @At("HEAD"), cancellable = true)
    private void stellarAscent$readableWarpSpeed(
            final List<Component> tooltip,
            final boolean isPlayerSneaking,
            final CallbackInfoReturnable<Boolean> ci
    ) {
        final VelocitySensorBlockEntity self = (VelocitySensorBlockEntity) (Object) this;
        // Off a sub-level the original tooltip is shown instead.
        if (Sable.HELPER.getContaining(self.getLevel(), self.getBlockPos()) == null) {
            return;
        }

        // Shows the magnitude of the speed along the sensor axis.
        tooltip.add(Component.literal("    " + FlightSettings.format(Math.abs(stellarAscent$speed)) + " (sensor axis)"));
        // Cancelling with true reports the tooltip as filled and skips the original tooltip lines.
        ci.setReturnValue(true);
    }
}
