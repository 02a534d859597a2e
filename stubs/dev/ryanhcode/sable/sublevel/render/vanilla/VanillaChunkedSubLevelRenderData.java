// Plain stand-in for the host mod dev.ryanhcode.sable.sublevel.render.vanilla.VanillaChunkedSubLevelRenderData: only what this project calls.
package dev.ryanhcode.sable.sublevel.render.vanilla;

import dev.ryanhcode.sable.sublevel.ClientSubLevel;
import dev.ryanhcode.sable.sublevel.render.SubLevelRenderData;
import net.minecraft.client.Camera;
import net.minecraft.client.PrioritizeChunkUpdates;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.chunk.RenderRegionCache;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.chunk.SectionRenderDispatcher;
import net.minecraft.core.SectionPos;
import net.minecraft.world.level.ChunkPos;
import dev.ryanhcode.sable.sublevel.plot.PlotChunkHolder;
import org.joml.Matrix4f;
import org.joml.Vector3d;
import com.mojang.blaze3d.vertex.VertexBuffer;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;
import it.unimi.dsi.fastutil.objects.ObjectList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/** The render sections of a client sub-level, by section position; drawing does nothing here. */
public class VanillaChunkedSubLevelRenderData implements SubLevelRenderData {
    private final Map<Long, SectionRenderDispatcher.RenderSection> sections = new HashMap<>();
    private final ObjectList<SectionRenderDispatcher.RenderSection> allRenderSections = new ObjectArrayList<>();
    /** The sections waiting for compileSections. */
    private final ObjectList<SectionRenderDispatcher.RenderSection> dirtyRenderSections = new ObjectArrayList<>();
    private final Set<Long> compiled = new HashSet<>();
    private final ClientSubLevel subLevel;
    private final SectionRenderDispatcher sectionRenderDispatcher;
    /** The first block corner of the sub-level's plot, from which section meshes are placed. */
    private final Vector3d origin;

    public VanillaChunkedSubLevelRenderData(ClientSubLevel subLevel, SectionRenderDispatcher dispatcher) {
        this.subLevel = subLevel; this.sectionRenderDispatcher = dispatcher;
        this.origin = new Vector3d(subLevel.getPlot().getMinChunkX() << 4, subLevel.getLevel().getMinBuildHeight(), subLevel.getPlot().getMinChunkZ() << 4);
    }

    public ObjectList<SectionRenderDispatcher.RenderSection> allRenderSections() { return new ObjectArrayList<>(allRenderSections); }
    public SectionRenderDispatcher.RenderSection getRenderSection(SectionPos pos) { return sections.get(pos.asLong()); }
    /** Marks the section at the section position for compiling again. */
    public void setDirty(int x, int y, int z, boolean mainThread) {
        long key = SectionPos.asLong(x, y, z);
        compiled.remove(key);
        SectionRenderDispatcher.RenderSection section = sections.get(key);
        if (section == null || !section.sable$listening()) return;
        section.setDirty(mainThread);
        if (!dirtyRenderSections.contains(section)) dirtyRenderSections.add(section);
    }
    public boolean isSectionCompiled(int x, int y, int z) { return compiled.contains(SectionPos.asLong(x, y, z)); }
    /** Fits the sections to the plot: one render section for each section of each loaded plot chunk; a new one is dirty. */
    public void resize() {
        Map<Long, SectionRenderDispatcher.RenderSection> kept = new HashMap<>();
        allRenderSections.clear();
        for (PlotChunkHolder holder : subLevel.getPlot().getLoadedChunks()) {
            ChunkPos pos = holder.getPos();
            for (int y = holder.getChunk().getMinSection(); y < holder.getChunk().getMaxSection(); y++) {
                long key = SectionPos.asLong(pos.x, y, pos.z);
                SectionRenderDispatcher.RenderSection section = sections.remove(key);
                if (section == null) {
                    section = new SectionRenderDispatcher.RenderSection(sectionRenderDispatcher, allRenderSections.size(), pos.getMinBlockX(), y << 4, pos.getMinBlockZ());
                    dirtyRenderSections.add(section);
                }
                kept.put(key, section);
                allRenderSections.add(section);
            }
        }
        for (SectionRenderDispatcher.RenderSection gone : sections.values()) { dirtyRenderSections.remove(gone); gone.releaseBuffers(); }
        sections.clear();
        sections.putAll(kept);
        compiled.retainAll(kept.keySet());
    }
    /** Draws the layer's buffer of every section that has blocks of that layer (drawing does nothing here). */
    public void renderChunkedSubLevel(RenderType type, ShaderInstance shader, Matrix4f modelView, double camX, double camY, double camZ) {
        for (SectionRenderDispatcher.RenderSection section : allRenderSections) {
            if (section.getCompiled().isEmpty(type)) continue;
            VertexBuffer buffer = section.getBuffer(type);
            buffer.bind();
            buffer.draw();
        }
    }
    /** Compiles the dirty sections through the dispatcher. */
    public void compileSections(PrioritizeChunkUpdates priority, RenderRegionCache cache, Camera camera) {
        for (SectionRenderDispatcher.RenderSection section : dirtyRenderSections) {
            section.rebuildSectionAsync(sectionRenderDispatcher, cache);
            section.setNotDirty();
            compiled.add(SectionPos.asLong(section.getOrigin().getX() >> 4, section.getOrigin().getY() >> 4, section.getOrigin().getZ() >> 4));
        }
        dirtyRenderSections.clear();
    }
    public void close() { sections.clear(); allRenderSections.clear(); dirtyRenderSections.clear(); compiled.clear(); }
}
