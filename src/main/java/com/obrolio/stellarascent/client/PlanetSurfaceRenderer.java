/*
 * Draws a far-field mesh of the active planet's six cube faces from received surface tiles,
 * outside the range where real terrain is drawn. accept stores tiles by key and bumps revision.
 * render starts a rebuild when revision, camera position or render distance changed and half a
 * second has passed, then rebuilds one face per frame and draws each built face shaded by the sun.
 * prepareOrbit builds a separate orbital buffer set, also one face per call, which drawOrbital
 * draws scaled into the scene. reset frees every buffer and clears all tiles.
 */
package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.network.SurfaceTilePacket;
import com.obrolio.stellarascent.physics.PlanetMotion;
import com.obrolio.stellarascent.universe.ApproachPresentation;
import com.obrolio.stellarascent.universe.AtmosphericEntry;
import com.obrolio.stellarascent.universe.MoonlightPresentation;
import com.obrolio.stellarascent.universe.PlanetEnvironment;
import com.obrolio.stellarascent.universe.StellarClimate;
import com.obrolio.stellarascent.universe.UniverseCatalog;
import com.obrolio.stellarascent.universe.UniverseRegistry;
import com.obrolio.stellarascent.universe.UniverseTravel;
import com.obrolio.stellarascent.world.DistantSurfacePreview;
import com.obrolio.stellarascent.world.FaceOrientation;
import com.obrolio.stellarascent.world.SurfaceTileLayout;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;
import org.joml.Quaterniond;
import org.joml.Quaternionf;

@EventBusSubscriber(modid = "stellarascent", value = Dist.CLIENT)
public final class PlanetSurfaceRenderer {
	/**
	 * Keyed by SurfaceTileLayout.key(face, tu, tv), and holds only tiles for the active planet.
	 */
	private static final Map<Integer, SurfaceTilePacket> TILES = new HashMap<>();
	/**
	 * Indexed by FaceOrientation ordinal. An entry is null when that face produced no quads.
	 */
	private static final VertexBuffer[] BUFFERS = new VertexBuffer[6];
	private static final VertexBuffer[] ORBIT_BUFFERS = new VertexBuffer[6];
	/**
	 * -1 means no complete orbital set has been built for any revision.
	 */
	private static int orbitRevision = -1;
	private static int orbitFace, orbitBuildRevision;
	private static final DistantSurfacePreview[] PREVIEW =
			new DistantSurfacePreview[6];
	/**
	 * The huge x coordinate makes the first 16-block movement check always pass.
	 */
	private static Vec3 lastCamera = new Vec3(Double.MAX_VALUE, 0, 0);
	private static int revision, builtRevision = -1, lastDistance;
	private static long nextBuild;
	private static int previewColor = 0x526D48;
	/**
	 * A pendingFace of 6 means idle; 0 to 5 is the next face to rebuild. buildRevision snapshots
	 * revision at the start, so tiles arriving mid-build cause another pass.
	 */
	private static int pendingFace = 6, buildRevision, buildDistance;
	private static Vec3 buildCamera = Vec3.ZERO;

	public static void accept(SurfaceTilePacket tile) {
		// Tiles for any other planet are dropped.
		if (tile.planet() != ClientSpaceState.activePlanet()) return;
		TILES.put(tile.key(), tile);
		revision++;
	}

	public static void reset() {
		TILES.clear();
		revision = 0;
		builtRevision = -1;
		nextBuild = 0;
		pendingFace = 6;
		orbitRevision = -1;
		orbitFace = 0;
		for (int i = 0; i < 6; i++) {
			if (BUFFERS[i] != null) BUFFERS[i].close();
			BUFFERS[i] = null;
			PREVIEW[i] = null;
		}
		for (int i = 0; i < 6; i++) {
			if (ORBIT_BUFFERS[i] != null) ORBIT_BUFFERS[i].close();
			ORBIT_BUFFERS[i] = null;
		}
	}

	/** Whether the distant surface mesh is still needed while approaching the planet. */
	public static boolean needsApproachPreview(Vec3 local, double farPlane) {
		return ApproachPresentation.needsPreview(ClientUniverse.hasNativeFrame(),
				builtRevision >= 0, ClientSpaceState.terrainReady(),
				AtmosphericEntry.radius(local), local.length(), farPlane);
	}

	@SubscribeEvent
	public static void render(RenderLevelStageEvent event) {
		// Skipped while the huge world is active, outside planetary space, during transit, or when
		// the universe scene is not this planet's native frame.
		if (ClientHugeWorld.enabled()
				|| event.getStage() != RenderLevelStageEvent.Stage.AFTER_SOLID_BLOCKS
				|| !ClientSpaceState.planetary() || ClientUniverse.transit()) return;
		if (ClientUniverse.active() && (ClientUniverse.planet() != ClientSpaceState.activePlanet()
				|| !ClientUniverse.hasNativeFrame())) return;
		Minecraft mc = Minecraft.getInstance();
		if (mc.level == null) return;
		float partial = event.getPartialTick().getGameTimeDeltaPartialTick(false);
		Vec3 world = event.getCamera().getPosition();
		Vec3 camera = ClientUniverse.active() ? ClientUniverse.sceneLocal(world, partial)
				: PlanetMotion.worldToLocal(ClientSpaceState.activePlanet(), world);
		// For example, a render distance of 12 chunks gives 12*16-24 = 168 blocks, with a floor of
		// 32.
		int distance = Math.max(32, mc.options.getEffectiveRenderDistance() * 16 - 24);
		int color = defaultPreviewColor();
		// A new fill colour bumps revision so that every face rebuilds with it.
		if (color != previewColor) {
			previewColor = color;
			revision++;
		}
		long now = System.nanoTime();
		// Camera movement is compared squared, so the rebuild threshold is 16 blocks.
		if (pendingFace == 6 && now >= nextBuild && (revision != builtRevision
				|| camera.distanceToSqr(lastCamera) > 16 * 16 || distance != lastDistance)) {
			pendingFace = 0;
			buildCamera = camera;
			buildDistance = distance;
			buildRevision = revision;
		}
		// Only one face is built per frame, to spread the work. The rebuild snapshot is committed
		// only after face 5, and the next build may start half a second later.
		if (pendingFace < 6) {
			rebuild(buildCamera, buildDistance, pendingFace++);
			if (pendingFace == 6) {
				builtRevision = buildRevision;
				lastCamera = buildCamera;
				lastDistance = buildDistance;
				nextBuild = now + 500_000_000L;
			}
		}
		// The planet centre is made camera-relative before the float cast, so the translation
		// stays small.
		Vec3 center = (ClientUniverse.active()
				? ClientUniverse.sceneCenter(partial) : PlanetMotion.center(ClientSpaceState.activePlanet()))
				.subtract(world);
		Matrix4f modelView = new Matrix4f(event.getModelViewMatrix())
				.translate((float) center.x, (float) center.y, (float) center.z)
				.rotate(new Quaternionf(ClientUniverse.active() ? ClientUniverse.sceneOrientation(partial)
						: PlanetMotion.orientation(ClientSpaceState.activePlanet())));
		// Fog is pushed to infinity so the distant mesh is not fogged away. The saved values are
		// restored after drawing.
		float fogStart = RenderSystem.getShaderFogStart(), fogEnd = RenderSystem.getShaderFogEnd();
		RenderSystem.setShaderFogStart(Float.MAX_VALUE);
		RenderSystem.setShaderFogEnd(Float.MAX_VALUE);
		RenderSystem.enableDepthTest();
		RenderSystem.depthMask(true);
		RenderSystem.disableCull();
		RenderSystem.setShader(GameRenderer::getPositionColorShader);
		Vec3 sun = CustomSkyRenderer.sunDirection(mc.level.getGameTime());
		for (int face = 0; face < 6; face++) {
			VertexBuffer buffer = BUFFERS[face];
			if (buffer == null) continue;
			FaceOrientation basis = FaceOrientation.values()[face];
			Vec3 normal = PlanetMotion.rotateLocalToWorld(ClientSpaceState.activePlanet(),
					new Vec3(basis.x(0, 1, 0), basis.y(0, 1, 0), basis.z(0, 1, 0)));
			// Stars are drawn at full brightness. Otherwise light is .55 plus .45 times the cosine
			// to the sun: a sun-facing face gets 1.0, and a face turned away gets .55.
			float light = stellar() ? 1f
					: (float) (.55 + .45 * Math.max(0, normal.dot(sun)));
			RenderSystem.setShaderColor(light, light, light, 1f);
			buffer.bind();
			buffer.drawWithShader(modelView, event.getProjectionMatrix(),
					GameRenderer.getPositionColorShader());
		}
		VertexBuffer.unbind();
		RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
		RenderSystem.enableCull();
		RenderSystem.setShaderFogStart(fogStart);
		RenderSystem.setShaderFogEnd(fogEnd);
	}

	private static void rebuild(Vec3 camera, int visibleDistance, int face) {
		rebuild(camera, visibleDistance, face, BUFFERS);
	}

	/** Builds one face's distant mesh from received tiles, filling gaps from the interpolated preview. */
	private static void rebuild(Vec3 camera, int visibleDistance, int face, VertexBuffer[] target) {
		BufferBuilder builder = null;
		FaceOrientation basis = FaceOrientation.values()[face];
		// Heights are taken as a tile's first sample minus 2, the same offset the mesh uses.
		// interpolate then fills tiles that were never received.
		DistantSurfacePreview preview = new DistantSurfacePreview(
				SurfaceTileLayout.WIDTH, 190, previewColor);
		for (SurfaceTilePacket tile : TILES.values())
			if (tile.face() == face)
				preview.sample(tile.u() - SurfaceTileLayout.MIN, tile.v() - SurfaceTileLayout.MIN,
						tile.samples()[0] - 2, tile.samples()[1]);
		preview.interpolate();
		PREVIEW[face] = preview;
		// Each tile spans 16 units split into four 8-unit cells. Bit 0 of cell picks the u half
		// and bit 1 the v half, so cell 3 sits at offsets (8, 8). samples holds a height and
		// colour pair per cell.
		for (int tu = SurfaceTileLayout.MIN; tu <= SurfaceTileLayout.MAX; tu++)
		for (int tv = SurfaceTileLayout.MIN; tv <= SurfaceTileLayout.MAX; tv++) {
			SurfaceTilePacket tile = TILES.get(SurfaceTileLayout.key(face, tu, tv));
			for (int cell = 0; cell < 4; cell++) {
				double u = tu * 16 + (cell & 1) * 8, v = tv * 16 + (cell >> 1) * 8;
				double radius = tile == null ? preview.height(tu - SurfaceTileLayout.MIN,
						tv - SurfaceTileLayout.MIN) : tile.samples()[cell * 2] - 2;
				if (u >= 192.0 || v >= 192.0) continue;
				double sampleX = basis.x(u + 4, radius, v + 4);
				double sampleY = basis.y(u + 4, radius, v + 4);
				double sampleZ = basis.z(u + 4, radius, v + 4);
				// Distance is measured at the cell centre. Cells nearer than visibleDistance are
				// left open for real terrain, while preview-only cells are cut at just 80 blocks.
				double activeRange = tile == null ? 80 : visibleDistance;
				if (camera.distanceToSqr(sampleX, sampleY, sampleZ) < activeRange * activeRange) continue;
				// The builder is created lazily, so a face with no drawn cells ends with a null
				// buffer, which the draw loops must handle.
				if (builder == null)
					builder = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS,
							DefaultVertexFormat.POSITION_COLOR);
				int rgb = tile == null ? preview.color(tu - SurfaceTileLayout.MIN,
						tv - SurfaceTileLayout.MIN) : tile.samples()[cell * 2 + 1];
				vertex(builder, basis, u, radius, v, rgb);
				vertex(builder, basis, u, radius, v + 8, rgb);
				vertex(builder, basis, u + 8, radius, v + 8, rgb);
				vertex(builder, basis, u + 8, radius, v, rgb);
				// Each of the four edges gets a skirt when the neighbour sampled 4 units past that
				// edge is lower, closing the crack between heights.
				skirt(builder, basis, u, v, u, v + 8, radius, neighborRadius(face, u - 4, v + 4, radius), rgb);
				skirt(builder, basis, u + 8, v + 8, u + 8, v, radius, neighborRadius(face, u + 12, v + 4, radius), rgb);
				skirt(builder, basis, u + 8, v, u, v, radius, neighborRadius(face, u + 4, v - 4, radius), rgb);
				skirt(builder, basis, u, v + 8, u + 8, v + 8, radius, neighborRadius(face, u + 4, v + 12, radius), rgb);
			}
		}
		// The old buffer is closed even when no new mesh replaces it.
		if (target[face] != null) {
			target[face].close();
			target[face] = null;
		}
		if (builder != null) {
			VertexBuffer buffer = new VertexBuffer(VertexBuffer.Usage.STATIC);
			buffer.bind();
			buffer.upload(builder.buildOrThrow());
			target[face] = buffer;
		}
		VertexBuffer.unbind();
	}

	/** Builds one orbital mesh face per call. */
	public static void prepareOrbit() {
		// Nothing is built until tiles exist, or while the orbital set already matches revision.
		if (TILES.isEmpty())
			return;
		if (orbitRevision == revision)
			return;
		if (orbitFace == 0)
			orbitBuildRevision = revision;
		// A camera this far away with range 0 means no cell is skipped, so the whole face is
		// emitted.
		rebuild(new Vec3(1_000_000_000, 1_000_000_000, 1_000_000_000),
				0, orbitFace++, ORBIT_BUFFERS);
		if (orbitFace == 6) {
			orbitFace = 0;
			orbitRevision = orbitBuildRevision;
		}
	}

	public static boolean orbitalAvailable(int planet) {
		if (planet != ClientSpaceState.activePlanet() || TILES.isEmpty()) return false;
		// drawOrbital binds every entry without a null check, so callers must check this first.
		for (VertexBuffer buffer : ORBIT_BUFFERS) if (buffer == null) return false;
		return true;
	}

	/** Draws the orbital meshes at the given scene position, scale and orientation. */
	public static void drawOrbital(RenderLevelStageEvent event, Vec3 center, double factor,
			Quaterniond orientation, Vec3 sun, double amount, float alpha) {
		Matrix4f modelView = new Matrix4f(event.getModelViewMatrix())
				.translate((float) center.x, (float) center.y, (float) center.z)
				.rotate(new Quaternionf(orientation)).scale((float) factor);
		RenderSystem.disableCull();
		RenderSystem.setShader(GameRenderer::getPositionColorShader);
		for (int face = 0; face < 6; face++) {
			FaceOrientation basis = FaceOrientation.values()[face];
			Vec3 world = UniverseTravel.rotate(orientation, new Vec3(
					basis.x(0, 1, 0), basis.y(0, 1, 0), basis.z(0, 1, 0)));
			float light = stellar() ? 1f : (float) MoonlightPresentation.faceLight(world.dot(sun), amount);
			RenderSystem.setShaderColor(light, light, light, alpha);
			ORBIT_BUFFERS[face].bind();
			ORBIT_BUFFERS[face].drawWithShader(modelView, event.getProjectionMatrix(),
					GameRenderer.getPositionColorShader());
		}
		VertexBuffer.unbind();
		RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
		RenderSystem.enableCull();
	}

	private static boolean stellar() {
		// True only when a catalog is loaded and the active body is a star.
		return UniverseRegistry.catalog() != null && UniverseRegistry.entry(
				ClientSpaceState.activePlanet()).spec().kind()
				== UniverseCatalog.Kind.STAR;
	}

	private static int defaultPreviewColor() {
		// Outside the universe the colour is the same constant previewColor starts with.
		if (!ClientUniverse.active()) return 0x526D48;
		UniverseRegistry.Entry entry = UniverseRegistry.entry(ClientSpaceState.activePlanet());
		if (stellar()) return StellarClimate.stellarColor(entry.spec());
		PlanetEnvironment env = PlanetEnvironment.of(entry.spec());
		// Temperature uses the system's first body and the distance from this body to body 0.
		UniverseCatalog.BodySpec primary = ClientUniverse.catalog()
				.system(entry.system()).bodies().getFirst();
		double temperature = StellarClimate.temperature(env, primary,
				ClientUniverse.body(entry.body()).distanceTo(ClientUniverse.body(0)));
		return env.previewColor(env.seed(), temperature);
	}

	private static void vertex(BufferBuilder builder, FaceOrientation basis,
			double u, double height, double v, int color) {
		builder.addVertex((float) basis.x(u, height, v), (float) basis.y(u, height, v),
				(float) basis.z(u, height, v))
				.setColor(color >> 16 & 255, color >> 8 & 255, color & 255, 255);
	}

	private static double neighborRadius(int face, double u, double v, double fallback) {
		// floorDiv maps negative coordinates to the lower tile, so u = -4 gives tile -1.
		int tu = Math.floorDiv((int) u, 16), tv = Math.floorDiv((int) v, 16);
		// Outside the layout the fallback is the caller's own radius, so skirt draws nothing
		// there.
		if (tu < SurfaceTileLayout.MIN || tu > SurfaceTileLayout.MAX
				|| tv < SurfaceTileLayout.MIN || tv > SurfaceTileLayout.MAX) return fallback;
		SurfaceTilePacket neighbor = TILES.get(SurfaceTileLayout.key(face, tu, tv));
		if (neighbor == null)
			return PREVIEW[face] == null ? fallback : PREVIEW[face].height(
					tu - SurfaceTileLayout.MIN, tv - SurfaceTileLayout.MIN);
		int cell = SurfaceTileLayout.sampleAt((int) u, (int) v);
		return neighbor.samples()[cell * 2] - 2;
	}

	private static void skirt(BufferBuilder builder, FaceOrientation basis,
			double u0, double v0, double u1, double v1, double r0, double r1, int color) {
		// The quad runs along the edge from the cell's radius down to the neighbour's radius. For
		// example, r0 100 and r1 97 give a 3-unit wall.
		if (r1 >= r0) return;
		vertex(builder, basis, u0, r0, v0, color);
		vertex(builder, basis, u1, r0, v1, color);
		vertex(builder, basis, u1, r1, v1, color);
		vertex(builder, basis, u0, r1, v0, color);
	}
}
