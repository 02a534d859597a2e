/*
 * Supplies the surface-pattern texture and per-planet uniforms for a terrain shader. prepare
 * lazily builds a 128-pixel mipmapped atlas of sixteen block sprites, each normalized so its mean
 * color reads as 128 per channel. bind then picks a pattern tile and a material tint for airless
 * planets, or neutral values otherwise, and counts draws per planet. ready requires the atlas to
 * exist and the planet to have been bound more than three times. reset discards the atlas and all
 * caches, so the next bind rebuilds them.
 */
package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.universe.PlanetEnvironment;
import com.obrolio.stellarascent.universe.UniverseCatalog;
import com.obrolio.stellarascent.universe.UniverseRegistry;
import com.obrolio.stellarascent.world.huge.CubeSurface;
import com.obrolio.stellarascent.world.huge.HugeTerrainGenerator;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.platform.TextureUtil;

import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.function.Function;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

import org.joml.Vector3f;

final class FastSurfaceTextures {
	private static DynamicTexture patterns;
	/**
	 * Number of bind calls per planet id.
	 */
	private static final Map<Integer, Long> draws = new HashMap<>();
	/**
	 * mean is the alpha-weighted sprite color, opacity is the average alpha over the sprite
	 * square, and map is the block's packed map color.
	 */
	private record Material(Vector3f mean, float opacity, int map) {}
	private static final Map<Block, Material> materialTints = new IdentityHashMap<>();
	// Vanilla block textures packed as a 4x4 grid of 32px tiles; the index is the pattern material.
	private static final String[] NAMES = {
		"grass_block_top", "stone", "sand", "snow", "ice", "basalt_top", "red_terracotta", "calcite",
		"oak_leaves", "water_still", "podzol_top", "netherrack", "end_stone", "dirt", "sandstone_top", "magma"
	};

	private FastSurfaceTextures() {}

	private static void prepare() {
		// Built once; after reset clears it, a later bind rebuilds it from the current block
		// atlas.
		if (patterns != null) return;
		int size = 128, tiles = 4;
		int[] pixels = new int[size * size];
		Function<ResourceLocation, TextureAtlasSprite> sprites = Minecraft.getInstance()
			.getTextureAtlas(TextureAtlas.LOCATION_BLOCKS);
		for (int tile = 0; tile < NAMES.length; tile++) {
			NativeImage image = sprites.apply(ResourceLocation.withDefaultNamespace("block/" + NAMES[tile]))
				.contents().byMipLevel[0];
			// Only the top-left square of the sprite is read, and only its red, green and blue
			// bytes; alpha does not enter the mean.
			int source = Math.min(image.getWidth(), image.getHeight()), channels = 3;
			double[] sum = new double[channels];
			for (int y = 0; y < source; y++) for (int x = 0; x < source; x++) {
				int pixel = image.getPixelRGBA(x, y);
				for (int c = 0; c < channels; c++) sum[c] += pixel >>> c * 8 & 255;
			}
			// Dividing by the pixel count gives the channel mean, floored at 1 so the later
			// division is never by zero.
			for (int c = 0; c < channels; c++) sum[c] = Math.max(1, sum[c] / (source * source));
			for (int y = 0; y < 32; y++) for (int x = 0; x < 32; x++) {
				// A 32-pixel tile holds two repeats of the 16-cell sprite shifted by 8, e.g. x 0
				// reads cell 8 and x 8 reads cell 0. Scaling by source/16 makes larger sprites
				// read the same cells.
				int sx = (Math.floorMod(x - 8, 16)) * source / 16;
				int sy = (Math.floorMod(y - 8, 16)) * source / 16;
				int pixel = image.getPixelRGBA(sx, sy), output = 0xFF000000;
				for (int c = 0; c < channels; c++) {
					// Normalize each channel so the tile's mean color maps to 128.
					int mapped = Math.clamp(Math.round((pixel >>> c * 8 & 255) * 128.0 / sum[c]), 0, 255);
					output |= mapped << c * 8;
				}
				// Tile t lands at row t/4 and column t%4, so tile 5 starts at pixel (32, 32).
				pixels[(tile / 4 * 32 + y) * size + tile % 4 * 32 + x] = output;
			}
		}
		int[][] mips = TerrainPatternMips.build(pixels, size, tiles);
		NativeImage[] images = new NativeImage[mips.length];
		for (int level = 0; level < images.length; level++) {
			int edge = size >> level;
			NativeImage image = new NativeImage(edge, edge, false);
			for (int y = 0; y < edge; y++) for (int x = 0; x < edge; x++) image.setPixelRGBA(x, y, mips[level][y * edge + x]);
			images[level] = image;
		}
		patterns = new DynamicTexture(images[0]);
		// Allocates mip levels 0 to 4, with edges from 128 down to 8, on the texture's id before
		// each level is uploaded.
		TextureUtil.prepareImage(patterns.getId(), 4, size, size);
		for (int level = 0; level < images.length; level++) {
			images[level].upload(level, 0, 0, false);
			// Level 0 stays owned by the DynamicTexture; the other images are closed once
			// uploaded.
			if (level > 0) images[level].close();
		}
		patterns.bind();
		TerrainTextureSampling.configure(4);
	}

	static void bind(ShaderInstance shader, int planet, CubeSurface.Face face, double u, double v) {
		// Stars get neutral uniforms and no pattern.
		if (UniverseRegistry.entry(planet).spec().kind() == UniverseCatalog.Kind.STAR) { disable(shader); return; }
		prepare();
		var environment = PlanetEnvironment.of(UniverseRegistry.entry(planet).spec());
		// Airless bodies pick a pattern tile by geology; other bodies use none.
		int material = !environment.airless() ? -1 : switch (environment.geology()) {
			// The values are indices into NAMES, e.g. 5 is basalt_top and 14 is sandstone_top; -1
			// means no pattern.
			case BASALT -> 5; case RED_ROCK -> 6; case DESERT -> 14; case GLACIAL -> 4; case CHALK -> 7; default -> 1;
		};
		// Airless surfaces are tinted by the material of their surface block.
		Vector3f tint = environment.airless() ? materialTint(HugeTerrainGenerator.surface(environment)) : new Vector3f(1);
		shader.safeGetUniform("MaterialTint")
			.set(tint.x, tint.y, tint.z, environment.airless() ? 1.0f : 0.0f);
		shader.setSampler("SurfacePatterns", patterns.getId());
		// u and v wrap into [0, 16) so the pattern repeats every 16 blocks, e.g. u -3.25 becomes
		// 12.75. The fourth component carries the anisotropy level.
		shader.safeGetUniform("PatternInfo").set((float) (u - Math.floor(u / 16.0) * 16.0),
			(float) (v - Math.floor(v / 16.0) * 16.0), material, TerrainTextureSampling.anisotropy());
		draws.merge(planet, 1L, Long::sum);
	}

	/** Mean sprite color of the block divided per channel by its map color. */
	static Vector3f materialTint(Block block) {
		Material sampled = material(block);
		Vector3f mean = new Vector3f(sampled.mean);
		// Translucent ice is blended over stone according to its opacity.
		if (block == Blocks.ICE) {
			Material backing = material(Blocks.STONE);
			mean.mul(sampled.opacity).add(new Vector3f(backing.mean)
				.mul(LocalTerrainLight.iceBacking()).mul(1 - sampled.opacity));
		}
		// Each map color channel is floored at 1 so a black map color never causes a division by
		// zero. For example, a mean of 120 over a map channel of 60 gives 2.
		return mean.div(Math.max(1, sampled.map >> 16 & 255), Math.max(1, sampled.map >> 8 & 255), Math.max(1, sampled.map & 255));
	}
	private static Material material(Block block) {
		return materialTints.computeIfAbsent(block, b -> {
			NativeImage image = Minecraft.getInstance().getBlockRenderer().getBlockModelShaper()
				.getParticleIcon(b.defaultBlockState()).contents().byMipLevel[0];
			int edge = Math.min(image.getWidth(), image.getHeight());
			double[] sum = new double[3];
			double alpha = 0;
			for (int y = 0; y < edge; y++) for (int x = 0; x < edge; x++) {
				int p = image.getPixelRGBA(x, y);
				// Texels are weighted by alpha so transparent ones add no color. A sprite with no
				// opaque texels falls back to a divisor of 1.
				double opacity = (p >>> 24) / 255.0;
				alpha += opacity;
				for (int c = 0; c < 3; c++) sum[c] += (p >>> c * 8 & 255) * opacity;
			}
			// The map color comes from the default state, queried at the origin of an empty block
			// getter.
			int map = b.defaultBlockState().getMapColor(EmptyBlockGetter.INSTANCE,
				BlockPos.ZERO).col;
			return new Material(new Vector3f((float)(sum[0] / Math.max(1, alpha)),
				(float)(sum[1] / Math.max(1, alpha)), (float)(sum[2] / Math.max(1, alpha))),
				(float)(alpha / (edge * edge)), map);
		});
	}

	/**
	 * Neutral settings are a white tint with weight 0, pattern index -1, and sampler 0.
	 */
	static void disable(ShaderInstance shader) {
		shader.safeGetUniform("MaterialTint").set(1.0f, 1.0f, 1.0f, 0.0f);
		shader.safeGetUniform("PatternInfo").set(0.0f, 0.0f, -1.0f, 0.0f);
		shader.setSampler("SurfacePatterns", 0);
	}
	static boolean ready(int planet) { return patterns != null && draws.getOrDefault(planet, 0L) > 3; }
	/**
	 * Closes the texture and clears draw counts and cached tints, so all of them are rebuilt on
	 * next use.
	 */
	static void reset() { if (patterns != null) { patterns.close(); patterns = null; } draws.clear(); materialTints.clear(); }

	/**
	 * Fails unless the atlas is built and this planet has had more than three binds, then hands
	 * over to the texture checks.
	 */
	static void validate(int planet) { if (!ready(planet)) throw new IllegalStateException("Fast textured optics unavailable");
		FastTextureValidation.run(planet); }
}
