/*
 * Resolves which streamed sub-level render data owns a render section, and the palette section and
 * revision its compile should read. Both lookups work only on the client thread. Under the
 * prototype flag, private validation owners and sources are checked before the live world.
 */
package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.world.huge.SectionPaletteRevision;

import dev.ryanhcode.sable.api.sublevel.ClientSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;
import dev.ryanhcode.sable.sublevel.plot.LevelPlot;
import dev.ryanhcode.sable.sublevel.render.vanilla.VanillaChunkedSubLevelRenderData;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.chunk.SectionRenderDispatcher;
import net.minecraft.core.SectionPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.status.ChunkStatus;

public final class NativeCompileSource {
    /**
     * True only when both system properties are set to true; the value is read once at class load.
     */
    public static final boolean PROTOTYPE =
            Boolean.getBoolean("stellarascent.hugeClientValidation")
                    && Boolean.getBoolean("stellarascent.nativeCompileCoalescingPrototype");

    public record Source(VanillaChunkedSubLevelRenderData owner,
                         LevelChunkSection palette, int revision, long address) {
    }

    /**
     * Returns null off the client thread, or when there is no level. It also returns null unless
     * the section's chunk lies in a plot whose sub-level is a live client sub-level named with the
     * streamed-surface prefix. The render data there must be the chunked vanilla type and must
     * hold this exact section instance at this position. Any mismatch gives null rather than
     * another owner.
     */
    public static VanillaChunkedSubLevelRenderData owner(SectionRenderDispatcher.RenderSection section) {
        var minecraft = Minecraft.getInstance();
        if (!minecraft.isSameThread()) {
            return null;
        }
        // Private validation owners take priority, so their fixture sections resolve even though
        // they are not in any plot.
        if (PROTOTYPE) {
            var sortOwner = NativeActualSortValidation.privateOwner(section);
            if (sortOwner != null) {
                return sortOwner;
            }
            var owner = NativeActualRebuildValidation.privateOwner(section);
            if (owner != null) {
                return owner;
            }
        }
        var level = minecraft.level;
        if (level == null) {
            return null;
        }
        var position = section.getOrigin();
        ClientSubLevelContainer container = SubLevelContainer.getContainer(level);
        if (container == null || !container.inBounds(position)) {
            return null;
        }
        LevelPlot plot = container.getPlot(new ChunkPos(position));
        var body = plot == null ? null : plot.getSubLevel();
        if (!(body instanceof ClientSubLevel client && !body.isRemoved()
                && body.getName() != null && body.getName().startsWith("Stellar Ascent streamed surface "))
                || !(client.getRenderData() instanceof VanillaChunkedSubLevelRenderData owner)
                || owner.getRenderSection(SectionPos.of(position)) != section) {
            return null;
        }
        return owner;
    }

    /**
     * Requires a resolved owner first. On the live path it takes the fully loaded chunk without
     * loading it and rejects it unless it is the same object the plot holds for that position. A
     * section index out of range, or a palette revision of 0, also returns null.
     */
    public static Source current(SectionRenderDispatcher.RenderSection section) {
        var owner = owner(section);
        if (owner == null) {
            return null;
        }
        if (PROTOTYPE) {
            var source = NativeActualRebuildValidation.privateSource(section);
            if (source != null) {
                return source;
            }
        }
        var level = Minecraft.getInstance().level;
        var position = section.getOrigin();
        ClientSubLevelContainer container = SubLevelContainer.getContainer(level);
        var plot = container.getPlot(new ChunkPos(position));
        // Shifting by 4 turns the block origin into chunk coordinates; for example, x = 48 becomes
        // chunk 3.
        var chunk = level.getChunkSource().getChunk(
                position.getX() >> 4, position.getZ() >> 4, ChunkStatus.FULL, false);
        if (chunk == null || chunk != plot.getChunk(plot.toLocal(new ChunkPos(position)))) {
            return null;
        }
        int index = chunk.getSectionIndex(position.getY());
        if (index < 0 || index >= chunk.getSectionsCount()) {
            return null;
        }
        var palette = chunk.getSection(index);
        int revision = ((SectionPaletteRevision) palette).stellarAscent$paletteRevision();
        return revision == 0 ? null : new Source(owner, palette, revision,
                SectionPos.asLong(position));
    }
    private NativeCompileSource() {
    }
}
