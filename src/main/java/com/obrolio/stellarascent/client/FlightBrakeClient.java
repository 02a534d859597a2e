/*
 * Renders the flight brake block entity on the client, drawing a status readout on one face and
 * two spinning rings above the block, and registers itself as that entity's renderer when the
 * mod's renderer event fires. Each render call turns the brake's status string into a colour and a
 * target spin speed. It then advances a per-brake Motion record by the elapsed partial-tick time
 * and draws the text and rings under the block's mounting rotation. Spin state lives only in this
 * renderer's weak map, so each brake keeps its own angle and speed between frames.
 */
package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.world.FlightBrakeBlockEntity;
import com.obrolio.stellarascent.world.ModBlocks;
import com.obrolio.stellarascent.world.MountableDeviceBlock;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

import org.joml.Matrix4f;

@EventBusSubscriber(modid = "stellarascent", value = Dist.CLIENT,
        bus = EventBusSubscriber.Bus.MOD)
public final class FlightBrakeClient
        implements BlockEntityRenderer<FlightBrakeBlockEntity> {
    /**
     * Spin state for one brake: time is the last game time plus partial tick seen, NaN until the
     * first frame; angle is in radians; speed is in radians per tick.
     */
    private static final class Motion {
        double time = Double.NaN;
        double angle;
        double speed;
    }

    /**
     * Weak keys let a brake's entry disappear once the block entity is no longer referenced
     * elsewhere, so removed brakes leave no spin state behind.
     */
    private final Map<FlightBrakeBlockEntity, Motion> motions =
            new WeakHashMap<>();

    @SubscribeEvent
    public static void register(EntityRenderersEvent.RegisterRenderers e) {
        e.registerBlockEntityRenderer(ModBlocks.FLIGHT_BRAKE_ENTITY.get(),
                c -> new FlightBrakeClient());
    }

    @Override public void render(FlightBrakeBlockEntity brake,
            float partial, PoseStack pose, MultiBufferSource buffers,
            int light, int overlay) {
        if (brake.getLevel() == null) return;
        String status = brake.status();
        // DAMPING, BRAKING, ALIGNING and LIMITED share the amber colour and fast spin; HOLDING is
        // green with slow spin; OFF is grey; any other status is red and spins down to zero.
        boolean active = status.equals("DAMPING")
                || status.equals("BRAKING")
                || status.equals("ALIGNING")
                || status.equals("LIMITED");
        boolean holding = status.equals("HOLDING");
        int color = active ? 0xFFF3BF69 : holding ? 0xFF75EFC3
                : status.equals("OFF") ? 0xFF73818D : 0xFFE98965;
        double time = brake.getLevel().getGameTime() + partial;
        Motion motion = motions.computeIfAbsent(brake,
                b -> new Motion());
        // The first frame for a brake gives dt 0; later gaps are capped at 2 ticks so a long stall
        // cannot jump the rings, and a backward step clamps to 0.
        double dt = Double.isNaN(motion.time) ? 0
                : Math.clamp(time - motion.time, 0, 2);
        // When game time moves backward the ring is reset to rest instead of keeping stale motion.
        if (time < motion.time) {
            motion.angle = 0;
            motion.speed = 0;
        }
        motion.time = time;
        double target = active ? .055 : holding ? .018 : 0;
        // Exponential approach toward the target: with dt 1 the factor is 1 - e^-0.18 ≈ 0.165, so
        // from rest toward 0.055 the speed becomes about 0.0091.
        motion.speed += (target - motion.speed)
                * (1 - Math.exp(-dt * .18));
        motion.angle += motion.speed * dt;
        pose.pushPose();
        // Rotating about the block centre lets the mounting rotation turn the whole device to face
        // its attached side.
        pose.translate(.5, .5, .5);
        pose.mulPose(MountableDeviceBlock.rotation(
                brake.getBlockState(), false));
        pose.pushPose();
        // Sits just past the face at z -0.5 so the text is not hidden inside the block surface.
        pose.translate(0, -.045, -.504);
        pose.mulPose(Axis.YP.rotationDegrees(180));
        // Negative Y flips the font, which draws downward, to read upright at world scale.
        pose.scale(.0095f, -.0095f, .0095f);
        Font font = Minecraft.getInstance().font;
        text(font, "STABILIZER", -13, 0xFF9BC5D1, pose, buffers);
        pose.pushPose();
        pose.scale(.80f, .80f, 1);
        text(font, status, 1, color, pose, buffers);
        String keys = brake.keys();
        // Keys longer than 17 characters are cut to 16 plus an ellipsis, so a 20-character list
        // shows as 17 characters.
        if (keys.length() > 17)
            keys = keys.substring(0, 16) + "…";
        // Scales stack, so the key line is drawn at 0.8 × 0.85 = 0.68 of the heading size.
        pose.scale(.85f, .85f, 1);
        text(font, keys.isBlank() ? "KEYS RELEASED" : keys, 20,
                0xFF9EB8BD, pose, buffers);
        pose.popPose();
        pose.popPose();
        pose.pushPose();
        pose.translate(0, .34, 0);
        pose.mulPose(Axis.YP.rotation((float) motion.angle));
        ring(pose, buffers, .28, .021, 0xFFA3ABB7);
        // The inner ring is tilted 36 degrees and counter-rotates 1.7 times as fast as the outer
        // one.
        pose.mulPose(Axis.XP.rotationDegrees(36));
        pose.mulPose(Axis.YP.rotation((float) (-motion.angle * 1.7)));
        ring(pose, buffers, .145, .025, color);
        pose.popPose();
        pose.popPose();
    }

    private static void text(Font font, String text, float y, int color,
            PoseStack pose, MultiBufferSource buffers) {
        // Centres the string on x 0 by shifting it left half its width; the light value 0xF000F0
        // draws it fully bright whatever the world light.
        font.drawInBatch(text, -font.width(text) / 2f, y, color, false,
                pose.last().pose(), buffers,
                Font.DisplayMode.NORMAL, 0, 0xF000F0);
    }

    private static void ring(PoseStack pose, MultiBufferSource buffers,
            double radius, double width, int color) {
        VertexConsumer builder = buffers.getBuffer(RenderType.debugQuads());
        Matrix4f matrix = pose.last().pose();
        // 32 segments of π/16 each close the circle; segments 0, 8, 16 and 24 take the gold marker
        // colour, giving four markers.
        for (int i = 0; i < 32; i++) {
            double a = i * Math.PI / 16;
            double b = (i + 1) * Math.PI / 16;
            int shade = i % 8 == 0 ? 0xFFF0C875 : color;
            // Each segment is emitted twice with opposite winding so it shows from both sides
            for (int side : new int[] { 1, -1 }) {
                // Each quad spans the band from radius - width to radius + width, flat in the XZ
                // plane at y 0.
                double r0 = radius - width;
                double r1 = radius + width;
                double[] angles = side == 1
                        ? new double[] { a, a, b, b }
                        : new double[] { b, b, a, a };
                double[] radii = side == 1
                        ? new double[] { r0, r1, r1, r0 }
                        : new double[] { r0, r1, r1, r0 };
                for (int n = 0; n < 4; n++)
                    builder.addVertex(matrix,
                                    (float) (Math.cos(angles[n])
                                            * radii[n]), 0,
                                    (float) (Math.sin(angles[n])
                                            * radii[n]))
                            .setColor(shade);
            }
        }
    }
}
