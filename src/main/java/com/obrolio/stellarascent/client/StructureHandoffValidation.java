/*
 * Runs a one-time GPU self-check of how the background shader hands structure previews over to
 * native world sections. It then drives the real structure LOD renderer through a simulated
 * approach, and finally asks StructureNativeCoverage to compare its incremental mask with a full
 * recomputation. run draws a green quad into an offscreen 128x128 target four times, toggling a
 * two-pixel section mask and sampling two screen points after each draw. approach swaps static
 * renderer state through reflection and restores it in a finally block. Any mismatch throws
 * IllegalStateException, and passed is set only after all three stages succeed, so a failed run
 * repeats on the next call.
 */
package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.StellarAscent;
import com.obrolio.stellarascent.network.EndStructurePacket;
import com.obrolio.stellarascent.world.huge.CubeSurface;
import com.obrolio.stellarascent.world.huge.HugeSurfaceFrame;
import com.obrolio.stellarascent.world.huge.StructurePreview;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.texture.DynamicTexture;

import org.joml.Matrix4f;
import org.joml.Vector3d;

final class StructureHandoffValidation {
	/**
	 * Set only at the end of a fully successful run; later calls then return immediately.
	 */
	private static boolean passed;
	static void run() {
		if (passed) return;
		Minecraft mc = Minecraft.getInstance();
		ShaderInstance shader = HugeSurfaceRenderer.backgroundShader();
		// Offscreen target with depth, so every readback comes from here and the main framebuffer
		// is left alone.
		TextureTarget target = new TextureTarget(128, 128, true, Minecraft.ON_OSX);
		// One column and two rows: row 0 is the lower section and row 1 the upper, the z + (sy -
		// bottom) * SIZE layout StructureNativeCoverage uses, here with a single column.
		DynamicTexture sections = new DynamicTexture(1, 2, false);
		// Nearest filtering keeps each mask pixel a hard on/off value instead of blending the two
		// sections.
		sections.setFilter(false, false);
		try {
			RenderSystem.disableCull();
			RenderSystem.disableDepthTest();
			RenderSystem.disableBlend();
			RenderSystem.setShaderColor(1, 1, 1, 1);
			shader.safeGetUniform("NearTerrainRadius").set(0f);
			shader.safeGetUniform("TerrainDepth").set(0f);
			shader.safeGetUniform("SurfaceLight").set(1f);
			shader.safeGetUniform("TileBounds").set(-1.0e30f, -1.0e30f, 1.0e30f, 1.0e30f);
			shader.safeGetUniform("CoverageInfo").set(4f, 4f, 0.125f, 0f);
			shader.safeGetUniform("FaceU").set(1f, 0f, 0f);
			shader.safeGetUniform("FaceV").set(0f, 0f, 1f);
			// Same layout bind writes: origin y 0, bottom section 0, two rows, then 2.
			shader.safeGetUniform("NativeSectionInfo").set(0f, 0f, 2f, 2f);
			shader.setSampler("NativeSections", sections.getId());
			Matrix4f projection = new Matrix4f().perspective((float)Math.toRadians(70), 1f, 0.05f, 8192f);
			Matrix4f model = new Matrix4f().translate(0f, -16f, -16f);
			// Pass bit 0 lights the lower section and bit 1 the upper. Pass 0 keeps the fallback
			// everywhere, passes 1 and 2 each replace one section, and pass 3 replaces both.
			for (int pass = 0; pass < 4; pass++) {
				// A white pixel marks the section as natively covered, which must hide the green
				// preview there; zero keeps the preview.
				sections.getPixels().setPixelRGBA(0, 0, (pass & 1) != 0 ? 0xffffffff : 0);
				sections.getPixels().setPixelRGBA(0, 1, (pass & 2) != 0 ? 0xffffffff : 0);
				// Uploaded before each draw so the shader samples this pass's mask, not the
				// previous one.
				sections.upload();
				// Cleared to opaque black, so any green read back can only come from this draw.
				target.setClearColor(0, 0, 0, 1); target.clear(Minecraft.ON_OSX); target.bindWrite(true);
				BufferBuilder builder = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, TerrainLodVertex.FORMAT);
				// The quad spans x -4..4 and y 8..24; the model translation puts it at y -8..8, 16
				// units ahead, which projects to roughly screen rows 18..110 and covers both
				// sample rows.
				for (float[] q : new float[][]{{-4,8},{4,8},{4,24},{-4,24}}) builder.addVertex(q[0],q[1],0).setColor(0,255,0,255).setUv(0,0);
				try (VertexBuffer gpu = new VertexBuffer(VertexBuffer.Usage.STATIC)) {
					gpu.bind(); gpu.upload(builder.buildOrThrow());
					gpu.drawWithShader(model, projection, shader);
				}
				VertexBuffer.unbind();
				try (NativeImage pixels = Screenshot.takeScreenshot(target)) {
					// Green byte of each pixel. Row 42 falls in the upper half of the quad, which
					// is the upper section, and row 86 falls in the lower.
					int top = (pixels.getPixelRGBA(64, 42) >> 8) & 0xff;
					int bottom = (pixels.getPixelRGBA(64, 86) >> 8) & 0xff;
					// A replaced section must read at most 5 and a retained one at least 240; for
					// example, pass 2 requires top <= 5 and bottom >= 240.
					if (((pass & 2) != 0 ? top > 5 : top < 240) || ((pass & 1) != 0 ? bottom > 5 : bottom < 240))
						throw new IllegalStateException("Structure section handoff: pass=" + pass + " top=" + top + " bottom=" + bottom);
				}
			}
			approach(target, shader);
			StructureNativeCoverage.validate();
			StellarAscent.LOGGER.info("STRUCTURE HANDOFF GPU PASSED: unready tower retained over native ground, independent lower/upper section replacement, complete replacement and fallback restoration");
			passed = true;
		} finally {
			// Neutral uniforms go back in, with zero section info and unit coverage scale, so
			// later draws with this shader don't keep the test mask.
			shader.safeGetUniform("NativeSectionInfo").set(0f, 0f, 0f, 0f);
			shader.setSampler("NativeSections", 0);
			shader.safeGetUniform("CoverageInfo").set(0f, 0f, 1f, 0f);
			sections.close();
			target.destroyBuffers();
			// Writing returns to the main framebuffer, since the test target was left bound.
			mc.getMainRenderTarget().bindWrite(true);
			RenderSystem.enableCull();
			RenderSystem.enableDepthTest();
			RenderSystem.depthMask(true);
		}
	}
	/**
	 * Renders the real EndStructureLod path against a fixture preview at three camera distances
	 * and requires some green each time.
	 */
	private static void approach(TextureTarget target, ShaderInstance shader) {
		Minecraft mc = Minecraft.getInstance();
		HugeSurfaceFrame frame = ClientHugeWorld.frame(1f);
		CubeSurface.Face face = frame.patch().face();
		CubeSurface.Point point = frame.patch().surface().fromBody(frame.sceneToBody(new Vector3d(
			mc.player.getX(), mc.player.getY(), mc.player.getZ())));
		// Snaps u to the 128-block grid and moves one cell on; for example, point.u 300 gives
		// floor(2.34) * 128 + 128 = 384. v gets +64 instead, so the structure sits on the seam
		// between the two tiles below.
		int u = (int)Math.floor(point.u() / 128.0) * 128 + 128;
		int v = (int)Math.floor(point.v() / 128.0) * 128 + 64;
		java.lang.reflect.Field meshField = field(EndStructureLod.class, "meshes");
		java.lang.reflect.Field drawingField = field(SurfaceTerrainHorizon.class, "drawing");
		java.lang.reflect.Field faceField = field(SurfaceTerrainHorizon.class, "face");
		java.util.Map meshes = null;
		java.util.Map saved = null;
		Object drawing = null, oldFace = null;
		try {
			meshes = (java.util.Map)meshField.get(null);
			// The snapshot is taken before clearing so the finally block can put the real meshes
			// back.
			saved = new java.util.LinkedHashMap<>(meshes);
			meshes.clear();
			drawing = drawingField.get(null);
			oldFace = faceField.get(null);
			faceField.set(null, face);
			// Two adjacent 128-wide tiles meet at u, so terrainReadyAt must find the foundation
			// across a split.
			drawingField.set(null, java.util.List.of(
				new com.obrolio.stellarascent.world.huge.HorizonPlan.Tile(u - 128, v - 64, 128),
				new com.obrolio.stellarascent.world.huge.HorizonPlan.Tile(u, v - 64, 128)));
			if (!SurfaceTerrainHorizon.terrainReadyAt(face, u, v, 4))
				throw new IllegalStateException("Adjacent terrain children lost structure foundation");
			// A single preview face coloured 0xff00 at height 384, so only the preview can supply
			// the green counted below.
			EndStructurePacket packet = new EndStructurePacket(ClientHugeWorld.active().planet(), face, 0,
				"validation", u, v, List.of(new StructurePreview.Face(u - 4, 384, v - 4, 5, 0xff00, 8)));
			EndStructureLod.receive(packet);
			for (int distance : new int[]{384, 192, 64}) {
				// After the first distance the terrain tiles are dropped, leaving the preview
				// alone.
				if (distance < 384) drawingField.set(null, java.util.List.of());
				if (distance == 192) EndStructureLod.receive(packet); // Replacement preview packet.
				CubeSurface surface = frame.patch().surface();
				// The eye sits halfExtent + 324 above the face, distance blocks along v, and aims
				// at the structure column at the same height.
				Vector3d eye = frame.bodyToScene(face.toBody(u, surface.halfExtent() + 324L, v + distance));
				Vector3d aim = frame.bodyToScene(face.toBody(u, surface.halfExtent() + 324L, v)).sub(eye).normalize();
				Vector3d up = frame.bodyToSceneRotation().transform(face.toBody(0.0, 1.0, 0.0));
				// The view matrix has no translation; eye is handed to render on its own.
				Matrix4f view = new Matrix4f().lookAt(0, 0, 0, (float)aim.x, (float)aim.y, (float)aim.z, (float)up.x, (float)up.y, (float)up.z);
				Matrix4f proj = new Matrix4f().perspective((float)Math.toRadians(70), 1f, 0.05f, 8192f);
				net.neoforged.neoforge.client.event.RenderLevelStageEvent event =
					new net.neoforged.neoforge.client.event.RenderLevelStageEvent(
						net.neoforged.neoforge.client.event.RenderLevelStageEvent.Stage.AFTER_LEVEL,
						mc.levelRenderer, new PoseStack(), view, proj, 0, mc.getTimer(), mc.gameRenderer.getMainCamera(),
						new net.minecraft.client.renderer.culling.Frustum(view, proj));
				target.setClearColor(0, 0, 0, 1); target.clear(Minecraft.ON_OSX); target.bindWrite(true);
				EndStructureLod.render(event, frame, eye, shader);
				int green = 0;
				try (NativeImage pixels = Screenshot.takeScreenshot(target)) {
					// Counts pixels whose green byte exceeds 100; a single one is enough to pass.
					for (int y = 0; y < 128; y++) for (int x = 0; x < 128; x++)
						if (((pixels.getPixelRGBA(x, y) >> 8) & 0xff) > 100) green++;
				}
				if (green == 0) throw new IllegalStateException("Actual structure renderer lost preview at " + distance + " blocks");
			}
			StellarAscent.LOGGER.info("STRUCTURE APPROACH GPU PASSED: actual renderer visible at 384/192/64 blocks, split terrain foundation and replacement preview packet");
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("Structure approach fixture", e);
		} finally {
			// Restores only if the snapshot was taken, so a failure before the first reflective
			// read changes nothing.
			if (meshes != null && saved != null) try {
				// Meshes now in the map came from this test's packets, so their buffers are closed
				// before the snapshot replaces them.
				for (Object mesh : meshes.values()) {
					((com.mojang.blaze3d.vertex.VertexBuffer)field(mesh.getClass(), "buffer").get(mesh)).close();
				}
				meshes.clear(); meshes.putAll(saved);
				drawingField.set(null, drawing); faceField.set(null, oldFace);
			} catch (ReflectiveOperationException e) { throw new IllegalStateException(e); }
		}
	}
	/**
	 * Looks up a field declared on type itself, not inherited, and opens it for reflection; a
	 * missing name becomes IllegalStateException.
	 */
	private static java.lang.reflect.Field field(Class<?> type, String name) {
		try { var f = type.getDeclaredField(name); f.setAccessible(true); return f; }
		catch (ReflectiveOperationException e) { throw new IllegalStateException(e); }
	}
	private StructureHandoffValidation() { }
}
