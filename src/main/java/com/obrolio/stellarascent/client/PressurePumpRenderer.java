/*
 * Renders a pump's cog using this mod's partial model, turned by Create's standard kinetic
 * rotation and tinted a fixed blue, instead of the parent renderer's drawing.
 */
package com.obrolio.stellarascent.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.simibubi.create.content.fluids.pump.PumpBlockEntity;
import com.simibubi.create.content.fluids.pump.PumpRenderer;

import dev.engine_room.flywheel.lib.model.baked.PartialModel;

import net.createmod.catnip.render.CachedBuffers;
import net.createmod.catnip.render.SuperByteBuffer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.BlockState;

/** Pump renderer that draws this mod's tinted cog model. */
public final class PressurePumpRenderer extends PumpRenderer {
    /**
     * Cog geometry from the stellarascent namespace, shared by every pump this renderer draws.
     */
    public static final PartialModel COG = PartialModel.of(ResourceLocation.fromNamespaceAndPath("stellarascent", "block/pressure_pump/cog"));

    public PressurePumpRenderer(BlockEntityRendererProvider.Context context) {
        super(context);
    }

    @Override
    protected void renderSafe(PumpBlockEntity be, float partialTicks, PoseStack ms, MultiBufferSource buffer, int light, int overlay) {
        // The parent renderSafe is not called, so only this cog is drawn, into the solid layer
        // with the given light.
        standardKineticRotationTransform(this.getRotatedModel(be, be.getBlockState()), be, light)
                .color(0x247BFF)
                .renderInto(ms, buffer.getBuffer(RenderType.solid()));
    }

    @Override
    protected SuperByteBuffer getRotatedModel(PumpBlockEntity be, BlockState state) {
        // partialFacing orients the cog to the facing held in the given block state.
        return CachedBuffers.partialFacing(COG, state);
    }
}
