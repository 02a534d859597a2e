/*
 * Keeps a GPU mask of which native terrain sections around the plot center are ready, and binds it
 * to the background shader so structure previews give way there. update detects change through
 * revisions, tokens and the coverage proof packet, patching single pixels when it can and
 * otherwise rebuilding the whole texture. covered decides each pixel, and bind calls update before
 * every uniform write. validate recomputes the mask from scratch to check the incremental path,
 * and reset drops all state. The texture stacks one 80x80 slice per section y, addressed as row z
 * + (sy - bottom) * SIZE.
 */
package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.StellarAscent;
import com.obrolio.stellarascent.network.HugeFramePacket;
import com.obrolio.stellarascent.world.huge.SectionPaletteRevision;
import com.obrolio.stellarascent.world.huge.SectionProof;
import com.mojang.blaze3d.platform.NativeImage;

import dev.ryanhcode.sable.sublevel.ClientSubLevel;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;

import java.util.Objects;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.core.SectionPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunk;

import org.joml.Vector3d;

final class StructureNativeCoverage {
	/**
	 * Sections per side of a slice, so a slice spans 80 * 16 = 1280 blocks centred on the plot
	 * center chunk.
	 */
	private static final int SIZE = 80;
	private static Object world, body;
	private static HugeFramePacket proof;
	/**
	 * Long.MIN_VALUE sentinels, so the first update never sees its revisions as unchanged.
	 */
	private static long readiness = Long.MIN_VALUE, completed = Long.MIN_VALUE;
	private static Object readyToken, completeToken;
	private static int minX, minZ, bottom, count;
	private static DynamicTexture texture;
	/**
	 * Sections ever listed in the mesh set; kept across token rebuilds and cleared only when the
	 * level or terrain body changes.
	 */
	private static final LongSet owned = new LongOpenHashSet();
	private static void update() {
		ClientLevel level = Minecraft.getInstance().level;
		ClientSubLevel terrain = ClientHugeWorld.body();
		// Without a terrain body or its section data, all tracking is forgotten so the next valid
		// call rebuilds.
		if (terrain == null || !(terrain.getRenderData() instanceof NativeReadySections data)) { count = 0; completeToken = readyToken = null; completed = readiness = Long.MIN_VALUE; return; }
		LongSet ready = data.stellarAscent$completedSections();
		LongSet meshes = data.stellarAscent$readySections();
		long next = data.stellarAscent$coverageRevision();
		long complete = data.stellarAscent$completedRevision();
		Object nextToken = data.stellarAscent$coverageToken();
		Object nextCompleteToken = data.stellarAscent$completedToken();
		HugeFramePacket pendingProof = ClientHugeWorld.coverageProof();
		boolean proofChanged = !Objects.equals(proof, pendingProof);
		// Same level, body, revisions, tokens and proof, so the texture is left as is.
		if (world == level && body == terrain && readiness == next && completed == complete
			&& readyToken == nextToken && completeToken == nextCompleteToken && !proofChanged) return;
		HugeFramePacket previousProof = proof;
		// Revision or proof changes alone can be patched, while a new level, body or token forces
		// a full rebuild.
		boolean rebuild = world != level || body != terrain || readyToken != nextToken || completeToken != nextCompleteToken;
		LongSet changes = rebuild ? null : data.stellarAscent$coverageChanges(readiness);
		LongSet completeChanges = rebuild ? null : data.stellarAscent$completedChanges(completed);
		if (world != level || body != terrain) owned.clear();
		world = level; body = terrain; readiness = next; completed = complete;
		readyToken = nextToken; completeToken = nextCompleteToken; proof = pendingProof;
		Long2ObjectOpenHashMap<LevelChunk> chunks = new Long2ObjectOpenHashMap<>();
		// Patching needs both change sets and an existing mask (count > 0).
		if (!rebuild && changes != null && completeChanges != null && count > 0) {
			LongOpenHashSet changed = new LongOpenHashSet();
			LongOpenHashSet affected = new LongOpenHashSet(changes);
			affected.addAll(completeChanges);
			// A key joins owned once it appears in meshes, and only owned keys are redrawn.
			for (long key : affected) {
				if (meshes.contains(key)) owned.add(key);
				if (owned.contains(key)) changed.add(key);
			}
			// Sections named in either the old or the new proof may have changed coverage, so both
			// are rechecked.
			if (proofChanged) {
				for (HugeFramePacket receipt : new HugeFramePacket[]{previousProof, pendingProof}) if (receipt != null)
					for (SectionProof section : receipt.sections()) {
						long key = SectionPos.asLong(section.x(), section.y(), section.z());
						if (owned.contains(key)) changed.add(key);
					}
			}
			boolean dirty = false;
			for (long key : changed) {
				int sy = SectionPos.y(key);
				// A section outside the current y range can't be drawn without resizing, so this
				// falls back to a rebuild.
				if (sy < bottom || sy >= bottom + count) { rebuild = true; break; }
				int x = SectionPos.x(key) - (minX >> 4), z = SectionPos.z(key) - (minZ >> 4);
				// Columns outside the 80x80 window are skipped.
				if (x < 0 || z < 0 || x >= SIZE || z >= SIZE) continue;
				int color = covered(terrain, ready, key, chunks) ? 0xffffffff : 0;
				NativeImage pixels = texture.getPixels();
				int y = z + (sy - bottom) * SIZE;
				// Only real differences are written and flagged, so an unchanged set skips the
				// upload.
				if (pixels.getPixelRGBA(x, y) != color) { pixels.setPixelRGBA(x, y, color); dirty = true; }
			}
			if (!rebuild) { if (dirty) texture.upload(); return; }
		}
		owned.addAll(meshes);
		int low = Integer.MAX_VALUE, high = Integer.MIN_VALUE;
		// The y range counts only owned sections that are also in ready.
		for (long key : owned) if (ready.contains(key)) {
			low = Math.min(low, SectionPos.y(key)); high = Math.max(high, SectionPos.y(key));
		}
		int rows = high >= low ? high - low + 1 : 0;
		// Zero rows or more than 512 leave count 0, which bind turns into an all-zero
		// NativeSectionInfo; the texture is not touched.
		if (rows < 1 || rows > 512) { count = 0; return; }
		// Reallocated only when the row count changes; otherwise it is cleared in place below.
		if (texture == null || rows != count) {
			if (texture != null) texture.close();
			texture = new DynamicTexture(SIZE, SIZE * rows, false);
			texture.setFilter(false, false);
		}
		bottom = low; count = rows;
		ChunkPos center = terrain.getPlot().getCenterChunk();
		// The window starts 40 chunks (640 blocks) before the center chunk on each axis; for
		// example, a center min x of 0 gives minX -640.
		minX = center.getMinBlockX() - SIZE / 2 * 16; minZ = center.getMinBlockZ() - SIZE / 2 * 16;
		NativeImage pixels = texture.getPixels();
		pixels.fillRect(0, 0, SIZE, SIZE * count, 0);
		for (long key : owned) {
			if (!ready.contains(key)) continue;
			int sx = SectionPos.x(key), sy = SectionPos.y(key), sz = SectionPos.z(key);
			int x = sx - (minX >> 4), z = sz - (minZ >> 4);
			if (x < 0 || z < 0 || x >= SIZE || z >= SIZE || !covered(terrain, ready, key, chunks)) continue;
			pixels.setPixelRGBA(x, z + (sy - bottom) * SIZE, 0xffffffff);
		}
		texture.upload();
	}
	/**
	 * True only for a section in ready that awaitingSection does not report, whose chunk exists
	 * and spans sy, and whose palette revision is nonzero.
	 */
	private static boolean covered(ClientSubLevel terrain, LongSet ready, long key, Long2ObjectMap<LevelChunk> chunks) {
		int sx = SectionPos.x(key), sy = SectionPos.y(key), sz = SectionPos.z(key);
		if (!ready.contains(key) || ClientHugeWorld.awaitingSection(terrain.getUniqueId(), sx, sy, sz)) return false;
		long column = ChunkPos.asLong(sx, sz);
		// Each column is fetched once per pass, and a null result is cached too.
		if (!chunks.containsKey(column)) chunks.put(column, terrain.getPlot().getChunk(terrain.getPlot().toLocal(new ChunkPos(sx, sz))));
		LevelChunk chunk = chunks.get(column);
		return chunk != null && sy >= chunk.getMinSection() && sy < chunk.getMaxSection()
			&& ((SectionPaletteRevision)chunk.getSection(chunk.getSectionIndex(sy * 16))).stellarAscent$paletteRevision() != 0;
	}
	static void bind(ShaderInstance shader, Vector3d origin) {
		update();
		// 1 / (SIZE * 16) = 1/1280 scales a block offset into a 0..1 texture coordinate.
		shader.safeGetUniform("CoverageInfo").set((float)(origin.x - minX), (float)(origin.z - minZ), 1f / (SIZE * 16), 0);
		shader.safeGetUniform("FaceU").set(1f, 0f, 0f); shader.safeGetUniform("FaceV").set(0f, 0f, 1f);
		// With no rows, only the earlier CoverageInfo stays set and NativeSectionInfo is zeroed.
		if (count == 0) { shader.safeGetUniform("NativeSectionInfo").set(0f, 0f, 0f, 0f); return; }
		ClientSubLevel terrain = ClientHugeWorld.body();
		ChunkPos center = terrain.getPlot().getCenterChunk();
		// Adds the center chunk's min block; since minX is that minus 640, the offset works out to
		// origin.x + 640, and likewise for z.
		shader.safeGetUniform("CoverageInfo").set((float)(origin.x + center.getMinBlockX() - minX),
			(float)(origin.z + center.getMinBlockZ() - minZ), 1f / (SIZE * 16), 0);
		// y origin, lowest section row, row count, then 2, the same layout the handoff check sets
		// by hand.
		shader.safeGetUniform("NativeSectionInfo").set((float)origin.y, bottom, count, 2);
		shader.setSampler("NativeSections", texture.getId());
	}
	static void validate() {
		// Runs only when the stellarascent.hugeClientValidation system property is true.
		if (!Boolean.getBoolean("stellarascent.hugeClientValidation")) throw new IllegalStateException("Fixture only");
		update();
		ClientSubLevel terrain = ClientHugeWorld.body();
		if (count == 0 || terrain == null) throw new IllegalStateException("No live structure ownership to validate");
		LongSet ready = ((NativeReadySections)terrain.getRenderData()).stellarAscent$completedSections();
		Long2ObjectOpenHashMap<LevelChunk> chunks = new Long2ObjectOpenHashMap<>();
		LongOpenHashSet expected = new LongOpenHashSet();
		// The reference set is rebuilt with a fresh chunk cache, so nothing cached by update is
		// reused.
		for (long key : owned) if (covered(terrain, ready, key, chunks)) expected.add(key);
		int checked = 0;
		NativeImage pixels = texture.getPixels();
		// Every pixel of every slice is compared, count * 6400 in all, so 12800 for two rows.
		for (int sy = 0; sy < count; sy++) for (int z = 0; z < SIZE; z++) for (int x = 0; x < SIZE; x++, checked++) {
			long key = SectionPos.asLong((minX >> 4) + x, bottom + sy, (minZ >> 4) + z);
			if ((pixels.getPixelRGBA(x, z + sy * SIZE) != 0) != expected.contains(key))
				throw new IllegalStateException("Incremental structure ownership differs from full reference at " + key);
		}
		StellarAscent.LOGGER
			.info("STRUCTURE COVERAGE PARITY PASSED: {} live pixels match a complete palette/resident-mesh reference", checked);
	}
	/**
	 * Releases the texture and restores the initial state so the next update rebuilds from
	 * scratch.
	 */
	static void reset() {
		if (texture != null) texture.close();
		texture = null; proof = null; world = body = completeToken = readyToken = null; owned.clear();count = 0; completed=readiness=Long.MIN_VALUE;
	}
	private StructureNativeCoverage() { }
}
