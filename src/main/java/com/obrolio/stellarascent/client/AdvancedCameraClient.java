/*
 * Renders the advanced camera block entity on the client. A mod-bus subscriber registers the
 * standalone head model and binds this renderer to the camera's block entity type. On each frame,
 * render takes yaw and pitch from the camera's interpolated aim angles when it is aimed, and
 * otherwise from the FACING property. It then draws the head with those two rotations.
 */
package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.StellarAscent;
import com.obrolio.stellarascent.world.AdvancedCameraBlockEntity;
import com.obrolio.stellarascent.world.ModBlocks;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.ModelEvent;

/**
 * Renders the camera head model, rotated about its pivot to the camera's aim, or to its facing when not aimed.
 */
@EventBusSubscriber(modid = StellarAscent.MOD_ID, value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
public final class AdvancedCameraClient implements BlockEntityRenderer<AdvancedCameraBlockEntity> {

    /**
     * The head is a model tied to no block state, so it must be registered through models() before
     * render can fetch it from the model manager.
     */
    private static final ModelResourceLocation HEAD = ModelResourceLocation.standalone(
            ResourceLocation.fromNamespaceAndPath(StellarAscent.MOD_ID, "block/advanced_camera_head"));

    @SubscribeEvent
    public static void models(ModelEvent.RegisterAdditional e) {
        e.register(HEAD);
    }

    @SubscribeEvent
    public static void register(EntityRenderersEvent.RegisterRenderers e) {
        // Each construction context gets a new renderer; the renderer holds no fields of its own.
        e.registerBlockEntityRenderer(ModBlocks.ADVANCED_CAMERA_ENTITY.get(), c -> new AdvancedCameraClient());
    }

    @Override
    public void render(AdvancedCameraBlockEntity camera, float partial, PoseStack pose, MultiBufferSource buffers,
                       int light, int overlay) {
        Direction facing = camera.getBlockState().getValue(BlockStateProperties.FACING);
        float yaw = camera.aimed() ? camera.visualYaw(partial) : facing.toYRot();
        // Without aim, UP maps to -90 and DOWN to 75, so the two tilts are not mirror images;
        // every horizontal facing gives 0.
        float pitch = camera.aimed() ? camera.visualPitch(partial) : facing == Direction.UP ? -90f : facing == Direction.DOWN ? 75f : 0f;
        pose.pushPose();
        pose.translate(0.5, 0.5625, 0.5); // rotate about the head's pivot
        // For example, a south facing (toYRot 0) gives a 180 degree turn, while north (180) gives
        // none.
        pose.mulPose(Axis.YP.rotationDegrees(180f - yaw));
        pose.mulPose(Axis.XP.rotationDegrees(-pitch));
        // Undoes the pivot shift so the head draws at the block's own origin.
        pose.translate(-0.5, -0.5625, -0.5);
        Minecraft mc = Minecraft.getInstance();
        // Colour multipliers of 1 leave the quads unchanged, and light and overlay pass straight
        // through from the caller.
        mc.getBlockRenderer().getModelRenderer().renderModel(pose.last(), buffers.getBuffer(RenderType.solid()),
                camera.getBlockState(), mc.getModelManager().getModel(HEAD), 1f, 1f, 1f, light, overlay);
        pose.popPose();
    }
}
