/*
 * Draws a satellite block entity as a spinning cross with a coloured hub. When the block is
 * powered, it adds side lights, a blinking ring and an outward-travelling pair of rings. Spin
 * speed eases toward its target rather than jumping, and the per-entity state for that lives in a
 * weak map.
 */
package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.world.ModBlocks;
import com.obrolio.stellarascent.world.MountableDeviceBlock;
import com.obrolio.stellarascent.world.SatelliteBlockEntity;
import com.obrolio.stellarascent.world.SatelliteVisuals;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.phys.AABB;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

@EventBusSubscriber(modid = "stellarascent", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
public final class SatelliteClient implements BlockEntityRenderer<SatelliteBlockEntity> {
    /**
     * NaN time marks an entity that has not been drawn yet.
     */
    private static final class Motion {
        double time = Double.NaN;
        double angle;
        double speed;
    }

    /**
     * Weak keys let an entry go once its block entity is no longer strongly referenced elsewhere.
     */
    private final Map<SatelliteBlockEntity, Motion> motions = new WeakHashMap<>();

    @SubscribeEvent
    public static void register(EntityRenderersEvent.RegisterRenderers event) {
        event.registerBlockEntityRenderer((BlockEntityType) ModBlocks.SATELLITE_ENTITY.get(), SatelliteClient::new);
    }

    public SatelliteClient(BlockEntityRendererProvider.Context ignored) {
    }

    @Override
    public void render(
            SatelliteBlockEntity sat,
            float partial,
            PoseStack pose,
            MultiBufferSource buffers,
            int light,
            int overlay
    ) {
        if (sat.getLevel() == null) {
            return;
        }
        double time = sat.getLevel().getGameTime() + partial;
        Motion m = motions.computeIfAbsent(sat, ignored -> new Motion());
        // Frame step in ticks. It is 0 on the first frame and clamped to at most 2, so a stall
        // cannot make the cross jump.
        double dt = Double.isNaN(m.time) ? 0.0 : Math.clamp(time - m.time, 0.0, 2.0);
        // If game time goes backwards, the spin restarts from rest.
        if (time < m.time) {
            m.speed = 0.0;
            m.angle = 0.0;
        }
        m.time = time;
        double target = sat.powered() ? 0.025 : 0.0;
        // Exponential easing closes 1 - e^(-0.2·dt) of the gap each frame, about 18% at dt = 1. At
        // the 0.025 rad/tick target, one turn takes about 251 ticks.
        m.speed += (target - m.speed) * (1.0 - Math.exp(-dt * 0.20));
        m.angle += m.speed * dt;
        // Slate colour when unpowered; otherwise the colour comes from signal strength.
        int rgb = sat.powered() ? SatelliteVisuals.color(sat.signalStrength()) : 0x435161;

        pose.pushPose();
        pose.translate(0.5, 0.5, 0.5);
        // Aligns the model with the block's mounting orientation around the block centre.
        pose.mulPose(MountableDeviceBlock.rotation(sat.getBlockState(), false));
        VertexConsumer buffer = buffers.getBuffer(RenderType.debugQuads());

        pose.pushPose();
        // The cross and hub sit 0.388 toward -Z and spin about Z.
        pose.translate(0.0, 0.0, -0.388);
        pose.mulPose(Axis.ZP.rotation((float) m.angle));
        RadioInstrumentGeometry.cube(buffer, pose, 0, 0, 0, 0.150, 0.035, 0.035, 0xBABDC6);
        RadioInstrumentGeometry.cube(buffer, pose, 0, 0, 0, 0.035, 0.150, 0.035, 0xD9B35E);
        RadioInstrumentGeometry.cube(buffer, pose, 0, 0, -0.025, 0.045, 0.045, 0.025, rgb);
        pose.popPose();

        if (sat.powered()) {
            // Ring alpha swings between 100 and 250, with a period of about 42 ticks.
            int blink = (int) (100 + 150 * (0.5 + 0.5 * Math.sin(time * 0.15)));
            RadioInstrumentGeometry.cube(buffer, pose, -0.400, 0.270, 0.045, 0.032, 0.032, 0.035, rgb);
            RadioInstrumentGeometry.cube(buffer, pose, 0.400, 0.270, 0.045, 0.032, 0.032, 0.035, rgb);
            RadioInstrumentGeometry.ring(buffer, pose, 0.220, 0.009, -0.370, rgb, blink);

            double pulse = SatelliteVisuals.pulse(time, sat.getBlockPos().asLong());
            // Negative pulse means no ring this frame. From 0 to 1, the radius grows from 0.2 to
            // 1.95 and the depth goes from -0.55 to -5.05. Alpha peaks at 165 at 0.5 and fades to
            // 0 at both ends.
            if (pulse >= 0.0) {
                double radius = 0.200 + pulse * 1.750;
                double depth = -0.550 - pulse * 4.500;
                int alpha = (int) (165.0 * Math.sin(Math.PI * pulse));
                RadioInstrumentGeometry.ring(buffer, pose, radius, 0.012, depth, rgb, alpha);
                RadioInstrumentGeometry.ring(
                        buffer,
                        pose,
                        radius * 0.750,
                        0.009,
                        depth * 0.800,
                        rgb,
                        alpha / 2
                );
            }
        }
        pose.popPose();
    }

    @Override
    public int getViewDistance() {
        return 96;
    }

    @Override
    public AABB getRenderBoundingBox(SatelliteBlockEntity sat) {
        // Inflated by 6 so rings reaching about five blocks out are not culled.
        return new AABB(sat.getBlockPos()).inflate(6.0);
    }
}
