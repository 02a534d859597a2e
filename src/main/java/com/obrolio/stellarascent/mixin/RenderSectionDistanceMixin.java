package com.obrolio.stellarascent.mixin;

import com.obrolio.stellarascent.client.NativeTerrainLighting;
import com.obrolio.stellarascent.client.NativeTransparency;
import com.obrolio.stellarascent.client.SunVisibilityCache;
import com.llamalad7.mixinextras.injector.ModifyExpressionValue;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.VertexSorting;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.chunk.RenderChunkRegion;
import net.minecraft.client.renderer.chunk.SectionRenderDispatcher;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3d;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(
        value = SectionRenderDispatcher.RenderSection.class,
        priority = 900
)
public abstract class RenderSectionDistanceMixin implements NativeTransparency {
    /**
     * Double.MAX_VALUE until the render thread has captured a real distance, so a worker call
     * before that sees the section as farthest away.
     */
    @Unique
    private volatile double stellarAscent$scheduledDistance = Double.MAX_VALUE;

    /**
     * Camera for THIS section's transparency order, relative to the section origin.
     * Cleared / updated on the render thread; read by the compile-worker createVertexSorting.
     */
    @Unique
    private volatile Vec3 stellarAscent$sortCamera;

    @Shadow
    public abstract BlockPos getOrigin();

    /**
     * On the render thread, recompute on-ship sections' sort camera from the live main camera.
     * createVertexSorting later runs on a worker thread, so it only reads the volatile field.
     */
    @Inject(method = "createCompileTask", at = @At("HEAD"))
    private void stellarAscent$compileCamera(CallbackInfoReturnable<?> cir) {
        // The main camera must only be read on the render thread; a worker call leaves the
        // previous sort camera in place.
        if (!RenderSystem.isOnRenderThread()) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return;
        SubLevel subLevel = Sable.HELPER.getContaining(mc.level, this.getOrigin());
        if (subLevel instanceof ClientSubLevel clientSubLevel) {
            Vec3 cam = mc.gameRenderer.getMainCamera().getPosition();
            // Moves the world-space camera into the sub-level's local space, so sorting matches
            // the section's unmoved block coordinates.
            Vector3d tmp = clientSubLevel.renderPose().transformPositionInverse(new Vector3d(cam.x, cam.y, cam.z));
            BlockPos origin = this.getOrigin();
            // Made relative to the section origin because VertexSorting.byDistance compares
            // against vertex positions inside the section.
            stellarAscent$sortCamera = new Vec3(tmp.x - origin.getX(), tmp.y - origin.getY(), tmp.z - origin.getZ());
        } else {
            // Sections not on a sub-level fall back to vanilla sorting in createVertexSorting.
            stellarAscent$sortCamera = null;
        }
    }

    /**
     * Override the camera used to re-derive this section's transparency order. Hysteretic: a
     * camera that moved less than 0.5 m returns false and keeps the current order.
     */
    @Override
    public boolean stellarAscent$sortFrom(Vec3 cam) {
        Vec3 prev = stellarAscent$sortCamera;
        // Compares squared distances: 0.25 is 0.5 squared. A null previous camera always accepts
        // the new one.
        if (prev != null && prev.distanceToSqr(cam) < 0.25) return false; // < 0.5 m: skip
        this.stellarAscent$sortCamera = cam;
        return true;
    }

    @Override
    public void stellarAscent$invalidateSort() {
        this.stellarAscent$sortCamera = null;
    }

    /**
     * Chunk compile workers run off the render thread. Sort against the last camera captured on
     * the render thread instead of asking for the main camera.
     */
    @Inject(method = "createVertexSorting", at = @At("HEAD"), cancellable = true)
    private void stellarAscent$nativeSort(CallbackInfoReturnable<VertexSorting> cir) {
        // Read once into a local so a concurrent clear on the render thread can't turn it null
        // between the check and the use.
        Vec3 sortCamera = stellarAscent$sortCamera;
        if (sortCamera != null) {
            // The float casts are fine here because the values are section-relative and stay
            // small.
            cir.setReturnValue(VertexSorting.byDistance(
                    (float) sortCamera.x,
                    (float) sortCamera.y,
                    (float) sortCamera.z
            ));
        }
    }

    /**
     * On a worker, return the last distance captured on the render thread instead of calling
     * the main camera. The render-thread call still computes the live distance and is captured.
     */
    @Inject(method = "getDistToPlayerSqr", at = @At("HEAD"), cancellable = true)
    private void stellarAscent$workerDistance(CallbackInfoReturnable<Double> cir) {
        // Only workers get the cached value; the render thread falls through to the vanilla live
        // computation.
        if (!RenderSystem.isOnRenderThread()) {
            cir.setReturnValue(stellarAscent$scheduledDistance);
        }
    }

    /**
     * On the render thread, store the result so the next worker call can use it.
     */
    @Inject(method = "getDistToPlayerSqr", at = @At("RETURN"))
    private void stellarAscent$captureDistance(CallbackInfoReturnable<Double> cir) {
        // The RETURN hook also fires when the HEAD hook set the return value, so this thread check
        // stops a worker from writing its own cached value back.
        if (RenderSystem.isOnRenderThread()) {
            stellarAscent$scheduledDistance = cir.getReturnValue();
        }
    }

    /**
     * Prepares terrain lighting for every compile region; a rebuild with no region drops the
     * section's cached sun visibility, and a later one with a region restores it.
     */
    @ModifyExpressionValue(
            method = "createCompileTask",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/client/renderer/chunk/RenderRegionCache;createRegion(Lnet/minecraft/world/level/Level;Lnet/minecraft/core/SectionPos;Z)Lnet/minecraft/client/renderer/chunk/RenderChunkRegion;"
            )
    )
    private RenderChunkRegion stellarAscent$emptyShadowPage(RenderChunkRegion region) {
        // Runs before the null check, so prepare is also handed a null region.
        NativeTerrainLighting.prepare((SectionRenderDispatcher.RenderSection) (Object) this, region);
        if (region == null) SunVisibilityCache.removeSection(this.getOrigin());
        else SunVisibilityCache.addSection(this.getOrigin());
        return region;
    }
}
