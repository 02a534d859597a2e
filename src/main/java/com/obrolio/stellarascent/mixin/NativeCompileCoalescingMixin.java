/*
 * Hooks the sub-level render data's compileSections and gives each instance a lazily built
 * NativeCompileCoalescing.Owner bound to it. Inside compileSections, each time a section's
 * listening flag is switched on, NativeCompileCoalescing.afterListening runs after the original
 * setter. Right before the section list is cleared,
 * NativeActualRebuildValidation.beforeSchedulerClear receives this render data.
 */
package com.obrolio.stellarascent.mixin;

import com.obrolio.stellarascent.client.NativeActualRebuildValidation;
import com.obrolio.stellarascent.client.NativeCompileCoalescing;
import com.obrolio.stellarascent.client.NativeCompileCoalescingAccess;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import dev.ryanhcode.sable.mixinterface.sublevel_render.vanilla.RenderSectionExtension;
import dev.ryanhcode.sable.sublevel.render.vanilla.VanillaChunkedSubLevelRenderData;

import it.unimi.dsi.fastutil.objects.ObjectList;

import net.minecraft.client.renderer.chunk.SectionRenderDispatcher;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Holds the compile followup state of a render data instance and drops it
 * whenever the render data is resized or closed.
 */
@Mixin(value = VanillaChunkedSubLevelRenderData.class, remap = false)
public abstract class NativeCompileCoalescingMixin implements NativeCompileCoalescingAccess {
    /**
     * Null until first requested and again after resize or close, so the next request builds a
     * fresh owner.
     */
    @Unique private NativeCompileCoalescing.Owner stellarAscent$followups;

    @Override
    public NativeCompileCoalescing.Owner stellarAscent$compileFollowups() {
        // The owner is built on the first call, without locking, and bound to this render data
        // instance.
        if (stellarAscent$followups == null) {
            stellarAscent$followups = new NativeCompileCoalescing.Owner(
                    (VanillaChunkedSubLevelRenderData) (Object) this);
        }

        return stellarAscent$followups;
    }

    @Inject(method = {"resize", "close"}, at = @At("HEAD"))
    private void stellarAscent$invalidateFollowups(CallbackInfo callback) {
        // If resize or close comes before any owner exists, nothing is closed.
        if (this.stellarAscent$followups != null) {
            this.stellarAscent$followups.close();
            this.stellarAscent$followups = null;
        }
    }

    /**
     * allow, require and expect of 2 make mixin application fail unless compileSections contains
     * exactly two setListening calls.
     */
    @WrapOperation(
            method = "compileSections",
            at = @At(
                    value = "INVOKE",
                    target = "Ldev/ryanhcode/sable/mixinterface/sublevel_render/vanilla/RenderSectionExtension;sable$setListening(Z)V"),
            allow = 2,
            require = 2,
            expect = 2)
    private void stellarAscent$afterListening(
            RenderSectionExtension listener,
            boolean on,
            Operation<Void> original) {
        original.call(listener, on);
        // Only the switch to true triggers the followup, and only after the original setter has
        // run; setListening(false) passes straight through.
        if (on) {
            NativeCompileCoalescing.afterListening(
                    (SectionRenderDispatcher.RenderSection) listener);
        }
    }

    @WrapOperation(
            method = "compileSections",
            at = @At(
                    value = "INVOKE",
                    target = "Lit/unimi/dsi/fastutil/objects/ObjectList;clear()V"),
            allow = 1,
            require = 1)
    private void stellarAscent$privateFinalClear(
            ObjectList<?> sections,
            Operation<Void> original) {
        // Runs before the original clear, so validation sees the render data before the list is
        // emptied; require 1 demands exactly one clear call in compileSections.
        NativeActualRebuildValidation.beforeSchedulerClear(
                (VanillaChunkedSubLevelRenderData) (Object) this);
        original.call(sections);
    }
}
