package com.obrolio.stellarascent.mixin;

import com.obrolio.stellarascent.client.CompileTaskCancellation;
import com.obrolio.stellarascent.client.NativeCompileOwnership;

import net.minecraft.client.renderer.chunk.SectionRenderDispatcher;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

/**
 * Keeps the compile task last registered for a render section; a cancelled task is no longer the
 * section's current one.
 */
@Mixin(SectionRenderDispatcher.RenderSection.class)
public abstract class NativeCompileOwnershipMixin implements NativeCompileOwnership {
    /**
     * Volatile so a reader on another thread sees the latest registered task without locking.
     */
    @Unique private volatile CompileTaskCancellation stellarAscent$compileTask;

    @Override
    public CompileTaskCancellation stellarAscent$currentCompileTask() {
        CompileTaskCancellation task = this.stellarAscent$compileTask;
        // A cancelled task reads as no task. The field keeps it until a newer registration
        // replaces it.
        return task == null || task.stellarAscent$cancelled() ? null : task;
    }

    @Override
    public void stellarAscent$registerCompileTask(CompileTaskCancellation task) {
        this.stellarAscent$compileTask = task;
    }
}
