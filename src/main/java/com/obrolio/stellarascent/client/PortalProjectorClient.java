/*
 * Registers the projector's standalone lens and coil models and its block entity renderer on the
 * client mod bus. On every render, the renderer draws both models over the block, rotated to the
 * block's mount orientation. They are coloured by a glow that eases toward the block's ACTIVE
 * state and pulses with game time. Easing state is kept per block entity in a weak map. When the
 * system property stellarascent.hugeClientPortalArt is true, each frame's glow is also reported to
 * PortalProjectorArtValidation.
 */
package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.world.ModBlocks;
import com.obrolio.stellarascent.world.MountableDeviceBlock;
import com.obrolio.stellarascent.world.portal.StellarPortalBlock;
import com.obrolio.stellarascent.world.portal.StellarPortalBlockEntity;
import com.mojang.blaze3d.vertex.PoseStack;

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
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.ModelEvent;

@EventBusSubscriber(modid = "stellarascent", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class PortalProjectorClient implements BlockEntityRenderer<StellarPortalBlockEntity> {
    /**
     * Both IDs resolve under stellarascent:block/portal_projector/ and only bake because models
     * registers them.
     */
    static final ModelResourceLocation LENS = model("lens");
    static final ModelResourceLocation COILS = model("coils");
    private static ModelResourceLocation model(String name) {
        return ModelResourceLocation.standalone(ResourceLocation.fromNamespaceAndPath("stellarascent",
                "block/portal_projector/" + name));
    }

    /**
     * Weak keys let an entry disappear once its block entity is no longer referenced elsewhere.
     */
    private final Map<StellarPortalBlockEntity, Motion> motions = new WeakHashMap<>();

    private static final class Motion {
        /**
         * NaN marks that no frame has been drawn yet. weight runs from 0 (idle) toward 1 (active).
         */
        double last = Double.NaN;
        double weight;
    }

    public PortalProjectorClient(BlockEntityRendererProvider.Context context) {
    }

    @SubscribeEvent
    public static void models(ModelEvent.RegisterAdditional e) {
        e.register(LENS);
        e.register(COILS);
    }

    @SubscribeEvent
    public static void register(EntityRenderersEvent.RegisterRenderers e) {
        e.registerBlockEntityRenderer(ModBlocks.STELLAR_PORTAL_ENTITY.get(), PortalProjectorClient::new);
    }

    @Override
    public void render(StellarPortalBlockEntity be, float partial, PoseStack pose, MultiBufferSource buffers, int light, int overlay) {
        // A block entity without a level has no clock to animate against.
        if (be.getLevel() == null) return;
        // The clock is measured in ticks, including the fraction since the last tick.
        double clock = be.getLevel().getGameTime() + partial;
        Motion m = motions.computeIfAbsent(be, k -> new Motion());
        // The first frame uses dt 0. Clamping to [0, 2] stops a long gap or a backward clock from
        // jumping or reversing the easing.
        double dt = Double.isNaN(m.last) ? 0 : Math.clamp(clock - m.last, 0, 2);
        m.last = clock;
        // Exponential easing with a 4-tick time constant. A 1-tick step closes 1 - e^-0.25, about
        // 22%, of the remaining gap, and after about 12 ticks the weight is within 5% of its
        // target.
        m.weight += ((be.getBlockState().getValue(StellarPortalBlock.ACTIVE) ? 1 : 0) - m.weight)
                * (1 - Math.exp(-dt / 4));
        // Weight 0 gives 0.38. Weight 1 gives 0.90 ± 0.10, with a period of 2π/0.14, about 45
        // ticks.
        float glow = (float) (0.38 + m.weight * (0.52 + 0.10 * Math.sin(clock * 0.14)));
        pose.pushPose();
        // The rotation is applied about the block center, not its corner.
        pose.translate(0.5, 0.5, 0.5);
        pose.mulPose(MountableDeviceBlock.rotation(be.getBlockState(), false));
        pose.translate(-0.5, -0.5, -0.5);
        // Only active optics force full brightness.
        Minecraft mc = Minecraft.getInstance();
        // Once the weight passes 0.02 the optics are drawn full-bright; below that they use the
        // world light.
        int illumination = m.weight > 0.02 ? 0xF000F0 : light;
        // Both parts use the solid layer, with glow as the tint colour for their tinted quads.
        for (ModelResourceLocation key : List.of(LENS, COILS)) {
            mc.getBlockRenderer().getModelRenderer().renderModel(pose.last(), buffers.getBuffer(
                            RenderType.solid()), be.getBlockState(), mc.getModelManager().getModel(key),
                    glow, glow, glow, illumination, overlay);
        }
        pose.popPose();
        if (Boolean.getBoolean("stellarascent.hugeClientPortalArt")) PortalProjectorArtValidation.observe(be, m.weight, glow);
    }
}
