/*
 * Wraps the whole of BiomeManager.getBiome(BlockPos), and inside it the single getNoiseBiome call
 * that picks the blended winner. While NativeBiomeWinnerMemo is inactive the original method runs
 * unchanged. Otherwise the query receives the manager, its noise source, the zoom seed, the block
 * coordinates and an eligibility flag. It also receives two lambdas: one reruns the original
 * getBiome, the other looks up a noise biome directly. The inner wrapper reports the quart
 * coordinates before the lookup and the result after it, both keyed by this manager and source.
 */
package com.obrolio.stellarascent.mixin;

import com.obrolio.stellarascent.client.NativeBiomeWinnerMemo;
import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeManager;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;

/** Wraps complete BiomeManager block samples and the noise biome lookup of the blend winner. */
@Mixin(BiomeManager.class)
public abstract class NativeBiomeWinnerMixin {
    /**
     * Shadowed so the memo can key and recompute results from the manager's own seed and source.
     */
    @Shadow @Final private long biomeZoomSeed;
    @Shadow @Final private BiomeManager.NoiseBiomeSource noiseBiomeSource;

    /**
     * Runs the wrapped getBiome for one position when the memo needs the original answer.
     */
    @Unique private static final NativeBiomeWinnerMemo.Original<Operation<Holder<Biome>>, BlockPos,
        Holder<Biome>> stellarAscent$originalBiome = (operation, position) -> operation.call(position);
    @Unique private static final NativeBiomeWinnerMemo.Fresh<BiomeManager.NoiseBiomeSource,
        Holder<Biome>> stellarAscent$freshBiome = BiomeManager.NoiseBiomeSource::getNoiseBiome;

    @WrapMethod(method = "getBiome(Lnet/minecraft/core/BlockPos;)Lnet/minecraft/core/Holder;")
    private Holder<Biome> stellarAscent$winner(BlockPos position, Operation<Holder<Biome>> original) {
        // The memo is bypassed entirely while inactive.
        if (!NativeBiomeWinnerMemo.active()) return original.call(position);
        // Only exact BiomeManager instances with a non-null plain or mutable BlockPos are
        // eligible; subclasses of either are not. Ineligible calls pass zeros as coordinates with
        // the flag false.
        boolean eligible = ((Object) this).getClass() == BiomeManager.class && position != null
            && (position.getClass() == BlockPos.class || position.getClass() == BlockPos.MutableBlockPos.class);
        return NativeBiomeWinnerMemo.query(
            this, noiseBiomeSource, biomeZoomSeed, eligible ? position.getX() : 0,
            eligible ? position.getY() : 0, eligible ? position.getZ() : 0, eligible, position,
            original, stellarAscent$originalBiome, stellarAscent$freshBiome
        );
    }

    /**
     * require 1 and allow 1 demand exactly one matching call, otherwise mixin loading fails.
     */
    @WrapOperation(
        method = "getBiome(Lnet/minecraft/core/BlockPos;)Lnet/minecraft/core/Holder;",
        at = @At(
            value = "INVOKE",
            target = "Lnet/minecraft/world/level/biome/BiomeManager$NoiseBiomeSource;getNoiseBiome(III)Lnet/minecraft/core/Holder;"
        ),
        require = 1,
        allow = 1
    )
    private Holder<Biome> stellarAscent$captureWinner(
        BiomeManager.NoiseBiomeSource source, int quartX, int quartY, int quartZ,
        Operation<Holder<Biome>> operation
    ) {
        // The lookup is announced before the original call and its result reported after, in that
        // order.
        NativeBiomeWinnerMemo.sourceLookup(this, source, quartX, quartY, quartZ);
        Holder<Biome> biome = operation.call(source, quartX, quartY, quartZ);
        NativeBiomeWinnerMemo.sourceResult(this, source, biome);
        return biome;
    }
}
