/*
 * Draws distant galaxies and stars as one static quad batch whose vertices carry only an emitter
 * index and kind, while each emitter's start and end positions sit in an RGBA32F texture that the
 * shader reads and interpolates. build creates the mesh and a texel buffer sized for the current
 * sky view and seed, update fills and uploads that buffer for one motion sample, and draw rebuilds
 * or re-uploads only when the view, seed, sample start time or epoch changed, then sets uniforms
 * and issues the draw. reset frees the mesh, buffer and texture id so the next draw starts over.
 * validate compares a small synthetic batch drawn on the GPU against a CPU-drawn reference and
 * throws on mismatch.
 */
package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.StellarAscent;
import com.obrolio.stellarascent.universe.DistantSky;
import com.obrolio.stellarascent.universe.GalaxyAppearance;
import com.obrolio.stellarascent.universe.ProceduralUniverse;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.nio.FloatBuffer;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;
import org.joml.Quaterniond;
import org.joml.Quaternionf;
import org.joml.Vector3d;
import org.joml.Vector3f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;
import org.lwjgl.system.MemoryUtil;

/**
 * Renders every optical cosmic emitter through one fixed batch; the start and end positions of each
 * emitter live in a float texture that the shader interpolates.
 */
final class DistantLightRenderer {
	/**
	 * The second UV slot does not hold lightmap data; quad fills it with the emitter pair index
	 * and the quad kind.
	 */
	static final VertexFormat FORMAT = DefaultVertexFormat.POSITION_COLOR_TEX_LIGHTMAP;

	private static ShaderInstance shader;
	/**
	 * Identity of the view the current mesh was built for; draw compares it by reference, and null
	 * forces a rebuild.
	 */
	private static DistantSky.View cached;
	private static VertexBuffer mesh;
	private static long seed;
	/**
	 * Start time of the uploaded motion sample; NaN never compares equal, so a NaN here makes the
	 * next draw re-upload.
	 */
	private static double sampled = Double.NaN;
	private static double epoch;
	private static int count;
	/**
	 * Texture rows needed for 2 * count texels at WIDTH texels per row.
	 */
	private static int height;
	private static final int WIDTH = 256;
	/**
	 * Native buffer released with MemoryUtil.memFree in build and reset, not by the garbage
	 * collector.
	 */
	private static FloatBuffer pixels;
	/**
	 * Observer position at the last upload; stored positions are relative to it, and draw passes
	 * only the offset moved since then.
	 */
	private static Vec3 anchor = Vec3.ZERO;
	/**
	 * Its texels are uploaded by hand in update and validate, so load has nothing to read from
	 * resources.
	 */
	private static final AbstractTexture motionTexture = new AbstractTexture() {
		@Override public void load(ResourceManager resources) {}
	};
	/**
	 * Rows allocated on the GPU for motionTexture; 0 after reset, so the next upload allocates
	 * with glTexImage2D instead of updating in place.
	 */
	private static int textureHeight;

	/**
	 * Clearing cached makes the next draw rebuild the mesh and buffer for the new shader.
	 */
	static void shader(ShaderInstance value) {
		shader = value;
		cached = null;
	}

	/**
	 * Also resets textureHeight and sampled, so after the texture id is released the next draw
	 * reallocates the texture and re-uploads positions.
	 */
	static void reset() {
		if (mesh != null) {
			mesh.close();
			mesh = null;
		}
		if (pixels != null) {
			MemoryUtil.memFree(pixels);
			pixels = null;
		}
		motionTexture.releaseId();
		textureHeight = 0;
		cached = null;
		sampled = Double.NaN;
	}

	/**
	 * Drawing is skipped while no shader is loaded, the telescope is active or discovery is
	 * holding.
	 */
	static boolean available() {
		return shader != null && !StellarTelescope.active() && !DiscoveryClient.holding();
	}

	/**
	 * All four vertices share one position and differ only in UV, which holds the signed corner
	 * (±1) scaled by width and halfHeight; corners run (-1,-1), (1,-1), (1,1), (-1,1). The shader
	 * must expand them into a billboard. pair selects the emitter's texels, and kind is 0 for a
	 * galaxy light, 1 for a galaxy core and 2 for a star.
	 */
	private static void quad(BufferBuilder builder, Vec3 section, double width, double halfHeight,
			int color, int pair, int kind) {
		for (int corner = 0; corner < 4; corner++) {
			int u = corner == 1 || corner == 2 ? 1 : -1;
			int v = corner >= 2 ? 1 : -1;
			builder.addVertex((float) section.x, (float) section.y, (float) section.z)
					.setColor((color >> 16) & 255, (color >> 8) & 255, color & 255, 255)
					.setUv((float) (u * width), (float) (v * halfHeight))
					.setUv2(pair, kind);
		}
	}

	/**
	 * Pair numbers run over galaxies first, then stars, in list order. update writes texels in the
	 * same order, so the two loops must stay aligned.
	 */
	private static void build(DistantSky.View sky, long worldSeed) {
		if (mesh != null) mesh.close();
		if (pixels != null) MemoryUtil.memFree(pixels);
		cached = sky;
		seed = worldSeed;
		sampled = Double.NaN;
		count = sky.galaxies().size() + sky.stars().size();
		// Rounds up: 300 emitters need 600 texels, giving (600 + 255) / 256 = 3 rows; the spare
		// 168 texels stay zero from the calloc.
		height = (2 * count + WIDTH - 1) / WIDTH;
		pixels = MemoryUtil.memCallocFloat(WIDTH * height * 4);
		try (ByteBufferBuilder storage = new ByteBufferBuilder(Math.max(1024, count * 128))) {
			BufferBuilder builder = new BufferBuilder(storage, VertexFormat.Mode.QUADS, FORMAT);
			int pair = 0;
			for (DistantSky.Galaxy galaxy : sky.galaxies()) {
				GalaxyAppearance.Shape shape = GalaxyAppearance.shape(seed, galaxy.id());
				// Each galaxy gets one core quad at its origin, then one quad per light, all
				// sharing the galaxy's pair index.
				quad(builder, Vec3.ZERO, 1, 1, 0xEDE4D6, pair, 1);
				for (GalaxyAppearance.Light light : shape.lights()) {
					quad(builder, light.offset(), light.radius(), light.intensity(), light.color(), pair, 0);
				}
				pair++;
			}
			for (int index = 0; index < sky.stars().size(); index++) {
				DistantSky.Star star = sky.stars().get(index);
				// The low 16 bits of the hash times 0.0000958738 give a phase in about [0, 2π),
				// since 65536 × 0.0000958738 ≈ 6.2832. It rides in the x coordinate of the star's
				// vertex position.
				double phase = (ProceduralUniverse.mix(((long) star.system() << 32) ^ index * 0x9E3779B97F4A7C15L) & 0xFFFFL)
						* 0.0000958738;
				quad(builder, new Vec3(phase, 0, 0), 1, 1, star.color(), pair, 2);
				pair++;
			}
			mesh = new VertexBuffer(VertexBuffer.Usage.STATIC);
			mesh.bind();
			mesh.upload(builder.buildOrThrow());
			VertexBuffer.unbind();
		}
	}

	/**
	 * Texel index times four gives the float offset of its RGBA slot; w holds a radius or
	 * brightness.
	 */
	private static void put(int index, Vec3 value, double radius) {
		int offset = index * 4;
		pixels.put(offset, (float) value.x).put(offset + 1, (float) value.y)
				.put(offset + 2, (float) value.z).put(offset + 3, (float) radius);
	}

	/**
	 * Start positions fill texels 0..count-1 and end positions fill count..2*count-1, matching the
	 * pair order from build.
	 */
	private static void update(DistantSky.View sky, DistantSky.Motion motion, Vec3 observer, Set<Integer> pinned) {
		anchor = observer;
		sampled = motion.startTime();
		epoch = ClientGalactic.epoch();
		// Start positions fill the first count texels, end positions the next count texels.
		int position = 0;
		for (DistantSky.Galaxy galaxy : sky.galaxies()) {
			double radius = GalaxyAppearance.shape(seed, galaxy.id()).radius();
			put(position, motion.galaxyStart(galaxy.id()).add(galaxy.visualOffset()).subtract(anchor), radius);
			put(count + position, motion.galaxyEnd(galaxy.id()).add(galaxy.visualOffset()).subtract(anchor), radius);
			position++;
		}
		for (int index = 0; index < sky.stars().size(); index++) {
			DistantSky.Star star = sky.stars().get(index);
			// A hidden star keeps its texels but gets brightness 0, so its quad stays in the batch
			// and the shader has no light to draw.
			boolean hidden = star.system() == ClientUniverse.system()
					|| pinned.contains(star.system())
					|| !ClientImpacts.starAlive(star.system());
			double brightness = hidden ? 0 : star.brightness();
			put(position, motion.starStart(index).subtract(anchor), brightness);
			put(count + position, motion.starEnd(index).subtract(anchor), brightness);
			position++;
		}
		// The previous 2D binding is restored afterwards so that the caller's texture state is
		// left unchanged.
		int previous = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
		GlStateManager._bindTexture(motionTexture.getId());
		try (FloatTextureUpload upload = new FloatTextureUpload()) {
			// Reallocates storage only when the row count changed; otherwise it overwrites the
			// existing texture in place.
			if (textureHeight != height) {
				GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_NEAREST);
				GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_NEAREST);
				GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL30.GL_RGBA32F, WIDTH, height, 0, GL11.GL_RGBA, GL11.GL_FLOAT, pixels);
				textureHeight = height;
			} else GL11.glTexSubImage2D(GL11.GL_TEXTURE_2D, 0, 0, 0, WIDTH, height, GL11.GL_RGBA, GL11.GL_FLOAT, pixels);
		}
		GlStateManager._bindTexture(previous);
	}

	static void draw(RenderLevelStageEvent event, DistantSky.View sky, DistantSky.Motion motion,
			Vec3 observer, Quaterniond orientation, Set<Integer> pinned,
			double time, double scale, double visibility, double twinkle) {
		// Visibility at or below 0.12 draws nothing, which matches the fade term below that maps
		// 0.12 to zero.
		if (visibility <= 0.12 || sky.stars().isEmpty() || !available()) return;
		if (cached != sky || seed != ClientUniverse.catalog().seed()) build(sky, ClientUniverse.catalog().seed());
		// After a rebuild, sampled is NaN, so this always runs and uploads positions for the new
		// mesh.
		if (sampled != motion.startTime() || epoch != ClientGalactic.epoch()) update(sky, motion, observer, pinned);
		Vec3 moved = observer.subtract(anchor);
		shader.setSampler("SkyMotion", motionTexture);
		// Interpolation factor: with sampled 100, interval 20 and time 105 it is 0.25; times
		// before the sample clamp to 0 and past the interval to 1.
		shader.safeGetUniform("SkyLayout").set(count, (float) WIDTH,
				(float) Math.clamp((time - sampled) / motion.sampleInterval(), 0, 1));
		shader.safeGetUniform("ObserverDelta").set((float) moved.x, (float) moved.y, (float) moved.z);
		// The sky orientation is folded into the view matrix here, which is why the mesh is drawn
		// below with an identity model-view.
		shader.safeGetUniform("CosmicView").set(new Matrix4f(event.getModelViewMatrix())
				.rotate(new Quaternionf(orientation)));
		// Billboard axes are the camera's right and up directions carried into view space, so
		// quads face the camera.
		Vector3f right = event.getModelViewMatrix().transformDirection(
				new Vector3f(1, 0, 0).rotate(event.getCamera().rotation()));
		Vector3f up = event.getModelViewMatrix().transformDirection(
				new Vector3f(0, 1, 0).rotate(event.getCamera().rotation()));
		shader.safeGetUniform("BillboardRight").set(right.x, right.y, right.z);
		shader.safeGetUniform("BillboardUp").set(up.x, up.y, up.z);
		// The second value rescales visibility from [0.12, 1] to [0, 1]; for example 0.56 gives
		// 0.5.
		shader.safeGetUniform("Optics").set((float) scale,
				(float) Math.clamp((visibility - 0.12) / 0.88, 0, 1),
				(float) twinkle);
		RenderSystem.setShader(() -> shader);
		mesh.bind();
		mesh.drawWithShader(new Matrix4f(), event.getProjectionMatrix(), shader);
		VertexBuffer.unbind();
	}

	/**
	 * Checks the indexed catalogue views, then renders a small synthetic batch on the GPU and compares it with
	 * a CPU projection at several resolutions, interpolation phases and day/night settings.
	 */
	static void validate() {
		// It needs a view that draw has already built, because the index checks run against the
		// real catalogue.
		if (cached == null) throw new IllegalStateException("Dense sky proof needs the actual optical catalogue view");
		long opticalChecks = DistantSky.validateIndexedView(cached, ClientImpacts.time(), ClientGalactic.epoch());
		long creatureChecks = DistantMegafauna.validateIndexed();
		StellarAscent.LOGGER.info("DISTANT SKY INDEX PARITY PASSED: optical={} creature={}; actual optical and creature catalogue Views preserve every coordinate bit, "
				+ "motion endpoints/interpolation, AU translations and extreme/nonfinite time results",
				opticalChecks, creatureChecks);
		Minecraft mc = Minecraft.getInstance();
		// Three synthetic emitters: a galaxy, a moving star and a star whose end equals its start.
		Vec3[] frameStarts = {
			new Vec3(0, 0, -100_000),
			new Vec3(-5_000, -5_000, -100_000),
			new Vec3(20_000, 0, -100_000)
		};
		Vec3[] frameEnds = {
			new Vec3(13_000, 15_000, -100_000),
			new Vec3(-8_000, 9_000, -100_000),
			frameStarts[2]
		};
		Vec3 observer = new Vec3(1_000, 300, 100);
		Quaterniond orientation = new Quaterniond().rotateY(0.13).rotateX(-0.07);
		Matrix4f view = new Matrix4f().rotation(new Quaternionf(orientation));
		FloatBuffer texture = MemoryUtil.memCallocFloat(WIDTH * 4);
		try (ByteBufferBuilder storage = new ByteBufferBuilder(4096);
			 VertexBuffer geometry = new VertexBuffer(VertexBuffer.Usage.STATIC)) {
			for (int frame = 0; frame < 3; frame++) for (int endpoint = 0; endpoint < 2; endpoint++) {
				Vec3 value = endpoint == 0 ? frameStarts[frame] : frameEnds[frame];
				// Uses the same layout as update with count 3: starts in texels 0 to 2, ends in
				// texels 3 to 5. w is 20,000 for the galaxy radius, 1.4 for the star brightness
				// and 0 for the hidden third star.
				int offset = (frame + endpoint * 3) * 4;
				texture.put(offset, (float) value.x).put(offset + 1, (float) value.y)
						.put(offset + 2, (float) value.z)
						.put(offset + 3, frame == 0 ? 20_000f : frame == 1 ? 1.4f : 0f);
			}
			int previous = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
			GlStateManager._bindTexture(motionTexture.getId());
			GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_NEAREST);
			GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_NEAREST);
			try (FloatTextureUpload upload = new FloatTextureUpload()) {
				GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL30.GL_RGBA32F, WIDTH, 1, 0, GL11.GL_RGBA, GL11.GL_FLOAT, texture);
			}
			// The synthetic upload replaces the catalogue texture; setting sampled to NaN makes
			// the next draw upload the real positions again.
			textureHeight = 1;
			GlStateManager._bindTexture(previous);
			sampled = Double.NaN;
			BufferBuilder builder = new BufferBuilder(storage, VertexFormat.Mode.QUADS, FORMAT);
			// One galaxy light quad offset (5,000, 0, 0) on pair 0, and stars of kind 2 on pairs 1
			// and 2 with phases 0.5 and 0.
			quad(builder, new Vec3(5_000, 0, 0), 3_000, 0.7, 0xFFAC59, 0, 0);
			quad(builder, new Vec3(0.5, 0, 0), 1, 1, 0xAACCFF, 1, 2);
			quad(builder, Vec3.ZERO, 1, 1, 0xFFFFFF, 2, 2);
			geometry.bind();
			geometry.upload(builder.buildOrThrow());
			VertexBuffer.unbind();
			for (int resolution : new int[]{128, 512}) {
				TextureTarget target = new TextureTarget(resolution, resolution, true, Minecraft.ON_OSX);
				Matrix4f projection = new Matrix4f().perspective((float) Math.toRadians(80), 1, 0.05f, 512);
				// The per-pixel scale is derived from the projection's vertical focal term, so it
				// shrinks as resolution grows.
				float estimatedTexel = WIDTH / (resolution * projection.m11());
				try {
					// Three phases times two night values give six renders per resolution, twelve
					// in all, as the success log states.
					for (float phase : new float[]{0, 0.5f, 1}) for (float night : new float[]{0, 1}) {
						target.setClearColor(0, 0, 0, 1);
						target.clear(Minecraft.ON_OSX);
						target.bindWrite(true);
						RenderSystem.disableDepthTest();
						RenderSystem.depthMask(false);
						RenderSystem.disableCull();
						RenderSystem.enableBlend();
						SkyBlend.additive();
						RenderSystem.setShaderColor(1, 1, 1, 1);
						shader.setSampler("SkyMotion", motionTexture);
						shader.safeGetUniform("SkyLayout").set(3f, (float) WIDTH, phase);
						shader.safeGetUniform("ObserverDelta").set((float) observer.x, (float) observer.y, (float) observer.z);
						shader.safeGetUniform("CosmicView").set(view);
						shader.safeGetUniform("BillboardRight").set(1f, 0f, 0f);
						shader.safeGetUniform("BillboardUp").set(0f, 1f, 0f);
						shader.safeGetUniform("Optics").set(estimatedTexel, night, 0f);
						geometry.bind();
						geometry.drawWithShader(new Matrix4f(), projection, shader);
						VertexBuffer.unbind();
						try (NativeImage gpu = Screenshot.takeScreenshot(target)) {
							target.clear(Minecraft.ON_OSX);
							target.bindWrite(true);
							BufferBuilder reference = new BufferBuilder(storage, VertexFormat.Mode.QUADS,
									DefaultVertexFormat.POSITION_TEX_COLOR);
								// The reference repeats the shader's work on the CPU: interpolate,
								// subtract the observer, fade by distance and place the direction
								// 128 units from the eye.
								Vec3 galaxy = frameStarts[0].lerp(frameEnds[0], phase).subtract(observer);
								double galaxyDistance = galaxy.length();
								double galaxyVisibility = Math.clamp(
										(2.56E06 / galaxyDistance / estimatedTexel * 10 - 1) / 4, 0, 1);
								galaxyVisibility *= night * BlackHoleVisibility.insideFade(galaxyDistance, 32_000.0);
								Vec3 nucleus = galaxy.add(5_000, 0, 0);
								double nucleusDistance = nucleus.length();
								int nucleusAlpha = (int) Math.round(133.0 * galaxyVisibility
										* BlackHoleVisibility.insideFade(nucleusDistance, 6_000.0));
								Vector3d center = new Vector3d(nucleus.x, nucleus.y, nucleus.z)
										.mul(128.0 / nucleusDistance);
								orientation.transform(center);
								referenceQuad(reference, center, 384_000.0 / nucleusDistance,
										0xFFAC59, nucleusAlpha);
							Vec3 sun = frameStarts[1].lerp(frameEnds[1], phase).subtract(observer);
							double sunDistance = sun.length();
							// Because 0.188 × texel is always below 0.65 × texel, size is 0.65 ×
							// texel, and alpha is scaled by (0.188 / 0.65)² ≈ 0.0837. At night the
							// alpha is 251 × 0.0837, which rounds to 21.
							double point = 0.995 + 0.003 * Math.sin(0.5) + 0.002 * Math.sin(1.5);
							int alpha = (int) Math.max(1, Math.min(255, 251.99999999999997 * night * point));
								double desired = estimatedTexel * 1.88 * 0.1;
								double size = Math.max(desired, estimatedTexel * 0.65);
								alpha = (int) Math.round(alpha * desired * desired / (size * size));
							// In daylight the star must vanish entirely. The third star has zero
							// brightness and gets no reference quad, so it must stay dark on the
							// GPU as well.
							if (night == 0) alpha = 0;
								center.set(sun.x, sun.y, sun.z).mul(128.0 / sunDistance);
								orientation.transform(center);
								referenceQuad(reference, center, size, 0xAACCFF, alpha);
							try (VertexBuffer referenceMesh = new VertexBuffer(VertexBuffer.Usage.DYNAMIC)) {
								referenceMesh.bind();
								referenceMesh.upload(reference.buildOrThrow());
								referenceMesh.drawWithShader(new Matrix4f(), projection, UniverseRenderer.glowShaderProgram());
								VertexBuffer.unbind();
							}
							try (NativeImage expected = Screenshot.takeScreenshot(target)) {
								int coverage = 0;
								int tolerant = 0;
								double error = 0;
								for (int y = 0; y < resolution; y++) for (int x = 0; x < resolution; x++) {
									int actual = gpu.getPixelRGBA(x, y);
									int cpu = expected.getPixelRGBA(x, y);
									// Coverage counts pixels lit in either image. A pixel counts
									// as bad when any channel differs by more than 5, and error
									// sums every channel difference.
									if ((actual & 0xFFFFFF) != 0 || (cpu & 0xFFFFFF) != 0) coverage++;
									int channelDelta = 0;
									for (int mask : new int[]{0, 8, 16}) {
										int delta = Math.abs(((actual >> mask) & 255) - ((cpu >> mask) & 255));
										channelDelta = Math.max(channelDelta, delta);
										error += delta;
									}
									if (channelDelta > 5) tolerant++;
								}
									// Fails if night leaves fewer than 3 lit pixels, day lights
									// any pixel, more than max(3, 5% of the lit pixels) are bad,
									// or the mean channel error exceeds 0.01.
									if ((night == 1 && coverage < 3) || (night == 0 && coverage != 0)
											|| tolerant > Math.max(3, coverage * 0.05)
										|| error / (resolution * resolution * 3) > 0.01) {
									throw new IllegalStateException("Batched sky differs from CPU reference: resolution="
											+ resolution + " t=" + phase + " night=" + night + " lit=" + coverage
											+ " bad=" + tolerant + " error=" + error);
								}
							}
						}
					}
				} finally {
					target.destroyBuffers();
				}
			}
			StellarAscent.LOGGER.info("DISTANT LIGHT GPU PARITY PASSED: 12 frames at 128/512 pixels; orbital "
					+ "interpolation, rotated view, parallax, daylight and hidden stars match CPU projection");
		} finally {
			// Restores the main target and the depth, cull and blend state whether or not a check
			// threw.
			MemoryUtil.memFree(texture);
			mc.getMainRenderTarget().bindWrite(true);
			RenderSystem.enableDepthTest();
			RenderSystem.depthMask(true);
			RenderSystem.enableCull();
			RenderSystem.disableBlend();
		}
	}

	/**
	 * Unlike quad, it expands corners on the CPU around an already projected center, with UVs from
	 * 0 to 1 and an explicit alpha, for drawing with the glow shader.
	 */
	private static void referenceQuad(BufferBuilder builder, Vector3d center, double size, int color, int alpha) {
		for (int corner = 0; corner < 4; corner++) {
			int x = corner == 1 || corner == 2 ? 1 : -1;
			int y = corner >= 2 ? 1 : -1;
			builder.addVertex((float) (center.x + size * x), (float) (center.y + size * y), (float) center.z)
					.setUv((x + 1) * 0.5f, (y + 1) * 0.5f)
					.setColor((color >> 16) & 255, (color >> 8) & 255, color & 255, alpha);
		}
	}

	private DistantLightRenderer() {
	}
}
