/*
 * Draws the backdrop for huge-world patches that are inverted or end. A large tinted cube around
 * the camera is drawn with depth testing off and fog pushed to Float.MAX_VALUE. If a core shader
 * has been supplied, a speckled sphere standing for the body's core follows, and end-island detail
 * is drawn last. active() decides whether this applies, using the wireless camera's frame packet
 * or the local huge world. The core mesh is cached in a static vertex buffer, built lazily in
 * render and dropped whenever shader() installs a new shader.
 */
package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.network.HugeFramePacket;
import com.obrolio.stellarascent.world.CoreGeology;
import com.obrolio.stellarascent.world.huge.CubeSurface;
import com.obrolio.stellarascent.world.huge.HugeSurfaceFrame;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.ShaderInstance;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3d;

/** Sky backdrop and glowing core drawn for inverted or end patches of a huge world. */
public final class InnerSky {
    /**
     * Lazily built unit-sphere mesh for the core. It is null until the first render that has a
     * shader, and again after shader() runs.
     */
    private static VertexBuffer core;
    private static ShaderInstance coreShader;

    /**
     * Closes any cached mesh so the next render rebuilds it alongside the new shader.
     */
    static void shader(ShaderInstance shader) {
        coreShader = shader;
        if (core != null) {
            core.close();
            core = null;
        }
    }

    /**
     * Each of the six cube faces is split into 24 by 24 cells with four vertices each. Dividing by
     * 12 and subtracting 1 maps cell corner 0 to -1 and 24 to 1. Normalising projects the points
     * onto a unit sphere, so the model scale later sets the radius.
     */
    private static void buildCore() {
        BufferBuilder b = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR);
        for (CubeSurface.Face face : CubeSurface.Face.values()) {
            for (int y = 0; y < 24; y++) {
                for (int x = 0; x < 24; x++) {
                    // The fixed seeds make the speckle pattern identical on every rebuild.
                    long seed = CoreGeology.mix(0L, 0L, x, y, face.ordinal());
                    boolean crystal = Math.floorMod(seed, 23) == 0;
                    boolean lit = Math.floorMod(seed, 97) == 0;
                    // Cells with a seed that is a multiple of 97 get the bright lit colour, taking
                    // priority over multiples of 23 (crystal). All other cells stay dark.
                    float r = lit ? .65F : crystal ? .38F : .055F;
                    float g = lit ? .88F : crystal ? .22F : .032F;
                    float bl = lit ? .80F : crystal ? .56F : .095F;
                    for (int[] corner : new int[][] {{0, 0}, {1, 0}, {1, 1}, {0, 1}}) {
                        Vector3d q = face.toBody((x + corner[0]) / 12.0 - 1.0, 1.0,
                                (y + corner[1]) / 12.0 - 1.0).normalize();
                        b.addVertex((float) q.x, (float) q.y, (float) q.z).setColor(r, g, bl, 1.0F);
                    }
                }
            }
        }
        core = new VertexBuffer(VertexBuffer.Usage.STATIC);
        core.bind();
        core.upload(b.buildOrThrow());
        VertexBuffer.unbind();
    }

    public static boolean active() {
        // A wireless camera render uses its own frame packet. Otherwise the local huge world's
        // active frame is used, and anything else counts as inactive.
        HugeFramePacket context = WirelessCameraClient.renderContext()
                ? WirelessCameraClient.framePacket()
                : ClientHugeWorld.local() ? ClientHugeWorld.active() : null;
        return context != null && (context.patch().inverted() || context.patch().end());
    }

    public static void render(RenderLevelStageEvent e) {
        // Without a frame nothing is drawn, including the end islands.
        HugeSurfaceFrame f = ClientHugeWorld.frame(e.getPartialTick().getGameTimeDeltaPartialTick(false));
        if (f == null) {
            return;
        }
        Vector3d eye = ClientHugeWorld.vector(e.getCamera().getPosition());
        // The current fog range is saved to be restored after the sky. Setting both ends to
        // Float.MAX_VALUE keeps fog off the backdrop.
        float fogStart = RenderSystem.getShaderFogStart();
        float fogEnd = RenderSystem.getShaderFogEnd();
        RenderSystem.setShaderFogStart(Float.MAX_VALUE);
        RenderSystem.setShaderFogEnd(Float.MAX_VALUE);
        // The backdrop neither tests nor writes depth, so scenery drawn later is not hidden by it.
        RenderSystem.disableDepthTest();
        RenderSystem.depthMask(false);
        RenderSystem.disableCull();
        RenderSystem.disableBlend();
        RenderSystem.setShader(GameRenderer::getPositionColorShader);
        RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
        BufferBuilder b = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR);
        // End patches get a dark blue tint and inverted patches a dark red one.
        float br = f.patch().end() ? .008F : .075F;
        float bg = f.patch().end() ? .012F : .016F;
        float bb = f.patch().end() ? .045F : .025F;
        for (CubeSurface.Face face : CubeSurface.Face.values()) {
            for (int[] corner : new int[][] {{-1, -1}, {1, -1}, {1, 1}, {-1, 1}}) {
                // One quad per face at distance 100 with corners at ±100 forms a cube. It is
                // transformed only by the model-view matrix, so it stays centred on the camera.
                Vector3d q = face.toBody(corner[0] * 100, 100.0, corner[1] * 100);
                b.addVertex(e.getModelViewMatrix(), (float) q.x, (float) q.y,
                        (float) q.z).setColor(br, bg, bb, 1.0F);
            }
        }
        BufferUploader.drawWithShader(b.buildOrThrow());
        if (coreShader != null) {
            if (core == null) {
                buildCore();
            }
            // The core radius is the surface half-extent divided by 16, clamped to 32–4096. For
            // example, 16000 gives 1000, while 100 gives 6, which is raised to 32.
            double radius = Math.max(32L, Math.min(4096L,
                    f.patch().surface().halfExtent() / 16L));
            Vector3d center = f.bodyCenterInScene().sub(eye);
            // Shrinks distance and radius by the same factor, which keeps the apparent size while
            // pulling the core within about 96 units. For example, radius 1000 at 5000 away gives
            // scale 0.0192: centre at 96 units, radius 19.2.
            double scale = 96.0 / Math.max(radius * 2.0, center.length());
            // The viewer's direction in body space goes to the shader's CoreViewer uniform.
            Vector3d viewer = f.sceneToBody(eye).normalize();
            coreShader.safeGetUniform("CoreViewer")
                    .set((float) viewer.x, (float) viewer.y, (float) viewer.z);
            // Moves to the scaled centre, applies the body-to-scene rotation, then scales the unit
            // sphere to the scaled radius.
            Matrix4f model = new Matrix4f(e.getModelViewMatrix())
                    .translate((float) (center.x * scale), (float) (center.y * scale),
                            (float) (center.z * scale))
                    .rotate(new Quaternionf(f.bodyToSceneRotation()))
                    .scale((float) (radius * scale));
            core.bind();
            core.drawWithShader(model, e.getProjectionMatrix(), coreShader);
            VertexBuffer.unbind();
        }
        // Cull, depth mask, depth test and the saved fog range are restored before the island
        // pass.
        RenderSystem.enableCull();
        RenderSystem.depthMask(true);
        RenderSystem.enableDepthTest();
        RenderSystem.setShaderFogStart(fogStart);
        RenderSystem.setShaderFogEnd(fogEnd);
        // End islands are drawn after state is restored, using the same frame.
        EndIslandLod.render(e, f);
    }

    private InnerSky() {
    }
}
