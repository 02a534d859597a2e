/*
 * Accessor mixin that lets code outside the class build a RenderChunk directly from a LevelChunk
 * and read its list of per-section block-state containers.
 */
package com.obrolio.stellarascent.mixin;

import java.util.List;

import net.minecraft.client.renderer.chunk.RenderChunk;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.PalettedContainer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;
import org.spongepowered.asm.mixin.gen.Invoker;

// Exposes RenderChunk's constructor and its section palettes.
@Mixin(RenderChunk.class)
public interface RenderChunkSnapshotAccess {
    @Invoker("<init>")
    static RenderChunk stellarAscent$create(LevelChunk chunk) {
        // The invoker replaces this body, so the AssertionError is thrown only if that does not
        // happen.
        throw new AssertionError();
    }

    /**
     * Entries may be null; the roof scan skips them.
     */
    @Accessor("sections")
    List<PalettedContainer<BlockState>> stellarAscent$paletteSnapshots();
}
