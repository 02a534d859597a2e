/*
 * Draws the animated parts and indicator lights of the five lab machine kinds on top of their
 * block models. PARTS lists the standalone part models; registerModels must add them to the model
 * event so getModel can resolve them, and models exposes them for validation. Each render call
 * advances a Motion kept per block entity from elapsed game time. It eases weight toward the
 * machine's animating flag and accumulates a fan angle, then rotates into the block's facing and
 * draws that kind's parts.
 */
package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.world.genetics.LabBlock;
import com.obrolio.stellarascent.world.genetics.LabMachine;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.client.event.ModelEvent;

public final class LabMachineRenderer implements BlockEntityRenderer<LabMachine> {
    /**
     * Insertion-ordered, keyed by the short names that part looks up.
     */
    private static final Map<String, ModelResourceLocation> PARTS = new LinkedHashMap<>();
    static {
        for (String name : List.of("pcr_fan", "hybrid_bridge", "worktop_tool", "thaw_heaters", "microscope_slide", "microscope_lamp"))
            PARTS.put(name, ModelResourceLocation.standalone(ResourceLocation.fromNamespaceAndPath("stellarascent", "block/lab/" + name)));
    }
    /**
     * clock is the last frame time in ticks (NaN before the first frame), weight runs from 0 to 1,
     * and angle is in degrees.
     */
    private static final class Motion { double clock = Double.NaN, weight, angle; }
    /**
     * Weak keys let an entry go once its block entity is no longer referenced elsewhere. Each
     * renderer instance keeps its own map.
     */
    private final Map<LabMachine, Motion> motion = new WeakHashMap<>();

    public LabMachineRenderer(BlockEntityRendererProvider.Context ignored) {}

    static void registerModels(ModelEvent.RegisterAdditional event) { PARTS.values().forEach(event::register); }
    static Collection<ModelResourceLocation> models() { return PARTS.values(); }

    @Override
    public void render(LabMachine be, float partial, PoseStack pose, MultiBufferSource buffers, int light, int overlay) {
        // Without a level there is no game time to animate from.
        if (be.getLevel() == null) return;
        double clock = be.getLevel().getGameTime() + partial;
        boolean active = be.animating();
        Motion m = motion.computeIfAbsent(be, k -> new Motion());
        // The first frame gets dt 0, and later gaps are clamped to 0 to 2 ticks, so a long pause
        // or backward time cannot jump the animation.
        double dt = Double.isNaN(m.clock) ? 0 : Math.clamp(clock - m.clock, 0, 2);
        m.clock = clock;
        // Ease the animation weight toward the machine's activity state.
        m.weight += ((active ? 1 : 0) - m.weight) * (1 - Math.exp(-dt / 4));
        // At full weight the fan gains 34 degrees per tick. Weight eases with a 4-tick time
        // constant: one tick of activity from rest gives 1 - e^-0.25, about 0.22.
        m.angle = (m.angle + dt * m.weight * 34.0) % 360.0;
        // Reports to the validation run only when that system property is set.
        if (Boolean.getBoolean("stellarascent.hugeClientLabArt")) LabArtValidation.observe(be, m.weight, m.angle);

        pose.pushPose();
        pose.translate(.5, 0, .5);
        // Rotates about the block centre so the parts follow the FACING property.
        pose.mulPose(Axis.YP.rotationDegrees(180 - be.getBlockState().getValue(LabBlock.FACING).toYRot()));
        pose.translate(-.5, 0, -.5);
        switch (be.kind()) {
            case 0 -> {
                // The fan spins about x .5, z .6875 (11/16) in block space.
                pose.pushPose(); pose.translate(.5, 0, .6875); pose.mulPose(Axis.YP.rotationDegrees((float) m.angle)); pose.translate(-.5, 0, -.6875);
                part("pcr_fan", be, pose, buffers, light, overlay, 1, 1, 1); pose.popPose();
                lamp(pose, buffers, 11.7F, 3.5F, 1.72F, active ? 0xFF66F4D2 : 0xFF394453, active, light, overlay);
            }
            case 1 -> {
                // Bobs by up to .0125 blocks, scaled by weight so it settles smoothly when idle.
                pose.pushPose(); pose.translate(0, Math.sin(clock * .19) * m.weight * .0125, 0); part("hybrid_bridge", be, pose, buffers, light, overlay, 1, 1, 1); pose.popPose();
                lamp(pose, buffers, 11.8F, 2.8F, 1.72F, active ? 0xFFDC8DFF : 0xFF394453, active, light, overlay);
            }
            case 2 -> {
                // The tool slides sideways by up to .13 blocks.
                pose.pushPose(); pose.translate(Math.sin(clock * .16) * m.weight * .13, 0, 0); part("worktop_tool", be, pose, buffers, light, overlay, 1, 1, 1); pose.popPose();
            }
            case 3 -> {
                // Active heaters pulse between .6 and 1.0 brightness at full light; idle they drop
                // to .2. Scaling green and blue lower warms the tint.
                float glow = active ? (float) (.80 + .20 * Math.sin(clock * .09)) : .2F;
                part("thaw_heaters", be, pose, buffers, active ? 0xF000F0 : light, overlay, glow, glow * .58F, glow * .22F);
                // Progress is shown against 2400 across 8 lamps; 1200 gives .5 and lights 4. Lamps
                // stay dark without power.
                float fill = Math.clamp(be.thawProgress() / 2400.0F, 0.0F, 1.0F);
                for (int i = 0; i < 8; i++) lamp(pose, buffers, 4.5F, 3.8F + i * .65F, 1.72F, i < Math.round(fill * 8) && be.powered() ? 0xFFFFB765 : 0xFF394453, i < Math.round(fill * 8) && be.powered(), light, overlay);
            }
            case 4 -> {
                // Lamp glow and the slide both depend only on whether the microscope reports a
                // visible sample.
                float glow = be.hasVisualSample() ? 1 : .2F;
                part("microscope_lamp", be, pose, buffers, be.hasVisualSample() ? 0xF000F0 : light, overlay, glow * .45F, glow, glow * .75F);
                if (be.hasVisualSample()) {
                    pose.pushPose(); pose.translate(0, Math.sin(clock * .12) * m.weight * .006, 0); part("microscope_slide", be, pose, buffers, light, overlay, 1, 1, 1); pose.popPose();
                }
                lamp(pose, buffers, 7.6F, 3.1F, .82F, be.hasVisualSample() ? 0xFF6CE7B8 : 0xFF394453, be.hasVisualSample(), light, overlay);
            }
        }
        pose.popPose();
    }

    /**
     * Draws a named part with the block's state in the solid layer, tinted by r, g, b.
     */
    private static void part(String name, LabMachine be, PoseStack pose, MultiBufferSource buffers, int light, int overlay, float r, float g, float b) {
        Minecraft mc = Minecraft.getInstance();
        mc.getBlockRenderer().getModelRenderer().renderModel(pose.last(), buffers.getBuffer(RenderType.solid()), be.getBlockState(), mc.getModelManager().getModel(PARTS.get(name)), r, g, b, light, overlay);
    }

    // Small square indicator light, coordinates in sixteenths of a block.
    private static void lamp(PoseStack pose, MultiBufferSource buffers, float x, float y, float z, int color, boolean lit, int light, int overlay) {
        // Each lamp is .42/16 of a block square. It samples a single texel at the texture centre,
        // so the vertex colour sets its look. Lit lamps use full-bright light and ignore the
        // block's light.
        ResourceLocation texture = ResourceLocation.fromNamespaceAndPath("stellarascent", "textures/block/lab_steel.png");
        VertexConsumer v = buffers.getBuffer(RenderType.entityCutoutNoCull(texture));
        for (float[] p : new float[][]{{x,y,z},{x,y+.42F,z},{x+.42F,y+.42F,z},{x+.42F,y,z}})
            v.addVertex(pose.last().pose(), p[0]/16F, p[1]/16F, p[2]/16F).setColor(color).setUv(.5F,.5F).setOverlay(overlay).setLight(lit ? 0xF000F0 : light).setNormal(pose.last(),0,0,-1);
    }
}
