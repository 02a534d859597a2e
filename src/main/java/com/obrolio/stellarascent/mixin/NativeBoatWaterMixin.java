/*
 * Each call to the boat's getStatus first looks up a water frame with BoatWaterFrame.find and
 * stores it, or null when none is found. While a frame is stored, the water checks, ground
 * friction and floatBoat read the frame's local bounds instead of the boat's bounding box.
 * floatBoat also reads height and velocity in frame coordinates, and its velocity writes, position
 * write and collision test are converted back to scene coordinates. At the end of each tick, a
 * boat in or under water with a frame has Sable track the frame's body. Resetting the frame also
 * clears interpolation and turning state.
 */
package com.obrolio.stellarascent.mixin;

import com.obrolio.stellarascent.physics.BoatFrameAccess;
import com.obrolio.stellarascent.physics.BoatWaterFrame;
import com.llamalad7.mixinextras.injector.ModifyExpressionValue;
import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import dev.ryanhcode.sable.mixinterface.entity.entity_sublevel_collision.EntityMovementExtension;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.vehicle.Boat;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Lets a {@link Boat} float on water carried by a Sable body: while a water frame is found, the
 * boat's water checks and buoyancy run in that body's local frame, and the results are converted
 * back to scene space.
 */
@Mixin(Boat.class)
public abstract class NativeBoatWaterMixin implements BoatFrameAccess {
    /**
     * Interpolation and turning state, overwritten by stellarAscent$resetFrame.
     */
    @Shadow private int lerpSteps;
    @Shadow private float deltaRotation;
    @Shadow private double lerpX;
    @Shadow private double lerpY;
    @Shadow private double lerpZ;
    @Shadow private double lerpYRot;
    @Shadow private double lerpXRot;
    /**
     * Status from Boat's own bookkeeping, read at the end of tick.
     */
    @Shadow private Boat.Status status;

    /**
     * Frame from the most recent getStatus call; null makes every wrapper below pass values
     * through unchanged.
     */
    @Unique private BoatWaterFrame stellarAscent$waterFrame;

    /**
     * Snaps interpolation targets to the current position and rotation with zero steps left, so no
     * earlier pending lerp moves the boat afterwards. It also drops the frame until getStatus
     * finds one again.
     */
    @Override
    public void stellarAscent$resetFrame() {
        Boat boat = (Boat) (Object) this;
        this.deltaRotation = 0.0F;
        this.lerpSteps = 0;
        this.lerpX = boat.getX();
        this.lerpY = boat.getY();
        this.lerpZ = boat.getZ();
        this.lerpYRot = boat.getYRot();
        this.lerpXRot = boat.getXRot();
        this.stellarAscent$waterFrame = null;
    }

    @Inject(method = "tick", at = @At(value = "RETURN"))
    private void stellarAscent$waterCarrier(CallbackInfo stellarAscent$ci) {
        // Only the three water statuses bind the boat to the carrying body; other statuses, or no
        // frame, leave tracking untouched here.
        if (this.stellarAscent$waterFrame != null && (
            this.status == Boat.Status.IN_WATER
                || this.status == Boat.Status.UNDER_WATER
                || this.status == Boat.Status.UNDER_FLOWING_WATER
        )) {
            ((EntityMovementExtension) this).sable$setTrackingSubLevel(this.stellarAscent$waterFrame.body());
        }
    }

    /**
     * The frame is found before the original getStatus runs, so the water checks called inside it
     * already see the frame's bounds.
     */
    @WrapMethod(method = "getStatus")
    private Boat.Status stellarAscent$terrainStatus(Operation<Boat.Status> operation) {
        this.stellarAscent$waterFrame = BoatWaterFrame.find((Boat) (Object) this);
        return operation.call();
    }

    /**
     * Each of these five methods reads the frame's local bounds wherever it asks for the boat's
     * bounding box.
     */
    @ModifyExpressionValue(
        method = {
            "checkInWater", "isUnderwater", "getWaterLevelAbove", "getGroundFriction",
            "floatBoat"
        },
        at = @At(
            value = "INVOKE",
            target = "Lnet/minecraft/world/entity/vehicle/Boat;getBoundingBox()Lnet/minecraft/world/phys/AABB;"
        )
    )
    private AABB stellarAscent$waterBounds(AABB real) {
        return this.stellarAscent$waterFrame == null ? real
            : this.stellarAscent$waterFrame.bounds((Boat) (Object) this);
    }

    /**
     * floatBoat's getY() becomes the boat's height in the frame's local coordinates.
     */
    @ModifyExpressionValue(
        method = "floatBoat",
        at = @At(value = "INVOKE", target = "Lnet/minecraft/world/entity/vehicle/Boat;getY()D")
    )
    private double stellarAscent$waterY(double real) {
        return this.stellarAscent$waterFrame == null ? real
            : this.stellarAscent$waterFrame.local(((Boat) (Object) this).position()).y;
    }

    /**
     * The replacement is local base height plus the full box height, which is the box top,
     * whatever factor the original call passed.
     */
    @ModifyExpressionValue(
        method = "floatBoat",
        at = @At(value = "INVOKE", target = "Lnet/minecraft/world/entity/vehicle/Boat;getY(D)D")
    )
    private double stellarAscent$waterTop(double real) {
        Boat boat = (Boat) (Object) this;
        return this.stellarAscent$waterFrame == null ? real
            : this.stellarAscent$waterFrame.local(boat.position()).y + boat.getBbHeight();
    }

    /**
     * Velocity read by floatBoat is expressed in the frame's local terms, so buoyancy works
     * against the carried water.
     */
    @ModifyExpressionValue(
        method = "floatBoat",
        at = @At(value = "INVOKE", target = "Lnet/minecraft/world/entity/vehicle/Boat;getDeltaMovement()Lnet/minecraft/world/phys/Vec3;")
    )
    private Vec3 stellarAscent$localVelocity(Vec3 real) {
        return this.stellarAscent$waterFrame == null ? real : this.stellarAscent$waterFrame.localVelocity(real);
    }

    /**
     * Both setDeltaMovement overloads map the frame-local result back to scene velocity before
     * storing it.
     */
    @WrapOperation(
        method = "floatBoat",
        at = @At(value = "INVOKE", target = "Lnet/minecraft/world/entity/vehicle/Boat;setDeltaMovement(DDD)V")
    )
    private void stellarAscent$sceneVelocity(
        Boat boat, double x, double y, double z, Operation<Void> operation
    ) {
        // The velocity computed in the water frame is converted back to scene space.
        Vec3 velocity = this.stellarAscent$waterFrame == null ? new Vec3(x, y, z)
            : this.stellarAscent$waterFrame.sceneVelocity(new Vec3(x, y, z));
        operation.call(boat, velocity.x, velocity.y, velocity.z);
    }

    @WrapOperation(
        method = "floatBoat",
        at = @At(value = "INVOKE", target = "Lnet/minecraft/world/entity/vehicle/Boat;setDeltaMovement(Lnet/minecraft/world/phys/Vec3;)V")
    )
    private void stellarAscent$sceneVelocityVector(
        Boat boat, Vec3 velocity, Operation<Void> operation
    ) {
        operation.call(boat, this.stellarAscent$waterFrame == null
            ? velocity : this.stellarAscent$waterFrame.sceneVelocity(velocity));
    }

    @WrapOperation(
        method = "floatBoat",
        at = @At(value = "INVOKE", target = "Lnet/minecraft/world/entity/vehicle/Boat;setPos(DDD)V")
    )
    private void stellarAscent$surfacePosition(
        Boat boat, double x, double y, double z, Operation<Void> operation
    ) {
        // Without a frame, the original position write runs as is.
        if (this.stellarAscent$waterFrame == null) {
            operation.call(boat, x, y, z);
            return;
        }
        // Keep the current local horizontal position and apply only the computed height.
        Vec3 local = this.stellarAscent$waterFrame.local(boat.position());
        // For example, local (2, 5, 3) with a computed y of 4.5 becomes local (2, 4.5, 3), which
        // is then mapped to scene coordinates.
        Vec3 scene = this.stellarAscent$waterFrame.scene(new Vec3(local.x, y, local.z));
        operation.call(boat, scene.x, scene.y, scene.z);
    }

    /**
     * The side box floatBoat built in local terms is mapped to scene bounds before
     * Level.noCollision tests it against the world.
     */
    @WrapOperation(
        method = "floatBoat",
        at = @At(value = "INVOKE", target = "Lnet/minecraft/world/level/Level;noCollision(Lnet/minecraft/world/entity/Entity;Lnet/minecraft/world/phys/AABB;)Z")
    )
    private boolean stellarAscent$surfaceClearance(
        Level level, Entity boat, AABB side, Operation<Boolean> operation
    ) {
        return operation.call(level, boat, this.stellarAscent$waterFrame == null
            ? side : this.stellarAscent$waterFrame.sceneBounds(side));
    }
}
