/*
 * Draws the speedometer block's in-world display on the client: a status lamp, an animated intake
 * on the front, and a scaled text panel of speed readouts. The renderer is registered for the
 * speedometer block entity type when the mod bus fires the renderer registration event. Each
 * render call turns into the block's placement orientation and draws the lamp, then stops if the
 * meter is unpowered. Otherwise it draws the intake and the panel, building the text through
 * lines, which formats each value with number. The lines drawn by the latest call are kept in
 * renderedLines, which is public through its getter.
 */
package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.world.ModBlocks;
import com.obrolio.stellarascent.world.MountableDeviceBlock;
import com.obrolio.stellarascent.world.SpaceSpeedometerBlockEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.phys.AABB;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

@EventBusSubscriber(modid = "stellarascent", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
public final class SpaceSpeedometerClient implements BlockEntityRenderer<SpaceSpeedometerBlockEntity> {

    /**
     * Lines from this instance's latest render call; set to an empty list whenever the meter drawn
     * was unpowered.
     */
    private List<String> renderedLines = List.of();

    public List<String> renderedLines() {
        return this.renderedLines;
    }

    @SubscribeEvent
    public static void register(EntityRenderersEvent.RegisterRenderers event) {
        event.registerBlockEntityRenderer((BlockEntityType) ModBlocks.SPACE_SPEEDOMETER_ENTITY.get(), SpaceSpeedometerClient::new);
    }

    public SpaceSpeedometerClient(BlockEntityRendererProvider.Context ignored) {
    }

    /**
     * Always has a header and the total speed; vector mode adds five lines: per-tick speed (total
     * divided by 20 ticks per second), per-axis velocity and spin rates. The copy is immutable, so
     * callers cannot change what was drawn.
     */
    public static List<String> lines(SpaceSpeedometerBlockEntity meter) {
        var lines = new ArrayList<String>();
        lines.add("ASTRAL VELOCITY");
        lines.add(number(meter.total()) + " blocks/s");
        if (meter.vectorMode()) {
            lines.add(number(meter.total() / 20.0) + " blocks/tick");
            lines.add("INERTIAL / BODY AXES");
            lines.add("X " + number(meter.x()) + "  Y " + number(meter.y()));
            lines.add("Z " + number(meter.z()) + " blocks/s");
            lines.add("SPIN / DEGREES PER SEC");
            lines.add("P " + number(meter.pitch()) + " Y " + number(meter.yaw()) + " R " + number(meter.roll()));
        }
        return List.copyOf(lines);
    }

    @Override
    public void render(SpaceSpeedometerBlockEntity meter, float partial, PoseStack pose, MultiBufferSource buffers, int light, int overlay) {
        // Every path through this method pops exactly this push, either on the unpowered early
        // return or at the end.
        pose.pushPose();
        // Rotate about the block centre by the placement state; all geometry below is
        // in coordinates whose origin is the centre of the block.
        pose.translate(0.5, 0.5, 0.5);
        pose.mulPose(MountableDeviceBlock.rotation(meter.getBlockState(), false));
        var geometry = buffers.getBuffer(RenderType.debugQuads());
    // Interpolated game time drives every animation below; with no level it stays 0 and the
    // animations freeze.
    double gameTime = meter.getLevel() == null ? 0.0 : meter.getLevel().getGameTime() + partial;

        // Power indicator lamp; its colour shows whether the meter is powered.
        RadioInstrumentGeometry.cube(geometry, pose, 0.335, -0.17, -0.316, 0.025, 0.025, 0.009,
                meter.powered() ? 0x67EDDF : 0x956F39);
        // Cleared before the power check so that an unpowered meter reports no lines.
        this.renderedLines = List.of();
        if (!meter.powered()) {
            pose.popPose();
            return;
        }

    // Rotating intake: outer ring, spinning spokes, pulsing inner ring and a bright
    // emitter aperture on the front face.
    pose.pushPose();
    // The outer ring is drawn before the spin rotation, so only the spokes and inner ring turn.
    pose.translate(0.0, 0.127, 0.0625);
    pose.mulPose(Axis.XP.rotationDegrees(90.0F));
    RadioInstrumentGeometry.ring(geometry, pose, 0.235, 0.007, 0.0, 0x2DCAD8, 125);
    // The angle grows by 0.025 radians per tick, so the spokes make a full turn in about 251 ticks
    // (2π / 0.025).
    pose.mulPose(Axis.ZP.rotation((float) (gameTime * 0.025)));
    for (int i = 0; i < 4; i++) {
        pose.pushPose();
        // Four spokes 90° apart; their alpha swings between 95 and 235 (165 ± 70).
        pose.mulPose(Axis.ZP.rotationDegrees(i * 90));
        RadioInstrumentGeometry.quad(geometry, pose,
            0.160, -0.016, -0.001, 0.220, -0.016, -0.001,
            0.220, 0.016, -0.001, 0.160, 0.016, -0.001,
            0x9EFDF4, (int) (165.0 + 70.0 * Math.sin(gameTime * 0.09)));
        pose.popPose();
    }
    // Inner ring radius pulses between 0.062 and 0.078.
    RadioInstrumentGeometry.ring(geometry, pose, 0.070 + 0.008 * Math.sin(gameTime * 0.100), 0.013, -0.002, 0x8CFFF5, 205);
    var intakeGeometry = buffers.getBuffer(RenderType.entityTranslucent(ResourceLocation.fromNamespaceAndPath("stellarascent",
        "textures/block/speedometer_emitter_bright.png")));
    // 0.5 + 0.5·sin spans 0 to 1, so the alpha pulses between 80 and 135.
    int plasmaAlpha = 80 + (int) (55.0 * (0.5 + 0.5 * Math.sin(gameTime * 0.100)));
    // Each row is x, y, u, v for a half-block square; v is 1 at the bottom, so the texture appears
    // upright.
    float[][] corners = {
        {-0.25F, -0.25F, 0.0F, 1.0F},
        {0.25F, -0.25F, 1.0F, 1.0F},
        {0.25F, 0.25F, 1.0F, 0.0F},
        {-0.25F, 0.25F, 0.0F, 0.0F}
    };
    for (float[] corner : corners) {
        intakeGeometry.addVertex(pose.last().pose(), corner[0], corner[1], -0.004F)
            .setColor(0xff, 0xff, 0xff, plasmaAlpha)
            .setUv(corner[2], corner[3])
            .setOverlay(overlay)
            .setLight(LightTexture.FULL_BRIGHT)
            .setNormal(pose.last(), 0.0F, 0.0F, -1.0F);
    }
    pose.popPose();

    // Takes the untextured buffer again for the panel quads that follow the textured intake pass.
    geometry = buffers.getBuffer(RenderType.debugQuads());
        this.renderedLines = lines(meter);
        // Lifts the panel above the device and turns it 180°; the negative y scale makes +y point
        // down as text layout expects, and one unit becomes 0.008 block.
        pose.translate(0.0, 0.730, -0.025);
        pose.mulPose(Axis.YP.rotationDegrees(180.0F));
        pose.scale(0.008F, -0.008F, 0.008F);
        // Ten units per line plus 12 of padding: two lines give a half height of 16, seven lines
        // give 41.
        float halfHeight = ((this.renderedLines.size() * 10) + 12) / 2.0F;
        // Converts a percentage to alpha: 50 gives round(127.5) = 128, and 0 skips the background
        // quad.
        int backgroundAlpha = Math.round(meter.backgroundOpacity() * 255 / 100.0F);
        if (backgroundAlpha > 0) RadioInstrumentGeometry.quad(geometry, pose,
            -83.0, -halfHeight, 0.0,
            -83.0, halfHeight, 0.0,
            83.0, halfHeight, 0.0,
            83.0, -halfHeight, 0.0,
            0x03121D, backgroundAlpha);
        // Faint trapezoid glow between the readout panel and the device.
        RadioInstrumentGeometry.quad(geometry, pose,
            -44.0, halfHeight, -0.1,
            -5.0, 76.0, -0.1,
            5.0, 76.0, -0.1,
            44.0, halfHeight, -0.1,
            0x39DCE4, 18);
        // Moves the text 0.15 units off the background quads so they do not share a depth.
        pose.translate(0.0, 0.0, 0.15);
        var font = Minecraft.getInstance().font;
        // Centres the block of lines on the panel: with seven lines the first sits at -34 and the
        // last at 26.
        float top = -((this.renderedLines.size() - 1) * 5.0F) - 4.0F;
        for (var line : this.renderedLines) {
            // Shrink lines wider than the panel so all readouts fit across the device face.
            float lineScale = Math.min(1.0F, 145.0F / Math.max(1, font.width(line)));
            pose.pushPose();
            pose.translate(0.0F, top, 0.0F);
            pose.scale(lineScale, lineScale, 1.0F);
            font.drawInBatch(line, -font.width(line) / 2.0F, 0.0F, 0xFF9AFCF0, false,
                    pose.last().pose(), buffers, Font.DisplayMode.NORMAL, 0, LightTexture.FULL_BRIGHT);
            pose.popPose();
            top += 10.0F;
        }
        pose.popPose();
    }
    @Override
    public boolean shouldRenderOffScreen(SpaceSpeedometerBlockEntity meter) {
        // The panel sits well above the block, so it must draw even when the block itself is out
        // of view.
        return true;
    }

    public int getViewDistance() {
        return 96;
    }

    @Override
    public AABB getRenderBoundingBox(SpaceSpeedometerBlockEntity meter) {
        var origin = meter.getBlockPos();
        // The block's box is grown by 1.6 on every side to take in the panel and glow.
        return new AABB(origin).inflate(1.6);
    }

    static String number(double value) {
        // Signed two decimals below a magnitude of 100000, signed scientific from there: 12.5
        // gives "+12.50" and 250000 gives "+2.500e+05"; Locale.ROOT keeps a dot as the decimal
        // separator.
        return String.format(Locale.ROOT, Math.abs(value) >= 100_000 ? "%+.3e" : "%+.2f", value);
    }
}
