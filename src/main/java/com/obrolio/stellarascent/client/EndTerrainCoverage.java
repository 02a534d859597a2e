/*
 * Maintains a 32×32 coverage mask around the viewer on the native Huge End, one texel per 16-block
 * column, marking columns whose loaded chunk has opaque ground in a section the renderer has
 * compiled. update rebuilds the mask at most every 100 ms unless the grid origin or patch moves,
 * apply passes it to the shared shader, and covers answers the same question on the CPU. Mask
 * state is kept per body, with up to three inactive bodies cached by select so switching back
 * reuses their textures. All state is static, and reset closes every texture; update calls it when
 * no native body exists or the patch is not an End patch.
 */
package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.world.huge.CubeSurface;
import com.obrolio.stellarascent.world.huge.HugeSurfaceFrame;
import com.obrolio.stellarascent.world.huge.InteriorLayers;
import com.mojang.blaze3d.platform.NativeImage;

import dev.ryanhcode.sable.sublevel.render.vanilla.VanillaChunkedSubLevelRenderData;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.UUID;

import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.chunk.SectionRenderDispatcher;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.core.SectionPos;
import net.minecraft.world.level.ChunkPos;

/** Bounded compiled-terrain ledger for the native Huge End. */
final class EndTerrainCoverage {
    private static final int SIZE = 32; // 1,024 canonical columns = a 16-chunk (256 m) world radius
    /**
     * Block width of one texel; the grid spans SIZE × STEP = 512 blocks.
     */
    private static final int STEP = 16;
    private static DynamicTexture texture;
    private static UUID body;
    private static CubeSurface.Patch patch;
    /**
     * u/v of the grid's low corner, a multiple of 16 shifted back 256 so the viewer sits near the
     * middle.
     */
    private static long originU;
    private static long originV;
    /**
     * System.nanoTime deadline before which an unmoved grid is not rebuilt.
     */
    private static long nextUpdate;
    /**
     * Ready texels counted by the last rebuild.
     */
    private static int columns;

    private record Cached(DynamicTexture texture, CubeSurface.Patch patch, long u, long v, long next, int columns) {}
    /**
     * Stashed state of inactive bodies, oldest first; select closes entries past three.
     */
    private static final LinkedHashMap<UUID, Cached> views = new LinkedHashMap<>();

    /**
     * Makes id the active body: stores the current body's state if it has a texture, then restores
     * id's saved state or starts empty, with no texture and a zero deadline so the next update
     * rebuilds.
     */
    private static void select(UUID id) {
        if (id.equals(body)) return;
        if (body != null && texture != null)
            views.put(body, new Cached(texture, patch, originU, originV, nextUpdate, columns));
        var old = views.remove(id);
        body = id;
        texture = old == null ? null : old.texture;
        patch = old == null ? null : old.patch;
        originU = old == null ? 0 : old.u;
        originV = old == null ? 0 : old.v;
        nextUpdate = old == null ? 0 : old.next;
        columns = old == null ? 0 : old.columns;
        while (views.size() > 3) { var it = views.values().iterator(); it.next().texture.close(); it.remove(); }
    }

    /**
     * Closes cached and active textures alike, so the next update for an End patch allocates a
     * fresh one.
     */
    static void reset() {
        for (var old : views.values()) old.texture.close();
        views.clear();
        if (texture != null) { texture.close(); texture = null; }
        body = null;
        patch = null;
        nextUpdate = 0;
        columns = 0;
    }

    static void update(HugeSurfaceFrame frame, double u, double v) {
        var nativeBody = ClientHugeWorld.body();
        var current = frame.patch();
        if (nativeBody == null || !current.end()) {
            reset();
            return;
        }
        // For u = 1000.7: floor 1000, floorDiv gives 62, ×16 = 992, minus 256 gives origin 736, so
        // the grid covers u 736..1248.
        long wantedU = Math.floorDiv((long) Math.floor(u), STEP) * STEP - SIZE * STEP / 2;
        long wantedV = Math.floorDiv((long) Math.floor(v), STEP) * STEP - SIZE * STEP / 2;
        long now = System.nanoTime();
        var id = ClientHugeWorld.active().body();
        select(id);
        // Skip the rebuild while nothing moved and the refresh interval has not passed.
        if (now < nextUpdate && id.equals(body) && current.equals(patch)
                && wantedU == originU && wantedV == originV) return;
        nextUpdate = now + 100_000_000L;
        body = id;
        patch = current;
        originU = wantedU;
        originV = wantedV;
        // Nearest filtering keeps each texel a hard-edged column.
        if (texture == null) {
            texture = new DynamicTexture(SIZE, SIZE, false);
            texture.setFilter(false, false);
        }
        var renderData = nativeBody.getRenderData();
        // Collect the compiled sections once per texture refresh instead of querying per column.
        var compiledSections = new HashSet<Long>();
        // For vanilla chunked render data the prebuilt set answers compiled checks; other render
        // data is asked per section.
        boolean boundedVanilla = renderData instanceof VanillaChunkedSubLevelRenderData;
        if (renderData instanceof VanillaChunkedSubLevelRenderData chunks) {
            var sections = chunks.allRenderSections();
            for (var section : sections) {
                if (section.getCompiled() != SectionRenderDispatcher.CompiledSection.UNCOMPILED) {
                    var origin = section.getOrigin();
                    compiledSections.add(SectionPos.asLong(origin.getX() >> 4, origin.getY() >> 4, origin.getZ() >> 4));
                }
            }
        }
        var plot = nativeBody.getPlot();
        var center = plot.getCenterChunk();
        NativeImage pixels = texture.getPixels();
        columns = 0;
        // End base relative to the patch origin height; the scan below covers 256 blocks up from
        // it.
        int base = (int) (InteriorLayers.END_BASE - current.originHeight());
        for (int z = 0; z < SIZE; z++) for (int x = 0; x < SIZE; x++) {
            // Block x inside the plot: the center chunk's minimum block x plus the texel's offset
            // from the patch origin.
            int px = center.getMinBlockX() + (int) (originU + x * STEP - current.originU());
            int pz = center.getMinBlockZ() + (int) (originV + z * STEP - current.originV());
            var world = plot.getChunk(plot.toLocal(new ChunkPos(px >> 4, pz >> 4)));
            boolean ready = world != null;
            // Require solid, compiled ground under a sampled 2×2 footprint of the column.
            for (int dz = 4; dz <= 12 && ready; dz += 8) for (int dx = 4; dx <= 12 && ready; dx += 8) {
                boolean ground = false;
                int bottom = Math.max(base, world.getMinBuildHeight());
                for (int y = Math.min(base + 256 - 1, world.getMaxBuildHeight() - 1); y >= bottom; y--) {
                    var section = world.getSection(world.getSectionIndex(y));
                    // An empty section jumps y to its bottom, and the loop's y-- lands on the top
                    // of the next section down: y 200 becomes 192, then 191.
                    if (section.hasOnlyAir()) { y -= Math.floorMod(y, 16); continue; }
                    var state = section.getBlockState(dx, y & 15, dz);
                    if (!state.isAir() && state.canOcclude()) {
                        // Only the first opaque block from the top counts: if its section is
                        // uncompiled the sample fails even when lower sections are compiled.
                        ground = boundedVanilla
                                ? compiledSections.contains(SectionPos.asLong(px >> 4, y >> 4, pz >> 4))
                                : renderData.isSectionCompiled(px >> 4, y >> 4, pz >> 4);
                        break;
                    }
                }
                ready = ground;
            }
            // Unready texels are stored as 0, the value covers tests against.
            pixels.setPixelRGBA(x, z, ready ? 0xffffffff : 0);
            if (ready) columns++;
        }
        // Sends the edited CPU pixels to the GPU texture.
        texture.upload();
    }

    static void apply(ShaderInstance shader, double u, double v) {
        // Maps the 512-block grid onto texture coordinates 0..1.
        float scale = 1f / (SIZE * STEP);
        // Coverage stays on the planet-fixed chart.
        shader.safeGetUniform("CoverageInfo").set((float) (u - originU), (float) (v - originV),
                scale, texture == null ? 0f : 1f);
        shader.safeGetUniform("FaceU").set(1f, 0f, 0f);
        shader.safeGetUniform("FaceV").set(0f, 0f, 1f);
        // Sampler 0 is bound when no texture exists.
        shader.setSampler("Coverage", texture == null ? 0 : texture.getId());
    }

    static boolean covers(double u, double v) {
        // With u - originU = 40, x = floor(40 / 16) = 2; points outside the grid, or with no
        // texture, report false.
        int x = (int) Math.floor((u - originU) / STEP), z = (int) Math.floor((v - originV) / STEP);
        return texture != null && x >= 0 && z >= 0 && x < SIZE && z < SIZE && texture.getPixels().getPixelRGBA(x, z) != 0;
    }

    static int columns() { return columns; }

    private EndTerrainCoverage() {}
}
