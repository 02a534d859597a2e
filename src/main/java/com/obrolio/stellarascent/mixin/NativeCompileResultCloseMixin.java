/*
 * Before any ByteBufferBuilder.Result is closed, reports it to the fence, sort and rebuild
 * validation helpers, in that order.
 */
package com.obrolio.stellarascent.mixin;

import com.obrolio.stellarascent.client.NativeActualRebuildValidation;
import com.obrolio.stellarascent.client.NativeActualSortValidation;
import com.obrolio.stellarascent.client.NativeCompileFenceValidation;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ByteBufferBuilder.Result.class)
public abstract class NativeCompileResultCloseMixin {
    @Inject(method = "close", at = @At("HEAD"))
    private void stellarAscent$countFixtureClose(CallbackInfo ci) {
        // Runs at HEAD for every result, whether or not any fence is involved, so all three
        // helpers see the result before the vanilla close body runs.
        NativeCompileFenceValidation.closed((ByteBufferBuilder.Result) (Object) this);
        NativeActualSortValidation.closed((ByteBufferBuilder.Result) (Object) this);
        NativeActualRebuildValidation.closed((ByteBufferBuilder.Result) (Object) this);
    }
}
