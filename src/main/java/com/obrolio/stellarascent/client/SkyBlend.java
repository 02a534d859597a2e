/*
 * Static blend presets for sky drawing; each sets the shared blend equation first, then separate
 * colour and alpha factors.
 */
package com.obrolio.stellarascent.client;

import com.mojang.blaze3d.systems.RenderSystem;

public final class SkyBlend {
	public static void alpha() {
		SkyBlendEquation.additiveEquation();
		RenderSystem.blendFuncSeparate(770, 771, 0, 1);
	}

	public static void additive() {
		SkyBlendEquation.additiveEquation();
		RenderSystem.blendFuncSeparate(770, 1, 0, 1);
	}

	public static void over() {
		SkyBlendEquation.additiveEquation();
		// Same colour factors as `alpha`, but different alpha factors.
		RenderSystem.blendFuncSeparate(770, 771, 1, 771);
	}

	private SkyBlend() {}
}
