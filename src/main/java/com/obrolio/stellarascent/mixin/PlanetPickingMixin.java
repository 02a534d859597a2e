/*
 * Lets the client aim and pick blocks from a custom camera ray when the camera entity is on a
 * sub-level, in a spacewalk cabin, in creative flight control or using the free-flight camera. The
 * pick wrapper sets up the main camera itself, takes the ray the camera exposes, and runs vanilla
 * picking inside a PlanetPickRay scope. For the local player it then weighs a ship ray trace
 * against the vanilla hit. Two flags are shared with the renderLevel wrappers: once pick has
 * prepared the camera during a frame, the next Camera.setup call in renderLevel is skipped, so the
 * camera is not set up a second time.
 */
package com.obrolio.stellarascent.mixin;

import com.obrolio.stellarascent.client.ClientSpacewalk;
import com.obrolio.stellarascent.client.CreativeFlightControl;
import com.obrolio.stellarascent.client.FreeFlightCamera;
import com.obrolio.stellarascent.client.PlanetCameraRayAccess;
import com.obrolio.stellarascent.client.PlanetPickRay;
import com.obrolio.stellarascent.client.ShipClientRay;
import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;

import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(GameRenderer.class)
public abstract class PlanetPickingMixin {

    @Shadow
    @Final
    private Minecraft minecraft;
    @Shadow
    @Final
    private Camera mainCamera;

    /**
     * True only while renderLevel is on the stack, so a pick made outside rendering never marks
     * the camera as prepared.
     */
    @Unique
    private boolean stellarAscent$rendering;
    /**
     * Set by pick during rendering and consumed by the next Camera.setup wrapper call, which skips
     * vanilla setup once.
     */
    @Unique
    private boolean stellarAscent$cameraPrepared;

    @WrapMethod(method = "renderLevel")
    private void stellarAscent$render(final DeltaTracker delta,
            final Operation<Void> original) {
        // Both flags are reset on entry and again in the finally block, so a thrown render cannot
        // leave the camera marked as prepared for the next frame.
        this.stellarAscent$rendering = true;
        this.stellarAscent$cameraPrepared = false;
        try {
            original.call(delta);
        } finally {
            this.stellarAscent$rendering = false;
            this.stellarAscent$cameraPrepared = false;
        }
    }

    @WrapOperation(
            method = "renderLevel",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/client/Camera;setup(Lnet/minecraft/world/level/BlockGetter;Lnet/minecraft/world/entity/Entity;ZZF)V"
            )
    )
    private void stellarAscent$setupOnce(final Camera camera, final BlockGetter level,
            final Entity entity, final boolean thirdPerson, final boolean flipped,
            final float partialTick, final Operation<Void> original) {
        // The flag is cleared whether or not setup was skipped, so only one setup call per
        // prepared pick is suppressed.
        if (!this.stellarAscent$cameraPrepared) {
            original.call(camera, level, entity, thirdPerson, flipped, partialTick);
        }
        this.stellarAscent$cameraPrepared = false;
    }

    @WrapMethod(method = "pick(F)V")
    private void stellarAscent$pick(final float partialTick,
            final Operation<Void> original) {
        final Entity view = this.minecraft.getCameraEntity();
        final boolean vsSubLevel =
                view != null && Sable.HELPER.getTrackingOrVehicleSubLevel(view)
                        instanceof ClientSubLevel;
        final boolean vSpacewalk =
                view instanceof net.minecraft.world.entity.player.Player player
                        && ClientSpacewalk.cabin(player);
        final boolean vFlight =
                view instanceof Player flying && CreativeFlightControl.active(flying);
        // Any other view, or no level, keeps vanilla picking untouched.
        if (view == null || this.minecraft.level == null ||
                !(vsSubLevel || vSpacewalk || vFlight || FreeFlightCamera.active(view))) {
            original.call(partialTick);
            return;
        }

        // A frozen entity is interpolated at its full tick position, matching how it is drawn, so
        // the pick ray starts where the camera really is.
        final float cameraPartialTick =
                this.minecraft.level.tickRateManager().isEntityFrozen(view) ? 1.0f :
                        partialTick;
        this.mainCamera.setup(this.minecraft.level, view,
                !this.minecraft.options.getCameraType().isFirstPerson(),
                this.minecraft.options.getCameraType().isMirrored(), cameraPartialTick);
        if (this.stellarAscent$rendering) {
            this.stellarAscent$cameraPrepared = true;
        }
        // The camera has to be set up first, because the ray is read from the camera state that
        // setup just computed.
        final PlanetPickRay ray =
                ((PlanetCameraRayAccess) this.mainCamera).stellarAscent$pickRay();
        if (ray == null) {
            original.call(partialTick);
            return;
        }

        // enter returns the scope that was active before, and the finally block restores it, so
        // nested picks unwind in order even if vanilla picking throws.
        final PlanetPickRay.Scope previous = PlanetPickRay.enter(view, ray);
        try {
            original.call(partialTick);
            if (view == this.minecraft.player) {
                final ShipClientRay.Hit hit = ShipClientRay.trace(this.minecraft.player,
                        ray,
                        this.minecraft.player.blockInteractionRange(), partialTick);
                final HitResult previousHit = this.minecraft.hitResult;
                // The vanilla hit counts as native when it is a block inside a client sub-level
                // whose name is null or lacks the streamed-surface prefix.
                final boolean vNative =
                        previousHit instanceof BlockHitResult vanilla &&
                                Sable.HELPER.getContaining(this.minecraft.level,
                                        vanilla.getBlockPos())
                                        instanceof ClientSubLevel subLevel &&
                                        (subLevel.getName() == null ||
                                                !subLevel.getName().startsWith(
                                                        "Stellar Ascent streamed "
                                                                + "surface "));
                // The ship hit replaces the vanilla result when the vanilla hit is native, absent
                // or a miss, or when it lies no nearer than the ship hit. Example: vanilla at 4.0
                // and ship at 3.5 gives 4.0 >= 3.4999, so the ship hit wins. The 1e-4 margin lets
                // equal distances go to the ship.
                if (hit != null && (vNative || previousHit == null ||
                        previousHit.getType() == HitResult.Type.MISS ||
                        ray.eye().distanceTo(
                                ShipClientRay.sceneLocation(this.minecraft.player, ray,
                                        previousHit)) >= hit.distance() - 1.0e-4)) {
                    this.minecraft.hitResult = hit.result();
                } else if (hit == null && vNative) {
                    this.minecraft.hitResult = BlockHitResult.miss(
                            ray.end(this.minecraft.player.blockInteractionRange()),
                            Direction.getNearest(ray.direction().x, ray.direction().y,
                                    ray.direction().z),
                            BlockPos.containing(
                                    ray.end(this.minecraft.player.blockInteractionRange())));
                }
            }
        } finally {
            PlanetPickRay.restore(previous);
        }
    }
}
