/*
 * Hooks the end of LevelChunkSection.read and passes the section to
 * SuccessfulSectionReads.completed, so that helper learns which sections finished reading.
 */
package com.obrolio.stellarascent.mixin;

import com.obrolio.stellarascent.world.huge.SuccessfulSectionReads;

import net.minecraft.world.level.chunk.LevelChunkSection;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(LevelChunkSection.class)
public abstract class NativePacketLightSectionReadMixin {
    /**
     * RETURN only fires when read exits normally, so a read that throws is never reported.
     */
    @Inject(method = "read", at = @At("RETURN"))
    private void stellarAscent$observeOriginalRead(CallbackInfo ci) {
        SuccessfulSectionReads.completed(this);
    }
}
