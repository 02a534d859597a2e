/*
 * Runs a post-processing chain loaded from suntrace.json once per frame, at the after-level stage,
 * while the client is in planetary state. Each frame the chain is created or resized to the
 * window. The first pass then gets the inverse projection and view matrices, the normalized sun
 * direction and the camera position as uniforms before the chain processes. Any exception is
 * logged and the chain is closed; since it is then null, the next qualifying frame builds it
 * again.
 */
package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.StellarAscent;
import com.obrolio.stellarascent.mixin.PostChainAccessor;

import java.io.IOException;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.EffectInstance;
import net.minecraft.client.renderer.PostChain;
import net.minecraft.client.renderer.PostPass;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/** Applies the directional sun trace post pass after the level render. */
@EventBusSubscriber(modid = "stellarascent", value = Dist.CLIENT)
public final class SunTraceRenderer {
    /**
     * The chain is built lazily, and width and height of -1 mean no size has been applied yet.
     */
    private static PostChain chain;
    private static int width = -1;
    private static int height = -1;

    @SubscribeEvent
    public static void render(final RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL
                || !ClientSpaceState.planetary()) return;
        final var minecraft = Minecraft.getInstance();
        if (minecraft.level == null) return;
        try {
            ensureChain(minecraft);
            // Only the first pass receives uniforms. getFirst throws on an empty pass list, which
            // the catch below handles.
            final EffectInstance pass = ((PostPass) ((PostChainAccessor) chain).stellarAscent$passes().getFirst())
                .getEffect();
            // Copies are inverted so the event's own matrices are left unchanged.
            final var inverseProjection = new Matrix4f(event.getProjectionMatrix()).invert();
            pass.safeGetUniform("InvProj").set(inverseProjection);
            pass.safeGetUniform("InvView").set(new Matrix4f(event.getModelViewMatrix()).invert());
            final var sun = new Vector3f(
                CustomSkyRenderer.sunDirection(minecraft.level.getDayTime()).toVector3f()).normalize();
            pass.safeGetUniform("SunDirection").set(sun.x, sun.y, sun.z);
            final Vec3 eye = event.getCamera().getPosition();
            pass.safeGetUniform("CameraPosition").set((float) eye.x, (float) eye.y, (float) eye.z);
            chain.process(event.getPartialTick().getGameTimeDeltaPartialTick(true));
            // After the chain runs, the main render target is bound for writing again so later
            // rendering goes there.
            minecraft.getMainRenderTarget().bindWrite(false);
        } catch (final Exception exception) {
            StellarAscent.LOGGER.error("Disabling directional sun trace after shader failure", exception);
            close();
        }
    }

    /**
     * On first use, creates the chain and sizes it to the window. Later calls resize only when the
     * window size changes, for example from 1920x1080 to 1280x720. A load failure throws
     * IOException into render's catch.
     */
    private static void ensureChain(final Minecraft minecraft) throws IOException {
        final int newWidth = minecraft.getWindow().getWidth();
        final int newHeight = minecraft.getWindow().getHeight();
        if (chain == null) {
            chain = new PostChain(minecraft.getTextureManager(), minecraft.getResourceManager(),
                minecraft.getMainRenderTarget(),
                ResourceLocation.fromNamespaceAndPath("stellarascent", "shaders/post/suntrace.json"));
            width = newWidth;
            height = newHeight;
            chain.resize(newWidth, newHeight);
        } else if (newWidth != width || newHeight != height) {
            width = newWidth;
            height = newHeight;
            chain.resize(width, height);
        }
    }

    /**
     * Resets the size to -1 so a rebuilt chain is resized on creation whatever the window size.
     */
    private static void close() {
        if (chain != null) {
            chain.close();
            chain = null;
        }
        width = height = -1;
    }

    private SunTraceRenderer() {
    }
}
