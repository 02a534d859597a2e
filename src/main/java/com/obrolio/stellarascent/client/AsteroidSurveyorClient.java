/*
 * Block entity renderer for the asteroid surveyor, registered on the client mod event bus. Drawing
 * happens in the block's mounted rotation: three indicator cubes, a screen tilted 22.5° with two
 * rings, a rotating sweep when live, up to eight contact bars and a status label. Color comes from
 * the live flag and the threat level, and nested pose pushes keep each part's transform local.
 */
package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.world.AsteroidSurveyorBlockEntity;
import com.obrolio.stellarascent.world.ModBlocks;
import com.obrolio.stellarascent.world.MountableDeviceBlock;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

/** Renders the asteroid surveyor's tilted screen, sweep and status label. */
@EventBusSubscriber(modid = "stellarascent", value = Dist.CLIENT,
        bus = EventBusSubscriber.Bus.MOD)
public final class AsteroidSurveyorClient
        implements BlockEntityRenderer<AsteroidSurveyorBlockEntity> {
    @SubscribeEvent
    public static void register(EntityRenderersEvent.RegisterRenderers event) {
        event.registerBlockEntityRenderer(ModBlocks.ASTEROID_SURVEYOR_ENTITY.get(),
                context -> new AsteroidSurveyorClient());
    }

    @Override
    public void render(AsteroidSurveyorBlockEntity survey, float partialTick, PoseStack pose,
                       MultiBufferSource buffers, int packedLight, int packedOverlay) {
        if (survey.getLevel() == null) {
            return;
        }

        // Game time plus partialTick in ticks keeps the animations smooth between ticks.
        double time = survey.getLevel().getGameTime() + partialTick;
        boolean live = survey.live();
        // A live surveyor with threat above 50 shows amber, a live one otherwise shows green, and
        // an inactive one shows dim gray-green.
        int color = live
                ? (survey.visualThreat() > 50.0 ? 0xF5AC56
                : 0x66F4AA)
                : 0x597166;

        pose.pushPose();
        // Moving to the block center first makes the mount rotation pivot about the center.
        pose.translate(.5, .5, .5);
        pose.mulPose(MountableDeviceBlock.rotation(survey.getBlockState(), false));
        VertexConsumer lines = buffers.getBuffer(RenderType.debugQuads());
        for (int i = 0; i < 3; ++i) {
            // The lit panel advances every 3 ticks; for example, time 7 gives (int)(7/3) % 3 = 2,
            // so the right cube is lit.
            int panel = live && ((int) (time / 3.0) % 3 == i)
                    ? 0xF6C76E : 0x46544B;
            RadioInstrumentGeometry.cube(lines, pose, (i - 1) * .055, -.15,
                    .507, .027, .027, .018, panel);
        }
        // Translate, tilt, translate: the screen is tilted about a pivot offset from the block
        // center.
        pose.pushPose();
        pose.translate(0, -.1875, .0625);
        pose.mulPose(com.mojang.math.Axis.XP.rotationDegrees(22.5f));
        pose.translate(0, .28125, -.0635);
        RadioInstrumentGeometry.quad(lines, pose, -.210, -.170, -.001, .210, -.170, -.001,
                .210, .170, -.001, -.210, .170, -.001, 0x03140C, 0xFF);
        pose.pushPose();
        pose.translate(0, -.012, -.002);
        RadioInstrumentGeometry.ring(lines, pose, .085, .002, 0,
                0x25543D, 0xFF);
        RadioInstrumentGeometry.ring(lines, pose, .125, .002, 0,
                0x2E7250, 0xFF);
        if (live) {
            int segments = 10;
            // The sweep turns π/50 radians per tick, one full turn every 100 ticks.
            double angle = time * Math.PI / 50.0;
            for (int i = 0; i < segments; ++i) {
                // Ten wedges, each 0.025 rad wide, trail behind the sweep angle. Their alpha falls
                // from 0xB4 (180) by 14 per wedge down to 54, which draws a fading tail. Each
                // wedge repeats the center vertex to form a triangle.
                double start = angle - i * (.25 / segments);
                RadioInstrumentGeometry.quad(lines, pose, 0, 0, -.002,
                        Math.cos(start) * .123, Math.sin(start) * .123, -.002,
                        Math.cos(start - .25 / segments) * .123,
                        Math.sin(start - .25 / segments) * .123, -.002, 0, 0, -.002,
                        color, 0xB4 - i * 14);
            }
        }
        // At most eight bars, 0.046 apart from x = -0.160; the eighth ends at 0.187, inside the
        // screen's half-width of 0.210.
        for (int i = 0; i < Math.min(8, survey.visualContacts()); ++i) {
            double x = -.160 + i * .046;
            RadioInstrumentGeometry.quad(lines, pose, x, -.150, -.003, x + .025, -.150, -.003,
                    x + .025, -.136, -.003, x, -.136, -.003, color, 0xFF);
        }
        pose.popPose();
        Font font = Minecraft.getInstance().font;
        pose.pushPose();
        pose.translate(0, .165, -.003);
        // The 180° turn and the negative y scale make the text face out of the screen and stand
        // upright, since font glyphs are laid out with y pointing down.
        pose.mulPose(com.mojang.math.Axis.YP.rotationDegrees(180f));
        pose.scale(0.0045f, -0.0045f, 0.0045f);
        String label = live ? "SAT DATA" : survey.visualContacts() > 0 ? "CACHED" : "NO SATELLITE";
        // OR-ing 0xFF000000 makes the text opaque, and full-bright light keeps it readable in the
        // dark.
        font.drawInBatch(label, -font.width(label) / 2f, 0, 0xFF000000 | color, false,
            pose.last().pose(), buffers, Font.DisplayMode.NORMAL, 0, LightTexture.FULL_BRIGHT);
        // These three pops close the label, screen and outer poses pushed above.
        pose.popPose();
        pose.popPose();
        pose.popPose();
    }
}
