/*
 * Draws the gravity manipulator's spinning shaft on the client, built on Create's kinetic block
 * entity renderer. Two mod-bus handlers run during client setup: one registers the standalone
 * shaft model so it is loaded, and the other binds this renderer to the block entity type. Each
 * frame, renderSafe reads FACING from the block state, builds the rotation and draws the shaft
 * model in the solid layer.
 */
package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.world.ArtificialGravityManipulatorBlockEntity;
import com.obrolio.stellarascent.world.ModBlocks;
import com.obrolio.stellarascent.world.MountableDeviceBlock;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.simibubi.create.content.kinetics.base.KineticBlockEntityRenderer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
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
 * Spins the standalone shaft model about the block centre. Every transform is applied
 * after translating to the centre: first the block's mount rotation, then the kinetic
 * angle about the local Z axis, signed by the facing's axis direction.
 */
@EventBusSubscriber(modid = "stellarascent", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
public final class GravityManipulatorRenderer extends KineticBlockEntityRenderer<ArtificialGravityManipulatorBlockEntity> {
    static final ModelResourceLocation SHAFT = ModelResourceLocation.standalone(
            ResourceLocation.fromNamespaceAndPath("stellarascent", "block/gravity_manipulator/shaft"));

    public GravityManipulatorRenderer(BlockEntityRendererProvider.Context context) {
        super(context);
    }

    /**
     * Without this registration, the getModel lookup in renderSafe would not find a loaded shaft
     * model.
     */
    @SubscribeEvent
    public static void models(ModelEvent.RegisterAdditional event) {
        event.register(SHAFT);
    }

    @SubscribeEvent
    public static void register(EntityRenderersEvent.RegisterRenderers event) {
        event.registerBlockEntityRenderer(ModBlocks.ARTIFICIAL_GRAVITY_MANIPULATOR_ENTITY.get(), GravityManipulatorRenderer::new);
    }

    @Override
    protected void renderSafe(ArtificialGravityManipulatorBlockEntity be, float partial, PoseStack pose, MultiBufferSource buffers, int light, int overlay) {
        Direction front = be.getBlockState().getValue(BlockStateProperties.FACING);
        pose.pushPose();
        pose.translate(0.5, 0.5, 0.5);
        pose.mulPose(MountableDeviceBlock.rotation(be.getBlockState(), false));
        // The step is +1 or -1. For example, front NORTH has opposite SOUTH, which is positive, so
        // the angle is kept. Front SOUTH gives -1, so the same kinetic angle spins the other way.
        pose.mulPose(Axis.ZP.rotation(getAngleForBe(be, be.getBlockPos(), front.getAxis()) * front.getOpposite().getAxisDirection().getStep()));
        // The shift back is needed so the model's 0..1 block coordinates turn about the centre
        // rather than a corner.
        pose.translate(-0.5, -0.5, -0.5);
        Minecraft mc = Minecraft.getInstance();
        // A white tint of 1, 1, 1 leaves the model's colours unchanged.
        mc.getBlockRenderer().getModelRenderer().renderModel(pose.last(), buffers.getBuffer(RenderType.solid()),
                be.getBlockState(), mc.getModelManager().getModel(SHAFT), 1f, 1f, 1f, light, overlay);
        // Balances pushPose so these transforms do not leak into later rendering.
        pose.popPose();
    }
}
