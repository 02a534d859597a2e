/*
 * Captures a chunk's minimum section when a RenderChunk is built. For chunks that
 * NativeRenderSectionIndices accepts, getBlockState then computes its section index from that
 * captured value instead of asking the live LevelChunk. The captured flag and offset are also
 * exposed through NativeRenderSectionIndex.
 */
package com.obrolio.stellarascent.mixin;

import com.obrolio.stellarascent.client.NativeRenderSectionIndex;
import com.obrolio.stellarascent.client.NativeRenderSectionIndices;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import net.minecraft.client.renderer.chunk.RenderChunk;
import net.minecraft.world.level.chunk.LevelChunk;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(RenderChunk.class)
public abstract class NativeRenderSectionIndexMixin implements NativeRenderSectionIndex {
    /**
     * Stays false until the constructor hook accepts the chunk; while it is false, getBlockState
     * uses the chunk's own getSectionIndex.
     */
    @Unique private boolean stellarAscent$fixedSectionIndex;
    @Unique private int stellarAscent$minimumSection;

    @Inject(method = "<init>", at = @At("RETURN"))
    private void stellarAscent$captureSectionOffset(LevelChunk chunk, CallbackInfo ci) {
        try {
            if (NativeRenderSectionIndices.eligible(this, chunk)) {
                stellarAscent$minimumSection = chunk.getMinSection();
                // The offset is stored before the flag is set. If eligible or getMinSection
                // throws, the flag stays false and lookups keep the original path.
                stellarAscent$fixedSectionIndex = true;
                if (NativeRenderSectionIndices.VALIDATING) {
                    NativeRenderSectionIndices.captured(chunk);
                }
            }
        } catch (RuntimeException ignored) {
            // Failures while capturing the section offset are ignored.
        }
    }

    @WrapOperation(
            method = "getBlockState",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/world/level/chunk/LevelChunk;getSectionIndex(I)I")
    )
    private int stellarAscent$originalSectionIndex(LevelChunk chunk, int y, Operation<Integer> operation) {
        // Reads only the two fields written at construction, so every lookup for this RenderChunk
        // uses the same offset.
        return stellarAscent$fixedSectionIndex
                ? NativeRenderSectionIndices.index(y, stellarAscent$minimumSection)
                : operation.call(chunk, y);
    }

    @Override
    public boolean stellarAscent$fixedSectionIndex() {
        return stellarAscent$fixedSectionIndex;
    }

    @Override
    public int stellarAscent$minimumSection() {
        return stellarAscent$minimumSection;
    }
}
