/*
 * Intercepts creation of the BlockStatePairKey that Block.shouldRenderFace builds for its
 * face-culling lookup, and chooses how to make it from system properties. The combined native path
 * is used when its prototype flag is set. Otherwise, outside native terrain compilation, the key
 * is built normally. During compilation, keys are cached and reused through NativeFacePairKeys.
 * All flags are read once, when the class loads.
 */
package com.obrolio.stellarascent.mixin;

import com.obrolio.stellarascent.client.NativeFaceKeyCompilerBenchmark;
import com.obrolio.stellarascent.client.NativeFacePairKeys;
import com.obrolio.stellarascent.client.NativeTerrainLighting;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(Block.class)
public abstract class BlockFacePairKeyMixin {
        /**
         * Defaults to on; only -Dstellarascent.disableFacePairKeys=true turns it off.
         */
        private static final boolean STELLAR_ASCENT_KEYS = !Boolean.getBoolean("stellarascent.disableFacePairKeys");
        /**
         * Both properties must be true for the benchmark switch.
         */
        private static final boolean STELLAR_ASCENT_FACE_BENCH =
                        Boolean.getBoolean("stellarascent.hugeClientValidation")
                                        && Boolean.getBoolean("stellarascent.nativeFaceKeyBenchmark");
        private static final boolean STELLAR_ASCENT_COMBINED =
                        Boolean.getBoolean("stellarascent.hugeClientValidation")
                                        && Boolean.getBoolean("stellarascent.nativeFaceKeyCombinedPrototype");

        @WrapOperation(method = "shouldRenderFace", at = @At(value = "NEW", target = "(Lnet/minecraft/world/level/block/state/BlockState;Lnet/minecraft/world/level/block/state/BlockState;Lnet/minecraft/core/Direction;)Lnet/minecraft/world/level/block/Block$BlockStatePairKey;"))
        private static Block.BlockStatePairKey stellarAscent$immutableFaceKey(BlockState state, BlockState neighbor,
                                        Direction direction, Operation<Block.BlockStatePairKey> construct) {
                        if (!STELLAR_ASCENT_KEYS) return construct.call(state, neighbor, direction);
                        // The combined path runs when its flag is set, unless a benchmark is
                        // running and chooses a different variant.
                        if (STELLAR_ASCENT_COMBINED && (!STELLAR_ASCENT_FACE_BENCH
                                        || NativeFaceKeyCompilerBenchmark.combined())) {
                                return NativeTerrainLighting.faceKeyCombined(state, neighbor, direction, construct);
                        }
                        // && binds tighter than ||, so this reads (benchmark and original) or not
                        // compiling; outside compilation the key is always built normally.
                        if (STELLAR_ASCENT_FACE_BENCH && NativeFaceKeyCompilerBenchmark.original()
                                        || !NativeTerrainLighting.compiling()) {
                                return construct.call(state, neighbor, direction);
                        }
                        // On a cache miss the key is built once, stored through remember, and the
                        // stored result is returned.
                        Block.BlockStatePairKey key = NativeFacePairKeys.find(state, neighbor, direction);
                        return key != null ? key : NativeFacePairKeys.remember(state, neighbor, direction,
                                        construct.call(state, neighbor, direction));
        }
}
