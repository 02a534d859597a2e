/*
 * Gives overworld-style noise generation its own small thread pool instead of the shared
 * background executor, which caps how many threads biome and noise filling can use at once.
 */
package com.obrolio.stellarascent.mixin;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(NoiseBasedChunkGenerator.class)
public abstract class GenerationWorkerBudgetMixin {
    /**
     * Pool size is processors / 8 clamped to 1..2: 4 cores give 1 thread, 16 give 2, and 32 are
     * still capped at 2. The threads are daemons, so they never keep the JVM alive, and run at
     * priority 3. The pool is static and shared by every generator.
     */
    @Unique
    private static final ExecutorService stellarAscent$noiseWorkers = Executors.newFixedThreadPool(
        Math.max(1, Math.min(2, Runtime.getRuntime().availableProcessors() / 8)),
        work -> {
            Thread thread = new Thread(work, "Stellar terrain generation");
            thread.setDaemon(true);
            thread.setPriority(Thread.NORM_PRIORITY - 2);
            return thread;
        });

    /**
     * Each call to the background executor inside createBiomes and fillFromNoise gets this pool
     * instead.
     */
    @Redirect(method = {"createBiomes", "fillFromNoise"}, at = @At(value = "INVOKE",
        target = "Lnet/minecraft/Util;backgroundExecutor()Ljava/util/concurrent/ExecutorService;"))
    private ExecutorService stellarAscent$boundedNoiseWorkers() {
        return stellarAscent$noiseWorkers;
    }
}
