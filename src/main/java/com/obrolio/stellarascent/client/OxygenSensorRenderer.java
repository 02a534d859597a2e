/*
 * Draws an oxygen sensor's lit face and a four-sided readout panel, but only while the sensor's
 * block entity reports power. The static subscriber methods register two standalone overlay models
 * and bind this renderer to the sensor block entity type on the client mod bus; the models must be
 * registered for getModel to return them at render time. Each frame, render picks the overlay from
 * the block state's POWERED flag and works out a pulsing brightness from game time. It then calls
 * gauge, which draws the same panel on each horizontal side from the block entity's air density
 * and breathable threshold.
 */
package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.world.ModBlocks;
import com.obrolio.stellarascent.world.OxygenSensorBlockEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.ModelEvent;

import org.joml.Matrix4f;

@EventBusSubscriber(modid = "stellarascent", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
public final class OxygenSensorRenderer implements BlockEntityRenderer<OxygenSensorBlockEntity> {
    static final ModelResourceLocation SAFE = model("safe"), WARNING = model("warning");
    private static ModelResourceLocation model(String state) {
        return ModelResourceLocation.standalone(ResourceLocation.fromNamespaceAndPath("stellarascent", "block/oxygen_sensor/" + state));
    }
    /**
     * The context is not used; the renderer keeps no per-instance state.
     */
    public OxygenSensorRenderer(BlockEntityRendererProvider.Context context) {}
    @SubscribeEvent public static void models(ModelEvent.RegisterAdditional event) { event.register(SAFE); event.register(WARNING); }
    @SubscribeEvent public static void register(EntityRenderersEvent.RegisterRenderers event) { event.registerBlockEntityRenderer(ModBlocks.OXYGEN_SENSOR_ENTITY.get(), OxygenSensorRenderer::new); }

    @Override public void render(OxygenSensorBlockEntity be, float partial, PoseStack pose, MultiBufferSource buffers, int light, int overlay) {
        // Nothing is drawn when the block entity has no level, since game time comes from it, or
        // when it is not powered.
        if (be.getLevel() != null && be.powered()) {
            boolean safe = be.getBlockState().getValue(BlockStateProperties.POWERED);
            // The partial tick is added so the pulse advances smoothly between game ticks.
            double clock = be.getLevel().getGameTime() + partial;
            // Both branches use a sine with a 24-tick period; the safe case swings between 0.88
            // and 1.00 and the warning case between 0.40 and 1.00, so the warning face flashes
            // strongly.
            float glow = safe
                    ? 0.94F + (float) Math.sin(clock * Math.PI / 12.0) * 0.06F
                    : 0.70F + (float) Math.sin(clock * Math.PI / 12.0) * 0.30F;
            Minecraft mc = Minecraft.getInstance();
            // The overlay model is tinted by glow on all three channels and drawn at full
            // brightness, so world light does not dim it.
            mc.getBlockRenderer().getModelRenderer().renderModel(
                    pose.last(), buffers.getBuffer(RenderType.cutout()), be.getBlockState(),
                    mc.getModelManager().getModel(safe ? SAFE : WARNING), glow, glow, glow,
                    LightTexture.FULL_BRIGHT, overlay);
            gauge(be, pose, buffers, glow);
            // The art-check hook runs only when this JVM system property is set to true.
            if (Boolean.getBoolean("stellarascent.hugeClientOxygenSensorArt")) OxygenSensorArtValidation.observe(safe, glow);
        }
    }

    private static void gauge(OxygenSensorBlockEntity be, PoseStack pose, MultiBufferSource buffers, float glow) {
        Font font = Minecraft.getInstance().font;
        // Recomputed from the block entity's values, independently of the POWERED state used to
        // choose the overlay.
        boolean safe = be.airDensity() >= be.breathableAt();
        // The warning colour scales a salmon base by glow: at glow 1.0 it is 0xFFFF9279, and at
        // 0.5 the channels become 127, 73 and 60.
        int status = safe ? 0xFF80F5B0 : 0xFF000000 | ((int) (255.0F * glow) << 16) | ((int) (146.0F * glow) << 8) | (int) (121.0F * glow);
        for (int side = 0; side < 4; side++) {
            pose.pushPose();
            // Moves to the block's horizontal centre 11 pixels up; the per-side rotation, a push
            // of 0.4852 along -Z and a 180-degree turn then put each panel just outside one side,
            // facing out.
            pose.translate(0.5, 11.0 / 16.0, 0.5);
            pose.mulPose(Axis.YP.rotationDegrees(side * 90));
            pose.translate(0.0, 0.0, -0.4852);
            pose.mulPose(Axis.YP.rotationDegrees(180.0F));
            // Sets 0.005 blocks per unit with Y flipped so text reads upright, which makes the 120
            // by 70 unit background 0.6 by 0.35 blocks.
            pose.scale(0.005F, -0.005F, 0.005F);
            rect(pose, buffers, -60, -35, 60, 35, 0xFF071923);
            label(font, pose, buffers, be.enclosed() ? "COMPARTMENT AIR" : "ATMOSPHERIC AIR", -30, 0xFF95BCC8);
            label(font, pose, buffers, String.format(java.util.Locale.ROOT, "%.1f%%", be.airDensity() * 100.0), -17, status);
            // The bar spans -54 to 54, so a threshold of 0.5 puts the red/green boundary at 0;
            // clamping to 0..1 keeps it inside the panel.
            float boundary = -54 + 108 * (float) Math.clamp(be.breathableAt(), 0.0, 1.0);
            rect(pose, buffers, -54, -1, boundary, 8, 0xFFBA4146);
            rect(pose, buffers, boundary, -1, 54, 8, 0xFF268C59);
            // The 2-unit marker sits at the current density, also clamped, so a density above 100%
            // pins it to the right edge while the text still shows the real percentage.
            float marker = -54 + 108 * (float) Math.clamp(be.airDensity(), 0.0, 1.0);
            rect(pose, buffers, marker - 1, -4, marker + 1, 11, 0xFFF2FBFF);
            label(font, pose, buffers, "0       50      100%", 12, 0xFF9CB5C2);
            label(font, pose, buffers, safe ? "BREATHABLE" : "AIR TOO THIN", 25, status);
            // Each push is matched here so the four side transforms don't accumulate.
            pose.popPose();
        }
    }

    private static void label(Font font, PoseStack pose, MultiBufferSource buffers, String text, float y, int color) {
        // The text is centred by half its width; a copied matrix moved 0.06 forward keeps it in
        // front of every rect layer without changing the pose stack.
        font.drawInBatch(text, -font.width(text) / 2.0F, y, color, false,
                new org.joml.Matrix4f(pose.last().pose()).translate(0.0F, 0.0F, 0.06F),
                buffers, Font.DisplayMode.NORMAL, 0, LightTexture.FULL_BRIGHT);
    }

    private static void rect(PoseStack pose, MultiBufferSource buffers, float x, float y, float right, float bottom, int color) {
        VertexConsumer vertices = buffers.getBuffer(RenderType.debugQuads());
        // The depth offset is chosen by colour: the background stays at 0, bars at 0.02 and the
        // white marker at 0.04, so layers in one plane don't z-fight.
        org.joml.Matrix4f matrix = new org.joml.Matrix4f(pose.last().pose()).translate(
                0.0F, 0.0F, color == 0xFF071923 ? 0.0F : color == 0xFFF2FBFF ? 0.04F : 0.02F);
        // Vertices go bottom-left, bottom-right, top-right, top-left in panel units.
        vertices.addVertex(matrix, x, bottom, 0).setColor(color);
        vertices.addVertex(matrix, right, bottom, 0).setColor(color);
        vertices.addVertex(matrix, right, y, 0).setColor(color);
        vertices.addVertex(matrix, x, y, 0).setColor(color);
    }
}
