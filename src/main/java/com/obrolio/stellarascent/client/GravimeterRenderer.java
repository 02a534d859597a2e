/*
 * Draws the gravimeter's readout as flat text on the block's mounted face: the gravity magnitude,
 * each axis split into its two opposite directions, the signal level and a 15-cell bar. An
 * unpowered meter shows a single notice instead.
 */
package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.physics.SpinGravity;
import com.obrolio.stellarascent.world.GravimeterBlockEntity;
import com.obrolio.stellarascent.world.ModBlocks;
import com.obrolio.stellarascent.world.MountableDeviceBlock;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

@EventBusSubscriber(modid = "stellarascent", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
public final class GravimeterRenderer implements BlockEntityRenderer<GravimeterBlockEntity> {
    public GravimeterRenderer(BlockEntityRendererProvider.Context context) {
    }

    @SubscribeEvent
    public static void register(EntityRenderersEvent.RegisterRenderers event) {
        event.registerBlockEntityRenderer(ModBlocks.GRAVIMETER_ENTITY.get(), GravimeterRenderer::new);
    }

    @Override
    public void render(
            GravimeterBlockEntity meter, float partialTick, PoseStack pose, MultiBufferSource buffers,
            int light, int overlay
    ) {
        pose.pushPose();
        pose.translate(0.5, 0.5, 0.5);
        pose.mulPose(MountableDeviceBlock.rotation(meter.getBlockState(), false));
        // Moves just past the face (half a block plus 0.001) so the text is not hidden inside the
        // block surface; the 180-degree turn that follows makes it face outward.
        pose.translate(0.0, 0.0, -0.501);
        pose.mulPose(Axis.YP.rotationDegrees(180.0f));
        // Negative y scale flips the font's downward y axis to world up; 0.007 maps font pixels to
        // blocks.
        pose.scale(0.007f, -0.007f, 0.007f);

        Font font = Minecraft.getInstance().font;
        Vec3 g = meter.displayComponents(partialTick);
        // The pose must be popped on this early path too, or the stack stays unbalanced.
        if (!meter.powered()) {
            line(font, pose, buffers, "NO WIRE POWER", -4, 0xFF8D9EAA);
            pose.popPose();
            return;
        }

        line(font, pose, buffers, "TOTAL " + number(g.length()) + " G", -39, 0xFFB8FFE0);
        // Each pair shows the same component with opposite signs. Because number clamps negatives
        // to 0, only the side the pull points to reads nonzero; for example, x = -0.8 shows L 0.80
        // R 0.00.
        line(font, pose, buffers, "L " + number(-g.x) + "  R " + number(g.x), -23, 0xFF9BDDEB);
        line(font, pose, buffers, "U " + number(g.y) + "  D " + number(-g.y), -11, 0xFF9BDDEB);
        line(font, pose, buffers, "IN " + number(-g.z) + " OUT " + number(g.z), 1, 0xFF9BDDEB);

        line(font, pose, buffers, "SIGNAL " + SpinGravity.signal(meter.displayGs(partialTick))
                + " / 15", 19, 0xFF9BAEBD);
        // Two cells per g, floored and clamped: 3.2 g fills 6 cells followed by 9 dots, and 7.5 g
        // or more fills all 15.
        int filled = Math.clamp((int) Math.floor(meter.displayGs(partialTick) * 2.0), 0, 15);
        line(font, pose, buffers, "|".repeat(filled) + ".".repeat(15 - filled), 31,
                g.length() > 1.5 ? 0xFFFFBB61 : 0xFF4BDCAB);
        pose.popPose();
    }

    private static String number(double g) {
        // Clamps negatives to 0.00 and anything above 99.99 to 99+, keeping lines short;
        // Locale.ROOT forces a dot as the decimal separator.
        return g > 99.99 ? "99+" : String.format(Locale.ROOT, "%.2f", Math.max(0.0, g));
    }

    private static void line(
            Font font, PoseStack pose, MultiBufferSource buffers, String text, int y, int color
    ) {
        // Centred on x = 0 by shifting left by half the text width; drawn without shadow at full
        // brightness, so it reads the same in any light.
        font.drawInBatch(text, -font.width(text) / 2.0F, y, color, false, pose.last().pose(), buffers,
                Font.DisplayMode.NORMAL, 0, LightTexture.FULL_BRIGHT);
    }
}
