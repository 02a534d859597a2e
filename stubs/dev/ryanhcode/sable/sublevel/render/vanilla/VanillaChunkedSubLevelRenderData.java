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
import org.joml.Matrix4f;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;
import it.unimi.dsi.fastutil.objects.ObjectList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/** The render sections of a client sub-level, by section position; drawing does nothing here. */
public class VanillaChunkedSubLevelRenderData implements SubLevelRenderData {
    private final Map<Long, SectionRenderDispatcher.RenderSection> sections = new HashMap<>();
    private final Set<Long> dirty = new HashSet<>();
    private final Set<Long> compiled = new HashSet<>();
    private final ClientSubLevel subLevel;
    private final SectionRenderDispatcher dispatcher;

    public VanillaChunkedSubLevelRenderData(ClientSubLevel subLevel, SectionRenderDispatcher dispatcher) { this.subLevel = subLevel; this.dispatcher = dispatcher; }

    public ObjectList<SectionRenderDispatcher.RenderSection> allRenderSections() { return new ObjectArrayList<>(sections.values()); }
    public SectionRenderDispatcher.RenderSection getRenderSection(SectionPos pos) { return sections.get(pos.asLong()); }
    public void setDirty(int x, int y, int z, boolean mainThread) { long key = SectionPos.asLong(x, y, z); dirty.add(key); compiled.remove(key); }
    public boolean isSectionCompiled(int x, int y, int z) { return compiled.contains(SectionPos.asLong(x, y, z)); }
    /** Fits the sections to the plot's bounds; none are kept without a section renderer. */
    public void resize() {}
    public void renderChunkedSubLevel(RenderType type, ShaderInstance shader, Matrix4f modelView, double camX, double camY, double camZ) {}
    /** Compiles the dirty sections; there are no sections here, so nothing is compiled. */
    public void compileSections(PrioritizeChunkUpdates priority, RenderRegionCache cache, Camera camera) {}
    public void close() { sections.clear(); dirty.clear(); compiled.clear(); }
}
