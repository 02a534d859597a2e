/*
 * Wraps the palette copy made while a RenderChunk is built. For chunks that
 * NativeRenderPaletteSnapshots deems eligible, the copied container goes through
 * RenderPaletteSnapshot.detachUniform and the result replaces the copy. The helper is then told
 * whether a different container came back.
 */
package com.obrolio.stellarascent.mixin;

import com.obrolio.stellarascent.client.NativeRenderPaletteSnapshots;
import com.obrolio.stellarascent.client.RenderPaletteSnapshot;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;

import net.minecraft.client.renderer.chunk.RenderChunk;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.PalettedContainer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(RenderChunk.class)
public abstract class NativeRenderPaletteSnapshotMixin {
    /**
     * Per-RenderChunk eligibility cache: 0 means not yet checked, 1 means eligible, 2 means not
     * eligible. The chunk is judged only once, however many copies the constructor makes.
     */
    @Unique private byte stellarAscent$nativeSnapshot;

    @WrapOperation(
            method = "<init>",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/world/level/chunk/PalettedContainer;copy()Lnet/minecraft/world/level/chunk/PalettedContainer;")
    )
    private PalettedContainer<BlockState> stellarAscent$detachUniform(
            PalettedContainer<BlockState> source,
            Operation<PalettedContainer<BlockState>> operation,
            @Local(argsOnly = true) LevelChunk chunk) {
        PalettedContainer<BlockState> copied = operation.call(source);
        if (stellarAscent$nativeSnapshot == 0) {
            stellarAscent$nativeSnapshot = (byte) (NativeRenderPaletteSnapshots.eligible(chunk) ? 1 : 2);
        }
        if (stellarAscent$nativeSnapshot != 1) return copied;
        PalettedContainer<BlockState> snapshot = RenderPaletteSnapshot.detachUniform(copied);
        // Identity comparison decides the outcome: only a new container from detachUniform counts
        // as detached, while getting the same copy back means it was left as is.
        NativeRenderPaletteSnapshots.copied(chunk, snapshot != copied);
        if (snapshot != copied) NativeRenderPaletteSnapshots.detached(chunk);
        return snapshot;
    }
}
