// Plain stand-in for Minecraft's net.minecraft.world.level.chunk.status.ChunkStatusTasks: only what this project calls.
package net.minecraft.world.level.chunk.status;

import java.util.concurrent.CompletableFuture;
import net.minecraft.server.level.GenerationChunkHolder;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.util.StaticCache2D;
import net.minecraft.world.level.chunk.ChunkAccess;

/** The work of the generation steps that the stand-in's chunk making runs. */
public final class ChunkStatusTasks {
    private ChunkStatusTasks() {}

    /** The features step: the generator decorates the chunk's biomes through a region around it. */
    public static CompletableFuture<ChunkAccess> generateFeatures(WorldGenContext context, ChunkStep step, StaticCache2D<GenerationChunkHolder> cache, ChunkAccess chunk) {
        ServerLevel level = context.level();
        context.generator().applyBiomeDecoration(new WorldGenRegion(level, chunk), chunk, level.structureManager());
        return CompletableFuture.completedFuture(chunk);
    }
}
