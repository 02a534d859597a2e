/*
 * Draws the Starforge block entity as three tilted, counter-spinning rings with square
 * cross-sections plus a small core ring, all built from flat-coloured quads at full brightness.
 * The provider registered during client setup builds the renderer. render turns the level's game
 * time plus the partial tick into an angle source t, held at zero unless the block is stellar, and
 * a charge of 1 or 0 from working. coils stacks pose transforms per ring and calls band, which
 * cuts each ring into 40 segments and emits four faces per segment through quad.
 */
package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.world.starforge.StarforgeBlockEntity;
import com.obrolio.stellarascent.world.starforge.StarforgeContent;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

/**
 * Subscribed on the mod bus and only on the client, so register runs while block entity renderers
 * are being set up.
 */
@EventBusSubscriber(modid = "stellarascent", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
public final class StarforgeRenderer implements BlockEntityRenderer<StarforgeBlockEntity> {
    /**
     * The no-cull cutout type lets every face emitted by band show from either side.
     */
    private static final RenderType COILS = RenderType.entityCutoutNoCull(ResourceLocation.parse(
            "stellarascent:textures/block/starforge_ring.png"));
    /**
     * Counts render calls across all Starforges, one per rendered block entity per frame, and is
     * never reset here.
     */
    public static long frames;

    /**
     * The renderer keeps no per-instance state and does not use the context.
     */
    public StarforgeRenderer(BlockEntityRendererProvider.Context context) {}

    @SubscribeEvent
    public static void register(EntityRenderersEvent.RegisterRenderers event) {
        event.registerBlockEntityRenderer(StarforgeContent.ENTITY.get(), StarforgeRenderer::new);
    }

    @Override
    public void render(StarforgeBlockEntity blockEntity, float partial, PoseStack pose,
                       MultiBufferSource buffers, int light, int overlay) {
        // Game ticks plus the partial tick give a smoothly increasing value, and without a level
        // it starts from 0.
        double t = (blockEntity.getLevel() == null ? 0L : blockEntity.getLevel().getGameTime()) + partial;
        // The coils hold still (t = 0) unless the Starforge is stellar.
        coils(pose, buffers, blockEntity.stellar() ? t : 0.0, blockEntity.working() ? 1f : 0f);
        frames++;
    }

    /**
     * Each ring gets its own push and pop inside one outer push, so no ring's transform carries
     * into the next ring or back to the caller.
     */
    static void coils(PoseStack pose, MultiBufferSource buffers, double t, float charge) {
        pose.pushPose();
        // Centres the rings on the block horizontally, slightly above half height.
        pose.translate(0.5, 0.59, 0.5);
        VertexConsumer out = buffers.getBuffer(COILS);
        // Charge triples the spin speed, so with t = 100 the phase is 100 degrees when idle and
        // 300 degrees when working.
        double phase = t * (1f + charge * 2f);
        for (int ring = 0; ring < 3; ring++) {
            pose.pushPose();
            // Even rings turn with the phase and the middle ring turns against it.
            pose.mulPose(Axis.YP.rotationDegrees((float) (phase * (ring % 2 == 0 ? 1 : -1))));
            // Stacks the rings at -0.12, 0 and +0.12 blocks.
            pose.translate(0, ring * 0.12 - 0.12, 0);
            // Tilts the rings by 18, 46 and 74 degrees, so ring 2 stands nearly upright.
            pose.mulPose(Axis.XP.rotationDegrees(18 + ring * 28));
            // Each ring also rolls about its own axis at 0.7 degrees per tick, whatever the
            // charge.
            pose.mulPose(Axis.ZP.rotationDegrees((float) t * 0.7f));
            // Radii shrink from 0.34 through 0.275 to 0.21 so the rings nest, and each band is
            // 0.05 thick both radially and vertically.
            band(pose, out, 0.34f - ring * 0.065f, 0.025f, ring);
            pose.popPose();
        }
        // The core band spins 2 degrees per tick about Y at a fixed 45 degree tilt.
        pose.pushPose();
        pose.mulPose(Axis.YP.rotationDegrees((float) t * 2f));
        pose.mulPose(Axis.XP.rotationDegrees(45));
        // Radius is 0.078 when idle and 0.098 when working, and index 2 gives it the same tint as
        // rings 0 and 2.
        band(pose, out, 0.078f + charge * 0.02f, 0.055f, 2);
        pose.popPose();
        pose.popPose();
    }

    /**
     * radius is the band's centreline and half is its half-thickness, so the band spans radius ±
     * half outward and ±half vertically.
     */
    private static void band(PoseStack pose, VertexConsumer out, float radius, float half, int ring) {
        for (int i = 0; i < 40; i++) {
            // Forty steps of pi/20 (9 degrees) close the full circle, with segment 39 ending at 2
            // pi.
            double angle = i * Math.PI / 20.0;
            double nextAngle = (i + 1) * Math.PI / 20.0;
            float x = (float) Math.cos(angle), z = (float) Math.sin(angle);
            float nx = (float) Math.cos(nextAngle), nz = (float) Math.sin(nextAngle);
            float outer = radius + half, inner = radius - half;
            // Each face lists its corners around a loop so the UV order in quad spreads the
            // texture once across the face.
            float[][] corners;
            // Outer side.
            corners = new float[][]{
                    {x * outer, -half, z * outer}, {nx * outer, -half, nz * outer},
                    {nx * outer, half, nz * outer}, {x * outer, half, z * outer}};
            quad(pose, out, corners, ring);
            // Inner side.
            corners = new float[][]{
                    {x * inner, half, z * inner}, {nx * inner, half, nz * inner},
                    {nx * inner, -half, nz * inner}, {x * inner, -half, z * inner}};
            quad(pose, out, corners, ring);
            // Top side.
            corners = new float[][]{
                    {x * inner, half, z * inner}, {x * outer, half, z * outer},
                    {nx * outer, half, nz * outer}, {nx * inner, half, nz * inner}};
            quad(pose, out, corners, ring);
            // Bottom side.
            corners = new float[][]{
                    {x * outer, -half, z * outer}, {x * inner, -half, z * inner},
                    {nx * inner, -half, nz * inner}, {nx * outer, -half, nz * outer}};
            quad(pose, out, corners, ring);
        }
    }

    /**
     * Emits the four corners in the given order with UVs (0,0), (0,1), (1,1), (1,0). Ring index 1
     * gets its own colour and the other indices share one. Light is full bright whatever light
     * render received, and every normal points straight up.
     */
    private static void quad(PoseStack pose, VertexConsumer out, float[][] corners, int ring) {
        for (int i = 0; i < 4; i++) {
            out.addVertex(pose.last(), corners[i][0], corners[i][1], corners[i][2])
                    .setColor(255, ring == 1 ? 195 : 140, ring == 1 ? 90 : 210, 255)
                    .setUv(i < 2 ? 0f : 1f, i == 0 || i == 3 ? 0f : 1f)
                    .setOverlay(OverlayTexture.NO_OVERLAY)
                    .setLight(LightTexture.FULL_BRIGHT)
                    .setNormal(pose.last(), 0f, 1f, 0f);
        }
    }
}
