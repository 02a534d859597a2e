// Plain stand-in for the host mod com.simibubi.create.content.kinetics.base.KineticBlockEntityRenderer: only what this project calls.
package com.simibubi.create.content.kinetics.base;

import com.mojang.blaze3d.vertex.PoseStack;
import net.createmod.catnip.render.SuperByteBuffer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;

/** Draws a turning kinetic block; the turn angle comes from the level time and the block's speed. */
public class KineticBlockEntityRenderer<T extends KineticBlockEntity> implements BlockEntityRenderer<T> {
    public KineticBlockEntityRenderer(BlockEntityRendererProvider.Context context) {}

    public void render(T be, float partialTicks, PoseStack ms, MultiBufferSource buffer, int light, int overlay) { renderSafe(be, partialTicks, ms, buffer, light, overlay); }
    /**
     * This stub draws nothing. Create's renderer draws the rotated model here.
     */
    protected void renderSafe(T be, float partialTicks, PoseStack ms, MultiBufferSource buffer, int light, int overlay) {}
    protected SuperByteBuffer getRotatedModel(T be, BlockState state) { return null; }

    /** Radians turned by now: 0.3 degrees per tick per rpm. */
    public static float getAngleForBe(KineticBlockEntity be, BlockPos pos, Direction.Axis axis) {
        float time = be.getLevel() == null ? 0 : be.getLevel().getGameTime();
        // This stub uses whole game ticks and ignores the position and axis, while Create adds
        // partial-tick time and a per-position offset.
        return (float) Math.toRadians((time * be.getSpeed() * 3f / 10) % 360);
    }
    public static SuperByteBuffer standardKineticRotationTransform(SuperByteBuffer buffer, KineticBlockEntity be, int light) {
        BlockState state = be.getBlockState();
        Direction.Axis axis = state.getBlock() instanceof IRotate rotate ? rotate.getRotationAxis(state) : Direction.Axis.Y;
        org.joml.Vector3f unit = new org.joml.Vector3f(axis == Direction.Axis.X ? 1 : 0, axis == Direction.Axis.Y ? 1 : 0, axis == Direction.Axis.Z ? 1 : 0);
        return buffer.rotateCentered(getAngleForBe(be, be.getBlockPos(), axis), unit).light(light);
    }
}
