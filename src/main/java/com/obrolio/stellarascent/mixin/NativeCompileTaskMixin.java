/*
 * Exposes the vanilla compile task's cancel flag through CompileTaskCancellation, which the
 * rebuild publication hooks cast to and pass to the publication fence.
 */
package com.obrolio.stellarascent.mixin;

import com.obrolio.stellarascent.client.CompileTaskCancellation;

import java.util.concurrent.atomic.AtomicBoolean;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

@Mixin(targets = "net.minecraft.client.renderer.chunk.SectionRenderDispatcher$RenderSection$CompileTask")
public abstract class NativeCompileTaskMixin implements CompileTaskCancellation {
    @Shadow @Final protected AtomicBoolean isCancelled;

    /**
     * Reads the AtomicBoolean on each call, so it reflects any cancel made on another thread up to
     * that moment.
     */
    @Override public boolean stellarAscent$cancelled() { return isCancelled.get(); }
}
