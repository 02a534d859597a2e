/*
 * Checks that the block atlas's ice and frosted ice sprites keep their opacity at every mip level,
 * both in the mip images held in memory and in what the GPU actually samples. For each sprite it
 * compares each mip's average alpha with the base image's. It then pins the atlas to that single
 * level, draws a quad at the sprite's centre UV into a small offscreen target, and reads back one
 * pixel's alpha. Atlas mip limits, the offscreen target and GL state are put back in the finally
 * block, even when a check throws.
 */
package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.StellarAscent;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.nio.ByteBuffer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.resources.ResourceLocation;

import org.joml.Matrix4f;
import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;

final class IceMipValidation {
	static void run() {
		Minecraft mc = Minecraft.getInstance();
		AbstractTexture atlas = mc.getTextureManager().getTexture(TextureAtlas.LOCATION_BLOCKS);
		RenderSystem.bindTexture(atlas.getId());
		// Saves the atlas's current base and max mip level, whatever the variable names say, so
		// the finally block can restore them.
		int minFilter = GL11.glGetTexParameteri(GL11.GL_TEXTURE_2D, GL12.GL_TEXTURE_BASE_LEVEL);
		int maxFilter = GL11.glGetTexParameteri(GL11.GL_TEXTURE_2D, GL12.GL_TEXTURE_MAX_LEVEL);
		// 32x32 keeps the pixel read back at (16, 16) inside the quad drawn below.
		TextureTarget target = new TextureTarget(32, 32, true, Minecraft.ON_OSX);
		int checked = 0;
		try {
			for (String name : new String[] {"ice", "frosted_ice_0"}) {
				TextureAtlasSprite sprite = mc.getTextureAtlas(TextureAtlas.LOCATION_BLOCKS)
						.apply(ResourceLocation.withDefaultNamespace("block/" + name));
				NativeImage[] mips = sprite.contents().byMipLevel;
				NativeImage base = mips[0];
				double baseAlpha = 0.0;
				for (int y = 0; y < base.getHeight(); y++) for (int x = 0; x < base.getWidth(); x++) {
					// The top byte of the packed pixel is alpha; summing it and dividing by the
					// pixel count gives the mean, e.g. 256 pixels summing to 32768 give 128.0.
					baseAlpha += base.getPixelRGBA(x, y) >>> 24;
				}
				baseAlpha /= base.getWidth() * base.getHeight();

				for (int level = 1; level < mips.length; level++) {
					NativeImage mip = mips[level];
					double mipAlpha = 0.0;
					for (int y = 0; y < mip.getHeight(); y++) for (int x = 0; x < mip.getWidth(); x++) {
						mipAlpha += mip.getPixelRGBA(x, y) >>> 24;
					}
					mipAlpha /= mip.getWidth() * mip.getHeight();
					// Both means lie on the 0–255 scale, so a tolerance of 1.1 allows about one
					// unit, e.g. base 200.0 against mip 198.5 throws.
					if (Math.abs(baseAlpha - mipAlpha) > 1.1) {
						throw new IllegalStateException("Ice opacity lost at mip " + level + ": "
								+ baseAlpha + " -> " + mipAlpha);
					}

					// Force the atlas to sample only this mip level
					RenderSystem.bindTexture(atlas.getId());
					// With base and max level both set to the level being checked, the sampler can
					// read only that mip, whatever the min filter is.
					GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL12.GL_TEXTURE_BASE_LEVEL, level);
					GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL12.GL_TEXTURE_MAX_LEVEL, level);
					target.setClearColor(0, 0, 0, 0);
					target.clear(Minecraft.ON_OSX);
					target.bindWrite(true);
					// Blending is off so the pixel written holds the texel's own alpha rather than
					// a mix with the cleared zero.
					RenderSystem.disableBlend();
					RenderSystem.disableDepthTest();
					RenderSystem.disableCull();
					RenderSystem.depthMask(false);
					RenderSystem.setShaderColor(1, 1, 1, 1);
					RenderSystem.setShaderTexture(0, atlas.getId());
					BufferBuilder builder = Tesselator.getInstance().begin(
							VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_TEX_COLOR);
					// Every vertex uses the sprite's centre UV, and vertex and shader colours are
					// white, so the whole quad shows one unmodified texel.
					float u = (sprite.getU0() + sprite.getU1()) * 0.5F;
					float v = (sprite.getV0() + sprite.getV1()) * 0.5F;
					// With identity matrices these corners are clip-space extremes, so the quad
					// covers the entire target.
					for (float[] p : new float[][] {{-1,-1},{1,-1},{1,1},{-1,1}}) {
						builder.addVertex(p[0], p[1], 0).setUv(u, v).setColor(255, 255, 255, 255);
					}
					try (VertexBuffer vb = new VertexBuffer(VertexBuffer.Usage.STATIC)) {
						vb.bind();
						vb.upload(builder.buildOrThrow());
						vb.drawWithShader(new Matrix4f(), new Matrix4f(), GameRenderer.getPositionTexColorShader());
					}
					ByteBuffer pixel = BufferUtils.createByteBuffer(4);
					GL11.glReadPixels(16, 16, 1, 1, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, pixel);
					int uploaded = pixel.get(3) & 0xFF;
					// The expected value is the mip's centre texel; the tolerance of 3 absorbs
					// small sampling and rounding differences.
					int expected = mip.getPixelRGBA(mip.getWidth() / 2, mip.getHeight() / 2) >>> 24;
					if (Math.abs(uploaded - expected) > 3) {
						throw new IllegalStateException("Uploaded ice opacity differs at mip "
								+ level + ": " + uploaded + " / " + expected);
					}
					checked++;
				}
			}
			ScopeChunkRenderer.validateIce();
			// The count covers both sprites together; if the sprites have no mips beyond level 0,
			// nothing is checked and this throws.
			if (checked < 4) throw new IllegalStateException("Ice mip levels not exercised");
			StellarAscent.LOGGER.info("ICE DISTANCE OPACITY PASSED: {} actual uploaded ice/frosted-ice "
					+ "mip levels retain source alpha and GPU texture coverage", checked);
		} finally {
			RenderSystem.bindTexture(atlas.getId());
			GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL12.GL_TEXTURE_BASE_LEVEL, minFilter);
			GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL12.GL_TEXTURE_MAX_LEVEL, maxFilter);
			VertexBuffer.unbind();
			target.destroyBuffers();
			// Rebinds the main target so later rendering does not write into the destroyed
			// offscreen target.
			mc.getMainRenderTarget().bindWrite(true);
			RenderSystem.enableDepthTest();
			RenderSystem.enableCull();
			RenderSystem.depthMask(true);
		}
	}

	private IceMipValidation() {
	}
}
