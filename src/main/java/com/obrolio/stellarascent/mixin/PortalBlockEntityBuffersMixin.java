/*
 * Adds frustum culling to Sable's sub-level block-entity renderer and makes it draw into the
 * client's current render buffers. Before each block entity is drawn, its renderer's bounding box
 * is tested against the product of the projection, model-view and current pose matrices, and
 * anything outside is skipped. Every read of the renderer's renderBuffers field in renderSingleBE
 * and its lambda is redirected to Minecraft.getInstance().renderBuffers(), so output goes to the
 * buffers the client holds at that moment.
 */
package com.obrolio.stellarascent.mixin;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;

import dev.ryanhcode.sable.mixinhelpers.sublevel_render.vanilla.VanillaSubLevelBlockEntityRenderer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.RenderBuffers;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.AABB;

import org.joml.FrustumIntersection;
import org.joml.Matrix4f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = VanillaSubLevelBlockEntityRenderer.class, remap = false)
public abstract class PortalBlockEntityBuffersMixin {
	@Inject(method = "renderSingleBE", at = @At("HEAD"), cancellable = true)
	private void stellarAscent$cullModel(
		final BlockEntity blockEntity,
		final PoseStack poseStack,
		final float partialTicks,
		final double camX,
		final double camY,
		final double camZ,
		final CallbackInfo ci
	) {
		final BlockEntityRenderer<BlockEntity> renderer =
			Minecraft.getInstance().getBlockEntityRenderDispatcher().getRenderer(blockEntity);

		// With no renderer there is nothing to draw, so the original method is cancelled outright.
		if (renderer == null) {
			ci.cancel();
			return;
		}

		// Renderers that ask to render off screen skip culling and render normally.
		if (renderer.shouldRenderOffScreen(blockEntity)) {
			return;
		}

		final AABB cullBox = renderer.getRenderBoundingBox(blockEntity);
		// A box with a non-finite size cannot be tested, so rendering proceeds without culling.
		if (!Double.isFinite(cullBox.getSize())) {
			return;
		}

		// The product runs projection, then model-view, then the pose's current transform. A
		// non-finite result also falls back to rendering.
		final Matrix4f clipMatrix = new Matrix4f(RenderSystem.getProjectionMatrix())
			.mul(RenderSystem.getModelViewMatrix())
			.mul(poseStack.last().pose());

		if (!clipMatrix.isFinite()) {
			return;
		}

		final FrustumIntersection frustum = new FrustumIntersection(clipMatrix);
		// The box corners are offset by the camera position before testing; only a box with no
		// overlap with the frustum cancels the render.
		if (!frustum.testAab(
			(float) (cullBox.minX - camX),
			(float) (cullBox.minY - camY),
			(float) (cullBox.minZ - camZ),
			(float) (cullBox.maxX - camX),
			(float) (cullBox.maxY - camY),
			(float) (cullBox.maxZ - camZ)
		)) {
			ci.cancel();
		}
	}

	@Redirect(
		method = {
			"renderSingleBE",
			"lambda$renderSingleBE$0"
		},
		at = @At(
			value = "FIELD",
			target = "Ldev/ryanhcode/sable/mixinhelpers/sublevel_render/vanilla/VanillaSubLevelBlockEntityRenderer;renderBuffers:Lnet/minecraft/client/renderer/RenderBuffers;"
		)
	)
	private RenderBuffers stellarAscent$currentViewBuffers(
		final VanillaSubLevelBlockEntityRenderer self
	) {
		return Minecraft.getInstance().renderBuffers();
	}
}
