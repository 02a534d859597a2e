/*
 * Replaces the vanilla camera pose in several situations and records a pick ray matching the final
 * pose. setup stores the focus entity and partial tick and arms a one-shot flag. Vanilla setup
 * then runs, and its first setPosition call is intercepted to compute a gravity-aware eye for
 * entities on virtualized contraption sub-levels. Afterwards a wireless camera, a spacewalk cabin
 * or free flight may override position and rotation, checked in that order, each returning early.
 * The finally block clears the per-call state, applies the telescope's optical rotation when
 * active, and passes the ray through ShipClientRay.
 */
package com.obrolio.stellarascent.mixin;

import com.obrolio.stellarascent.client.ClientSpacewalk;
import com.obrolio.stellarascent.client.FreeFlightCamera;
import com.obrolio.stellarascent.client.PlanetCameraFrame;
import com.obrolio.stellarascent.client.PlanetCameraRayAccess;
import com.obrolio.stellarascent.client.PlanetPickRay;
import com.obrolio.stellarascent.client.ShipClientRay;
import com.obrolio.stellarascent.client.StellarTelescope;
import com.obrolio.stellarascent.client.WirelessCameraClient;
import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;

import gravitychanger.RotationAnimation;
import gravitychanger.api.GravityChangerAPI;
import gravitychanger.util.RotationUtil;

import net.minecraft.client.Camera;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaterniond;
import org.joml.Quaternionf;
import org.joml.Vector3d;
import org.joml.Vector3f;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;

@Mixin(Camera.class)
public abstract class PlanetCameraMixin implements PlanetCameraRayAccess {
    /**
     * Set only while setup runs, so the setPosition wrapper knows which entity the camera follows.
     */
    @Unique private Entity stellarAscent$focus;
    @Unique private float stellarAscent$partialTick;
    /**
     * Armed at the start of setup and consumed by the first setPosition(DDD) call, so only
     * vanilla's initial placement is reinterpreted.
     */
    @Unique private boolean stellarAscent$initialPosition;
    /**
     * Null after the setPosition wrapper means the ray must be captured from vanilla's final pose.
     */
    @Unique private PlanetPickRay stellarAscent$ray;

    @Shadow private float eyeHeightOld;
    @Shadow private float eyeHeight;
    @Shadow @Final private Quaternionf rotation;
    @Shadow @Final private Vector3f forwards;
    @Shadow @Final private Vector3f up;
    @Shadow @Final private Vector3f left;
    @Shadow private float xRot;
    @Shadow private float yRot;
    @Shadow protected abstract void setPosition(Vec3 position);
    @Shadow private float getMaxZoom(float cameraDistance) { throw new AssertionError(); }
    @Shadow protected abstract void move(float distance, float forwardMovement, float rightMovement);

    @Override
    public PlanetPickRay stellarAscent$pickRay() {
        return this.stellarAscent$ray;
    }

    @Override
    public void stellarAscent$orientation(Quaternionf orientation) {
        // Normalizing keeps the rotation a unit quaternion before the axes and angles are rebuilt
        // from it.
        this.rotation.set(orientation).normalize();
        this.stellarAscent$freeAxes();
    }

    @WrapMethod(method = "setup")
    private void stellarAscent$setup(BlockGetter level, Entity entity, boolean detached, boolean reverse,
            float tickDelta, Operation<Void> original) {
        stellarAscent$focus = entity;
        stellarAscent$partialTick = tickDelta;
        stellarAscent$initialPosition = true;
        try {
            if (StellarTelescope.primaryView()) FreeFlightCamera.frame();
            // Forcing detached while a wireless camera is active makes vanilla set the camera up
            // as if viewing from outside the entity.
            original.call(level, entity, detached || WirelessCameraClient.active(), reverse, tickDelta);
            // The setPosition wrapper nulls the ray when it leaves vanilla's position alone, so it
            // is filled here from the pose vanilla finished with.
            if (stellarAscent$ray == null) stellarAscent$captureRay();
            if (WirelessCameraClient.ready()) {
                Vec3 eye = WirelessCameraClient.position(tickDelta);
                this.rotation.set(WirelessCameraClient.rotation(tickDelta));
                this.stellarAscent$freeAxes();
                this.setPosition(eye);
                this.stellarAscent$ray = PlanetPickRay.fromCamera(eye, this.rotation);
                return;
            }
            // Sleeping players keep vanilla's camera, and a null cabin eye falls through to the
            // free-flight check.
            if (entity instanceof Player player && !player.isSleeping() && ClientSpacewalk.cabin(player)) {
                float eyeHeight = Mth.lerp(tickDelta, this.eyeHeightOld, this.eyeHeight);
                Vec3 eye = ClientSpacewalk.cabinEye(tickDelta, eyeHeight);
                if (eye != null) {
                    if (FreeFlightCamera.active(player)) {
                        this.rotation.set(FreeFlightCamera.rotation(tickDelta));
                    } else {
                        float yaw = Mth.rotLerp(tickDelta, player.yRotO, player.getYRot());
                        float pitch = Mth.rotLerp(tickDelta, player.xRotO, player.getXRot());
                        this.rotation.set(ClientSpacewalk.cabinRotation(tickDelta, yaw, pitch));
                    }
                    this.stellarAscent$freeAxes();
                    this.setPosition(eye);
                    // Captured before any third-person pull-back, so picking starts at the eye
                    // rather than at the detached camera.
                    this.stellarAscent$ray = PlanetPickRay.fromCamera(eye, this.rotation);
                    if (detached) {
                        if (reverse) this.rotation.rotateY(Mth.PI);
                        this.stellarAscent$freeAxes();
                        // A negative forward distance moves the camera back along forwards,
                        // shortened by getMaxZoom when 4 blocks would be blocked.
                        this.move(-this.getMaxZoom(4.0F), 0.0F, 0.0F);
                    }
                    return;
                }
            }
            if (FreeFlightCamera.active(entity)) {
                Quaterniond orientation = FreeFlightCamera.rotation(tickDelta);
                this.rotation.set(orientation);
                this.stellarAscent$freeAxes();
                // The eye-height offset is turned by the body rotation, so it follows the body's
                // up; with an identity rotation and an interpolated height of 1.62 it is (0, 1.62,
                // 0).
                Vector3d local = FreeFlightCamera.bodyRotation(tickDelta)
                        .transform(new Vector3d(0.0, Mth.lerp(tickDelta, this.eyeHeightOld, this.eyeHeight), 0.0));
                Vec3 base = entity instanceof Player player
                        ? ClientSpacewalk.freeFeet(player, tickDelta) : null;
                // Without a spacewalk foot position, the interpolated entity position serves as
                // the base.
                if (base == null) base = entity.getPosition(tickDelta);
                Vec3 eye = base.add(local.x, local.y, local.z);
                this.setPosition(eye);
                this.stellarAscent$ray = PlanetPickRay.fromCamera(eye, this.rotation);
                if (detached) {
                    if (reverse) this.rotation.rotateY(Mth.PI);
                    this.stellarAscent$freeAxes();
                    this.move(-this.getMaxZoom(4.0F), 0.0F, 0.0F);
                }
            }
        } finally {
            // Cleared in finally so an exception cannot leave the flag armed for a later,
            // unrelated setPosition.
            stellarAscent$initialPosition = false;
            stellarAscent$focus = null;
            // The telescope applies only in first person without a wireless camera; it replaces
            // whatever rotation was set above but keeps the position.
            if (!detached && !WirelessCameraClient.active() && StellarTelescope.primaryView()) {
                Quaterniond optical = StellarTelescope.camera(((Camera) (Object) this).getPosition(), this.rotation,
                        tickDelta);
                if (optical != null) {
                    // Keep free flight in step with the telescope's attitude.
                    FreeFlightCamera.telescopeAttitude(new Quaterniond(optical), tickDelta);
                    this.rotation.set(optical);
                    this.stellarAscent$freeAxes();
                    this.stellarAscent$captureRay();
                }
            }
            // Always runs last, so ShipClientRay sees the ray from whichever branch finished
            // setup.
            this.stellarAscent$ray = ShipClientRay.capture(this.stellarAscent$ray, tickDelta);
        }
    }

    /**
     * Recomputes the camera's axes and yaw/pitch from its current rotation.
     */
    @Unique
    private void stellarAscent$freeAxes() {
        // In camera space forward is -Z, up is +Y and left is -X.
        this.forwards.set(0.0F, 0.0F, -1.0F).rotate(this.rotation);
        this.up.set(0.0F, 1.0F, 0.0F).rotate(this.rotation);
        this.left.set(-1.0F, 0.0F, 0.0F).rotate(this.rotation);
        // Forwards (0, 0, 1) gives atan2(-0, 1) = 0 degrees; forwards (-1, 0, 0) gives atan2(1, 0)
        // = 90 degrees.
        this.yRot = (float) Math.toDegrees(Math.atan2(-this.forwards.x, this.forwards.z));
        // The clamp keeps asin inside its domain despite float rounding; forwards.y = 1 gives a
        // pitch of -90, looking straight up.
        this.xRot = (float) Math.toDegrees(-Math.asin(Math.clamp(this.forwards.y, -1.0F, 1.0F)));
    }

    @WrapMethod(method = "setPosition(DDD)V")
    private void stellarAscent$gravityEye(double x, double y, double z, Operation<Void> original) {
        // Any call after the first, including the one below, goes straight to vanilla.
        if (!stellarAscent$initialPosition) {
            original.call(x, y, z);
            return;
        }
        stellarAscent$initialPosition = false;
        Entity entity = stellarAscent$focus;
        // Nulling the ray makes setup capture it after vanilla finishes.
        if (entity == null || !(Sable.HELPER.getTrackingOrVehicleSubLevel(entity) instanceof ClientSubLevel body)) {
            original.call(x, y, z);
            stellarAscent$ray = null;
            return;
        }

        // Only virtualized contraption sub-levels get the gravity-aware eye position.
        boolean virtualized = body.getName() != null && body.getName().endsWith("[virtualized Simulated contraption]");
        if (!virtualized) {
            original.call(x, y, z);
            stellarAscent$ray = null;
            return;
        }
        Direction gravity = GravityChangerAPI.getGravityDirection(entity);
        RotationAnimation animation = GravityChangerAPI.getRotationAnimation(entity);
        // With normal gravity and no rotation in progress, vanilla's position is already right, so
        // the ray is captured at once.
        if (gravity == Direction.DOWN && (animation == null || !animation.isInAnimation())) {
            original.call(x, y, z);
            stellarAscent$captureRay();
            return;
        }

        float partial = stellarAscent$partialTick;
        Vec3 local = new Vec3(0.0, Mth.lerp(partial, eyeHeightOld, eyeHeight), 0.0);
        // Turns the player-space eye offset into world space for the current gravity direction.
        Vec3 eyeOffset = RotationUtil.vecPlayerToWorld(local, gravity);
        if (animation != null) {
            // Advance the rotation animation to the current time in milliseconds (50 ms per tick).
            long time = entity.level().getGameTime() * 50L + (long) (partial * 50.0F);
            animation.update(time);
            eyeOffset = animation.getEyeOffset(animation.getCurrentGravityRotation(gravity, time), local, gravity);
        }

        Vec3 previous = new Vec3(entity.xo, entity.yo, entity.zo);
        Vec3 current = entity.position();
        // PlanetCameraFrame.eye receives both entity positions, the offset and the sub-level's
        // last, logical and render poses to place the eye.
        Vec3 eye = PlanetCameraFrame.eye(previous, current, eyeOffset, partial, body.lastPose(), body.logicalPose(),
                body.renderPose(partial));
        // The flag is already cleared, so this call reaches vanilla directly.
        setPosition(eye);
        stellarAscent$captureRay();
    }

    @Unique
    private void stellarAscent$captureRay() {
        Camera camera = (Camera) (Object) this;
        stellarAscent$ray = PlanetPickRay.fromCamera(camera.getPosition(), camera.rotation());
    }
}
