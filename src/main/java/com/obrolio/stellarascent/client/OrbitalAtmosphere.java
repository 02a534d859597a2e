/*
 * Renders a planet's atmosphere as one additive-blended cube shell around the local body, drawn in
 * body space and scaled out to the shell's outer radius. draw moves the camera and sun into body
 * units and passes air thickness, pressure, dust, solar strength and star colour to the shader
 * given through shader(). It culls front or back faces depending on whether the camera is inside
 * the shell. The shell geometry is built once by prepareShell and shared by draw and validate,
 * which renders offscreen test images and throws if opacity, night side, vacuum or blending checks
 * fail.
 */
package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.StellarAscent;
import com.obrolio.stellarascent.universe.AtmosphereModel;
import com.obrolio.stellarascent.universe.PlanetEnvironment;
import com.obrolio.stellarascent.universe.StellarClimate;
import com.obrolio.stellarascent.universe.TerraformAtmospheres;
import com.obrolio.stellarascent.universe.UniverseCatalog;
import com.obrolio.stellarascent.universe.UniverseRegistry;
import com.obrolio.stellarascent.world.huge.CubeSurface;
import com.obrolio.stellarascent.world.huge.HugeBody;
import com.obrolio.stellarascent.world.huge.WorldScale;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.io.IOException;
import java.util.Arrays;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;
import org.joml.Quaterniond;
import org.joml.Quaternionf;
import org.joml.Vector3d;
import org.lwjgl.opengl.GL11;

/** Planet-local air pass. */
final class OrbitalAtmosphere {
	/**
	 * Set only through shader(); while it is null, draw returns at once and validate throws.
	 */
	private static ShaderInstance shader;
	/**
	 * Created on first use by prepareShell and reused after that; nothing here rebuilds or frees
	 * it.
	 */
	private static VertexBuffer shell;
	static void shader(ShaderInstance program) { shader = program; }

	/** A single model-space native cube around the local planet body. */
	static void draw(RenderLevelStageEvent event, UniverseRegistry.Entry entry, Vec3 center, double radiusBlocks, Quaterniond bodyToCamera, Vec3 sunLocal, double solar, double kelvin) {
		PlanetEnvironment environment = PlanetEnvironment.of(entry.spec());
		// Returns before any GL state changes; the radius check also guards the division by
		// radiusBlocks below.
		if (shader == null || !AtmosphereModel.hasAir(environment) || radiusBlocks <= 0.0) return;
		double planetHalf = HugeBody.terrain(entry.spec(), WorldScale.HUGE).halfExtent();
		// Dividing by the terrain half extent expresses the scale height relative to the unit body
		// cube, e.g. a scale height of 20 over a half extent of 1000 gives 0.02, so topRatio
		// becomes 1.24.
		double relativeHeight = AtmosphereAppearance.scaleHeight(environment, StellarClimate.gravity(entry.spec()), kelvin, planetHalf) / planetHalf;

		// Shell reaches twelve scale heights above the unit body cube.
		double topRatio = 1.0 + relativeHeight * 12.0;
		// Rotating the negated centre by the inverse body-to-camera rotation puts the camera in
		// body space, and dividing by the radius makes the body cube span -1 to 1.
		Vector3d camera = new Quaterniond(bodyToCamera).conjugate()
			.transform(new Vector3d(-center.x, -center.y, -center.z)).div(radiusBlocks);
		// The largest absolute coordinate minus one is the height above the nearest cube face,
		// e.g. a camera at (0.3, 1.5, 0) has altitude 0.5.
		double altitude = Math.max(Math.abs(camera.x), Math.max(Math.abs(camera.y), Math.abs(camera.z))) - 1.0;
		// Within 0.02 body radii of the surface nothing is drawn, and the shell is not even built.
		if (altitude < 0.02) return;
		prepareShell();

		// The sun is rotated into the same body space as the camera; it is not normalised here.
		Vector3d sun = new Quaterniond(bodyToCamera).conjugate()
			.transform(new Vector3d(sunLocal.x, sunLocal.y, sunLocal.z));
		float dust = switch (environment.geology()) {
			case DESERT, RED_ROCK -> 0.65F;
			case BASALT -> 0.3F;
			default -> 0.05F;
		};
		shader.safeGetUniform("Eye").set((float)camera.x, (float)camera.y, (float)camera.z);
		shader.safeGetUniform("Sun").set((float)sun.x, (float)sun.y, (float)sun.z);
		// Air packs relative scale height, surface pressure, dust and solar strength into one
		// four-component uniform.
		shader.safeGetUniform("Air").set((float)relativeHeight, (float)TerraformAtmospheres.pressure(environment), dust, (float)solar);
		shader.safeGetUniform("Outer").set((float)topRatio);
		UniverseCatalog.SystemSpec systemSpec = ClientUniverse.catalog().system(entry.system());
		int starColour = StellarClimate.stellarColor(systemSpec.bodies().getFirst());
		// Unpacks the first body's 0xRRGGBB colour into 0–1 channels, e.g. 0xFFA050 gives 1.0,
		// 0.627, 0.314.
		shader.safeGetUniform("StarColor").set(((starColour >> 16) & 0xFF) / 255.0F, ((starColour >> 8) & 0xFF) / 255.0F, (starColour & 0xFF) / 255.0F);
		// Scaling by radius times topRatio puts the unit shell vertices at the outer edge of the
		// atmosphere.
		Matrix4f view = TelescopeFrame.tileView(StellarTelescope.view(event), new Vector3d(center.x, center.y, center.z), bodyToCamera)
			.scale((float)(radiusBlocks * topRatio));

		RenderSystem.enableBlend();
		SkyBlend.additive();
		RenderSystem.enableCull();
		// With depth test and depth writes off, the shell is neither hidden by nor written over
		// what is already drawn.
		RenderSystem.disableDepthTest();
		RenderSystem.depthMask(false);
		// Inside the shell only the far faces are visible.
		GL11.glCullFace(altitude < topRatio - 1.0 ? GL11.GL_FRONT : GL11.GL_BACK);
		try {
			shell.bind();
			shell.drawWithShader(view, event.getProjectionMatrix(), shader);
		} finally {
			// Back-face culling, the buffer binding and the shader colour are restored even if
			// drawing throws.
			GL11.glCullFace(GL11.GL_BACK);
			VertexBuffer.unbind();
			RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
		}
	}

	/**
	 * Emits 24 quad vertices, one quad per cube face, using corners (±1, 1, ±1) in face
	 * coordinates mapped by toBody; the corner order walks the square's edge so each quad is not
	 * self-intersecting.
	 */
	private static void prepareShell() {
		if (shell != null) return;
		BufferBuilder builder = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION);
		for (CubeSurface.Face face : CubeSurface.Face.values()) {
			for (int[] corner : new int[][] {{-1,-1},{-1,1},{1,1},{1,-1}}) {
				Vector3d p = face.toBody(corner[0], 1.0, corner[1]);
				builder.addVertex((float)p.x, (float)p.y, (float)p.z);
			}
		}
		shell = new VertexBuffer(VertexBuffer.Usage.STATIC);
		shell.bind();
		shell.upload(builder.buildOrThrow());
		VertexBuffer.unbind();
	}

	static void validate() throws IOException {
		prepareShell();
		if (shader == null || shell == null) throw new IllegalStateException("Orbital air shader not rendered");
		Minecraft minecraft = Minecraft.getInstance();
		// A 128×128 offscreen target with depth, so the test never touches the main framebuffer
		// until the finally block rebinds it.
		TextureTarget target = new TextureTarget(128, 128, true, Minecraft.ON_OSX);
		long[] alphaSums = new long[4];
		int[] centers = new int[4], sunlitRims = new int[4];
		try {
			RenderSystem.enableBlend(); RenderSystem.defaultBlendFunc();
			RenderSystem.disableDepthTest(); RenderSystem.enableCull();
			// The eye sits four units out on +z and the model is translated by -4 to match, so the
			// camera looks straight at the body centre through a 1.48 shell.
			shader.safeGetUniform("Eye").set(0.0F, 0.0F, 4.0F); shader.safeGetUniform("Outer").set(1.48F); shader.safeGetUniform("StarColor").set(1.0F, 1.0F, 1.0F);
			for (int test = 0; test < 4; test++) {
				target.setClearColor(0.0F, 0.0F, 0.0F, 0.0F); target.clear(Minecraft.ON_OSX); target.bindWrite(true);
				// 0: day, 1: thin air, 2: sun behind the planet, 3: vacuum.
				shader.safeGetUniform("Air").set(0.04F, test == 1 ? 0.1F : test == 3 ? 0.0F : 1.0F, 0.05F, 1.0F);
				shader.safeGetUniform("Sun").set(0.0F, 0.0F, test == 2 ? -1.0F : 1.0F);
				shell.bind(); shell.drawWithShader(new Matrix4f().translate(0.0F, 0.0F, -4.0F).scale(1.48F), new Matrix4f().perspective((float)Math.toRadians(70.0), 1.0F, 0.05F, 100.0F), shader);
				try (NativeImage image = Screenshot.takeScreenshot(target)) {
					// Sums the channel in bits 16–23 over the whole image, plus the centre pixel
					// and a pixel 33 to its right used as the sunlit rim.
					for (int y = 0; y < 128; y++) for (int x = 0; x < 128; x++) alphaSums[test] += (image.getPixelRGBA(x, y) >> 16) & 0xFF;
					centers[test] = (image.getPixelRGBA(64, 64) >> 16) & 0xFF; sunlitRims[test] = (image.getPixelRGBA(97, 64) >> 16) & 0xFF;
					image.writeToFile(minecraft.gameDirectory.toPath().resolve("lod025-atmosphere-control-" + test + ".png"));
				}
			}
			// Day must total at least 1000 and twice the thin-air total, the night centre must be
			// at most a tenth of the day centre (day 200 allows at most 20), the day rim at least
			// 5, and vacuum exactly zero.
			if (alphaSums[0] < 1_000L || alphaSums[0] < alphaSums[1] * 2L || centers[2] > centers[0] / 10 || sunlitRims[0] < 5 || alphaSums[3] != 0L)
				throw new IllegalStateException("Orbital atmosphere optical depth/day-night check failed: " + Arrays.toString(alphaSums));
			// Second stage: an opaque sky colour is cleared and the night-side shell is
			// alpha-blended four times at three sideways offsets.
			for (int view = 0; view < 3; view++) {
				target.setClearColor(0.12F, 0.23F, 0.37F, 1.0F); target.clear(Minecraft.ON_OSX); target.bindWrite(true);
				shader.safeGetUniform("Eye").set(0.0F, 0.0F, 4.0F); shader.safeGetUniform("Outer").set(1.48F); shader.safeGetUniform("Air").set(0.04F, 1.0F, 0.05F, 1.0F); shader.safeGetUniform("Sun").set(0.0F, 0.0F, -1.0F); SkyBlend.alpha();
				for (int repeat = 0; repeat < 4; repeat++) { // repeated overlapping shadowed layers must not accumulate into black
					shell.bind(); shell.drawWithShader(new Matrix4f().translate(view * 0.15F, 0.0F, -4.0F).scale(1.48F), new Matrix4f().perspective((float)Math.toRadians(70.0), 1.0F, 0.05F, 100.0F), shader);
				}
				try (NativeImage image = Screenshot.takeScreenshot(target)) {
					for (int y = 60; y <= 68; y++) for (int x = 60; x <= 68; x++) {
						int pixel = image.getPixelRGBA(x, y);
						// Every pixel in the central 9×9 block must stay fully opaque and keep
						// each channel within about two levels of the clear colour 0.12/0.23/0.37,
						// which is 31, 59 and 94 out of 255.
						if ((pixel >>> 24) != 255 || (pixel & 0xFF) < 29 || ((pixel >> 8) & 0xFF) < 57 || ((pixel >> 16) & 0xFF) < 92)
							throw new IllegalStateException("Atmospheric cube darkens the shadowed sky or destroys alpha: " + Integer.toHexString(pixel));
					}
					image.writeToFile(minecraft.gameDirectory.toPath().resolve("shadow036-" + view + ".png"));
				}
			}
			StellarAscent.LOGGER.info("SHADOW VOLUME GPU PASSED: repeated shadowed air layers preserve opaque sky across three views");
			int oldImplementationDarkPixels = 0, fixedCases = 0;
			// Third stage: four rotations times four sun azimuths 90° apart, each drawn with alpha
			// blend as a control and with additive blend, which must darken no pixel.
			for (int view = 0; view < 4; ++view) for (int sun = 0; sun < 4; ++sun) for (int mode = 0; mode < 2; ++mode) {
				target.setClearColor(0.20F, 0.40F, 0.70F, 1.0F); target.clear(Minecraft.ON_OSX); target.bindWrite(true);
				Quaterniond rotation = new Quaterniond().rotationXYZ(0.17 * view, 0.31 * view, -0.13 * view);
				// Camera and sun go into body space through the inverse rotation while the model
				// matrix applies the rotation, so the shader sees the same geometry the screen
				// shows.
				Vector3d cameraLocal = new Quaterniond(rotation).conjugate().transform(new Vector3d(0.0, 0.0, 4.0));
				Vector3d sunLocal = new Quaterniond(rotation).conjugate().transform(new Vector3d(Math.cos(sun * Math.PI * 0.5), 0.30, Math.sin(sun * Math.PI * 0.5)).normalize());
				shader.safeGetUniform("Eye").set((float)cameraLocal.x, (float)cameraLocal.y, (float)cameraLocal.z); shader.safeGetUniform("Sun").set((float)sunLocal.x, (float)sunLocal.y, (float)sunLocal.z); shader.safeGetUniform("Air").set(0.04F, 1.0F, 0.05F, 1.0F); shader.safeGetUniform("Outer").set(1.48F);
				if (mode == 0) SkyBlend.alpha(); else SkyBlend.additive(); // alpha blend is the old, darkening control
				shell.bind(); shell.drawWithShader(new Matrix4f().translate(0.0F, 0.0F, -4.0F).rotate(new Quaternionf(rotation)).scale(1.48F), new Matrix4f().perspective((float)Math.toRadians(70.0), 1.0F, 0.05F, 100.0F), shader);
				try (NativeImage image = Screenshot.takeScreenshot(target)) {
					for (int y = 0; y < 128; ++y) for (int x = 0; x < 128; ++x) {
						int pixel = image.getPixelRGBA(x, y);
						// The limits sit one or two levels under the clear colour 0.20/0.40/0.70
						// (51, 102, about 178), and any alpha below 255 also counts as darkened.
						boolean darkened = (pixel & 0xFF) < 50 || ((pixel >> 8) & 0xFF) < 101 || ((pixel >> 16) & 0xFF) < 177 || (pixel >>> 24) != 0xFF;
						if (mode == 0 && darkened) ++oldImplementationDarkPixels;
						if (mode == 1 && darkened) throw new IllegalStateException("Rotated atmosphere darkened blue sky at view=" + view + " sun=" + sun + " pixel=" + x + "," + y);
					}
					if (mode == 1 && sun == 0) image.writeToFile(minecraft.gameDirectory.toPath().resolve("atmosphere039-" + view + ".png"));
				}
				if (mode == 1) ++fixedCases;
			}
			// The alpha-blended control must darken at least 100 pixels in total, which shows the
			// pixel check can detect darkening at all.
			if (oldImplementationDarkPixels < 100) throw new IllegalStateException("Atmosphere regression failed to reproduce old dark bounds: " + oldImplementationDarkPixels);
			StellarAscent.LOGGER.info("DETACHED ATMOSPHERE SHADOW PASSED: {} rotated day/dusk/night views preserve blue sky; old alpha blend darkened {} pixels", fixedCases, oldImplementationDarkPixels);
			StellarAscent.LOGGER.info("ORBITAL ATMOSPHERE GPU PASSED: day/thin/night/vacuum integrated opacity {}, centre {}, sunlit rim {}", Arrays.toString(alphaSums), Arrays.toString(centers), Arrays.toString(sunlitRims));
		} finally { VertexBuffer.unbind(); target.destroyBuffers(); minecraft.getMainRenderTarget().bindWrite(true); RenderSystem.enableDepthTest(); }
	}

	private OrbitalAtmosphere() {}
}
