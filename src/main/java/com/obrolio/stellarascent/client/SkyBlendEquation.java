/*
 * Sets the one blend equation that every SkyBlend preset uses.
 */
package com.obrolio.stellarascent.client;

import org.lwjgl.opengl.GL14;

final class SkyBlendEquation {
	static void additiveEquation() {
		GL14.glBlendEquation(32774);
	}

	private SkyBlendEquation() {}
}
