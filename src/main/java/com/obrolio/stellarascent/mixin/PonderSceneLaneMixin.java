/*
 * Shifts and scales the rendered scene of stellarascent Ponder scenes, and inverts that same
 * transform for mouse picking. At the head of apply, the pose is translated by
 * PonderCaptionLayout's shift and then scaled. screenToScene subtracts the same shift and divides
 * by the same scale before its own math runs, so any change to the layout formulas must keep the
 * two paths in step. width and height are the transform's shadowed screen dimensions.
 */
package com.obrolio.stellarascent.mixin;

import com.obrolio.stellarascent.client.PonderCaptionLayout;
import com.mojang.blaze3d.vertex.PoseStack;

import net.createmod.ponder.foundation.PonderScene;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(targets = "net.createmod.ponder.foundation.PonderScene$SceneTransform", remap = false)
public abstract class PonderSceneLaneMixin {
	// Synthetic reference to the enclosing PonderScene, shadowed by its compiled name.
	@Shadow
	@Final
	PonderScene this$0;

	@Shadow
	private int width;

	@Shadow
	private int height;

	private boolean stellar$ours() {
		return this$0.getNamespace().equals("stellarascent");
	}

	private double stellar$scale() {
		return PonderCaptionLayout.sceneScale(width, height, this$0.getBasePlateSize(), this$0.getScaleFactor(),
			this$0.getId().getPath());
	}

	/**
	 * Translation comes before scaling, so the shift is applied in screen units and is not itself
	 * scaled.
	 */
	@Inject(method = "apply(Lcom/mojang/blaze3d/vertex/PoseStack;F)Lcom/mojang/blaze3d/vertex/PoseStack;", at = @At("HEAD"), remap = false)
	private void stellar$lane(PoseStack pose, float partial, CallbackInfoReturnable<PoseStack> ci) {
		if (!stellar$ours()) return;
		double scale = stellar$scale();
		pose.translate(PonderCaptionLayout.shiftX(width, height, this$0.getBasePlateSize(), this$0.getScaleFactor(),
				this$0.getId().getPath()),
			PonderCaptionLayout.shiftY(width, height, this$0.getBasePlateSize(), this$0.getScaleFactor(), this$0.getId().getPath()), 0.0);
		pose.scale((float) scale, (float) scale, 1.0f);
	}

	/**
	 * Inverts the apply transform for x. With a shift of 40 and a scale of 0.5, screen x 100 maps
	 * to (100 - 40) / 0.5 = 120. Ordinal 0 selects the first double parameter.
	 */
	@ModifyVariable(method = "screenToScene", at = @At("HEAD"), argsOnly = true, ordinal = 0, remap = false)
	private double stellar$pickX(double x) {
		return stellar$ours() ? (x - PonderCaptionLayout.shiftX(width, height, this$0.getBasePlateSize(), this$0.getScaleFactor(),
			this$0.getId().getPath())) / stellar$scale() : x;
	}

	/**
	 * Same inversion for y; ordinal 1 selects the second double parameter.
	 */
	@ModifyVariable(method = "screenToScene", at = @At("HEAD"), argsOnly = true, ordinal = 1, remap = false)
	private double stellar$pickY(double y) {
		return stellar$ours() ? (y - PonderCaptionLayout.shiftY(width, height, this$0.getBasePlateSize(), this$0.getScaleFactor(),
			this$0.getId().getPath())) / stellar$scale() : y;
	}
}
