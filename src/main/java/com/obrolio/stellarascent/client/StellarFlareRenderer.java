/*
 * Builds camera-facing quad ribbons for a star's active flares and draws them in a single additive
 * batch that does not write depth, and also provides an offscreen self-check. draw gets the flares
 * for a seed and storm level from StellarFlares and samples each strand along its curve in the
 * star's unit frame. It keeps the segments visible from the viewer and widens each one into three
 * side-by-side quads whose outer edges fade to zero alpha. validate renders three seeded variants
 * to a 512×512 target and saves them as PNGs. It throws unless enough light falls outside the
 * star's disc and the storm and colour variants differ from the baseline.
 */
package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.StellarAscent;
import com.obrolio.stellarascent.universe.StellarFlares;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.blaze3d.vertex.VertexSorting;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Matrix4fStack;
import org.joml.Quaterniond;
import org.joml.Vector3d;

/** Faceted draped volumes for macroscopic stellar plasma. */
final class StellarFlareRenderer {

    static long worldVertices;

    /**
     * Returns the number of vertices submitted, or 0 when nothing is drawn. star is the centre
     * relative to the camera, because vertices are built as star plus a rotated offset with the
     * viewer at the origin.
     */
    static int draw(Matrix4f projection, Vec3 star, double starRadius, Quaterniond starOrientation,
                    long seed, double storm, int color, double screenPixels) {
        if (screenPixels < 3.0 || starRadius <= 0.0) return 0;
        List<StellarFlares.Flare> flares = StellarFlares.active(seed, storm);
        if (flares.isEmpty()) return 0;

        // This is the viewer (the origin) expressed in the star's unrotated frame in units of its
        // radius, which is the frame flare.point uses, since points are later rotated and scaled
        // by the radius.
        Vector3d viewerStar = new Quaterniond(starOrientation).conjugate()
                .transform(new Vector3d(-star.x, -star.y, -star.z))
                .div(starRadius);
        BufferBuilder buffer = Tesselator.getInstance()
                .begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR);
        int vertices = 0;
        // Sampling steps follow apparent size: 140 px gives 70, clamped to 48, and 10 px gives 5,
        // raised to 12. Above 30 px three strands are drawn, otherwise only strand 0.
        int bands = (int) Math.clamp(screenPixels * 0.5, 12.0, 48.0);
        int segments = screenPixels > 30.0 ? 3 : 1;
        double animation = StellarRenderClock.presentationTime();
        RenderSystem.setShader(GameRenderer::getPositionColorShader);
        // Additive blending with culling and depth writes off lets ribbons show both faces and
        // overlap without hiding one another; all of this is reset after the loop.
        RenderSystem.enableBlend();
        SkyBlend.additive();
        RenderSystem.disableCull();
        RenderSystem.depthMask(false);

        for (StellarFlares.Flare flare : flares) {
            double animationPhase = AstralAnimation.phase(flare.seed());
            double alpha = flare.opacity();
            if (alpha < 0.005) continue;
            // A flare whose seed has both low bits clear (one seed in four) uses a fixed orange
            // instead of the star colour.
            int rgb = (flare.seed() & 3L) == 0L ? 0xFFB45C : color;
            for (int strand = 0; strand < segments; strand++) {
                Vector3d previous = flare.point(0.0, strand);
                boolean wasVisible = StellarFlares.visible(viewerStar, previous);
                // A segment is emitted only when both of its endpoints pass the visibility test;
                // previous and wasVisible carry over so each point is computed once.
                for (int i = 1; i <= bands; i++) {
                    double t = i / (double) bands;
                    Vector3d current = flare.point(t, strand);
                    boolean visible = StellarFlares.visible(viewerStar, current);
                    if (wasVisible && visible) {
                        Vector3d inner = new Vector3d(previous).rotate(starOrientation).mul(starRadius).add(star.x, star.y, star.z);
                        Vector3d outer = new Vector3d(current).rotate(starOrientation).mul(starRadius).add(star.x, star.y, star.z);
                        // A segment is dropped when either endpoint's dot product with the star
                        // centre falls below a tenth of the radius squared.
                        if (!(inner.dot(new Vector3d(star.x, star.y, star.z)) < starRadius * starRadius * 0.10
                                || outer.dot(new Vector3d(star.x, star.y, star.z)) < starRadius * starRadius * 0.10)) {
                            // Crossing the segment with the direction back toward the camera gives
                            // a width vector perpendicular to both, so the ribbon faces the
                            // viewer.
                            Vector3d diagonal = new Vector3d(outer).sub(inner).cross(new Vector3d(inner).negate());
                            if (diagonal.lengthSquared() > 1.0e-18) {
                                // The half-width is the radius times the flare width, scaled by
                                // 0.55 for every strand except 1. Kind 2 tapers linearly to 0.15
                                // of its width at the tip, where t=1.
                                diagonal.normalize().mul(starRadius * flare.width()
                                        * (strand == 1 ? 1.0 : 0.55)
                                        * (flare.kind() == 2 ? 1.0 - t * 0.85 : 1.0));
                                // The lateral offsets split the ribbon into fringe, core and
                                // fringe quads. Corners 0 and 1 sit at the inner end and 2 and 3
                                // at the outer end, while 0 and 3 lie on the band's left edge,
                                // which traces a closed quad loop.
                                double[] side = {-2.0, -0.35, 0.35, 2.0};
                                for (int band = 0; band < 3; band++) {
                                    for (int corner = 0; corner < 4; corner++) {
                                        int lateral = corner == 1 || corner == 2 ? band + 1 : band;
                                        Vector3d point = new Vector3d(
                                                corner >= 2 ? outer : inner).fma(side[lateral], diagonal);
                                        // The outermost edges (offsets of ±2) get alpha 0 so the
                                        // fringes fade out; the others use 155 × opacity × plasma
                                        // light at that end's t.
                                        int opacity = lateral == 0 || lateral == 3 ? 0
                                                : (int) (155.0 * alpha * AstralAnimation.plasmaLight(
                                                animationPhase, animation, (corner >= 2 ? i : i - 1)
                                                        / (double) bands));
                                        UniverseRenderer.vertex(
                                                        buffer, projection, new Vec3(point.x, point.y, point.z))
                                                .setColor(rgb >> 16 & 0xFF, rgb >> 8 & 0xFF, rgb & 0xFF,
                                                        opacity);
                                        vertices++;
                                    }
                                }
                            }
                        }
                    }
                    previous = current;
                    wasVisible = visible;
                }
            }
        }
        // An empty builder is finished with build rather than buildOrThrow, because buildOrThrow
        // throws when no vertices were added.
        if (vertices > 0) BufferUploader.drawWithShader(buffer.buildOrThrow());
        else buffer.build();
        // Restores the cull, depth-write, blend and shader state changed before the loop, so later
        // sky drawing is unaffected.
        RenderSystem.enableCull();
        RenderSystem.depthMask(true);
        SkyBlend.alpha();
        RenderSystem.setShader(GameRenderer::getPositionColorShader);
        return vertices;
    }

    static void validate() throws IOException {
        Minecraft mc = Minecraft.getInstance();
        TextureTarget target = new TextureTarget(512, 512, true, Minecraft.ON_OSX);
        // Projection, sorting and model-view are saved so the finally block can restore the game's
        // state even when a check throws.
        Matrix4f previousProjection = new Matrix4f(RenderSystem.getProjectionMatrix());
        VertexSorting previousSorting = RenderSystem.getVertexSorting();
        Matrix4fStack model = RenderSystem.getModelViewStack();
        model.pushMatrix().identity();
        RenderSystem.applyModelViewMatrix();
        long[] totals = new long[3];
        int[] exteriorBrightPixels = new int[3];
        try {
            // With this 55° square perspective, the star (radius 1 at distance 6) has a silhouette
            // about 83 pixels from the centre, well inside the 157..355 box used below.
            RenderSystem.setProjectionMatrix(new Matrix4f()
                            .perspective((float) Math.toRadians(55.0), 1.0F, 0.05F, 100.0F),
                    VertexSorting.DISTANCE_TO_ORIGIN);
            RenderSystem.disableDepthTest();
            RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
            for (int variant = 0; variant < 3; variant++) {
                target.setClearColor(0.0F, 0.0F, 0.0F, 1.0F);
                target.clear(Minecraft.ON_OSX);
                target.bindWrite(true);
                // Variant 0 is the baseline, variant 1 raises the storm level to 75 and variant 2
                // uses a bluish colour. At 140 px each variant gets 48 bands and 3 strands.
                int vertices = draw(new Matrix4f(), new Vec3(0, 0, -6.0), 1.0,
                        new Quaterniond().rotateXYZ(0.3, 0.4, 0.1),
                        0x5E43L, variant == 1 ? 75.0 : 35.0,
                        variant == 2 ? 0x8FCAFF : 0xFFB35C, 140.0);
                if (vertices == 0) throw new IllegalStateException("No solar plasma submitted");

                try (NativeImage image = Screenshot.takeScreenshot(target)) {
                    for (int y = 0; y < 512; y++)
                        for (int x = 0; x < 512; x++) {
                            int argb = image.getPixelRGBA(x, y);
                            // Summing all three colour bytes makes the result independent of the
                            // image's channel order; the range is 0..765.
                            int brightness = (argb & 0xFF) + (argb >> 8 & 0xFF) + (argb >> 16 & 0xFF);
                            totals[variant] += brightness;
                            if (brightness > 10 && (x < 157 || x > 355
                                    || y < 157 || y > 355))
                                exteriorBrightPixels[variant]++;
                        }
                    image.writeToFile(mc.gameDirectory.toPath()
                            .resolve("lod025-solar-flares-" + variant + ".png"));
                }
                // Each variant needs a total brightness of at least 10000 and at least 50 pixels
                // brighter than 10 outside the central box.
                if (totals[variant] < 10_000 || exteriorBrightPixels[variant] < 50)
                    throw new IllegalStateException("Solar flares did not extend beyond the photosphere: "
                            + totals[variant] + " / " + exteriorBrightPixels[variant]);
            }
            // The storm and colour variants must each change total brightness relative to the
            // baseline.
            if (totals[0] == totals[1] || totals[0] == totals[2])
                throw new IllegalStateException("Solar animation/stellar colour did not vary");
            StellarAscent.LOGGER.info("SOLAR FLARE GPU PASSED: seeded animated plasma, stellar colours "
                            + "and extended silhouettes {}, exterior pixels {}",
                    Arrays.toString(totals), Arrays.toString(exteriorBrightPixels));
        } finally {
            // The offscreen buffers are freed and the main target, matrices and default depth,
            // cull and blend state are restored whether the checks passed or threw.
            target.destroyBuffers();
            mc.getMainRenderTarget().bindWrite(true);
            RenderSystem.setProjectionMatrix(previousProjection, previousSorting);
            model.popMatrix();
            RenderSystem.applyModelViewMatrix();
            RenderSystem.enableDepthTest();
            RenderSystem.enableCull();
            RenderSystem.defaultBlendFunc();
            RenderSystem.disableBlend();
        }
    }

    private StellarFlareRenderer() {}
}
