/*
 * Follows each render section's compiled mesh over recompiles and reports moves, completions,
 * uploads and visibility changes to NativeMeshRevision. Through NativeSectionReadiness it exposes
 * whether the section holds a usable mesh and a count of completions. Each call to setCompiled or
 * reset increments the count, then compares the new compiled section with the one remembered from
 * the previous call before choosing what to report.
 */
package com.obrolio.stellarascent.mixin;

import com.obrolio.stellarascent.client.CompiledSectionConnectivity;
import com.obrolio.stellarascent.client.NativeMeshRevision;
import com.obrolio.stellarascent.client.NativeSectionReadiness;

import net.minecraft.client.renderer.chunk.SectionRenderDispatcher;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(SectionRenderDispatcher.RenderSection.class)
public abstract class NativeMeshRevisionMixin implements NativeSectionReadiness {
    /**
     * The compiled section seen on the last setCompiled or reset. It is null until the first such
     * call.
     */
    @Unique private volatile SectionRenderDispatcher.CompiledSection stellarAscent$previous;
    @Unique private volatile long stellarAscent$completions;

    @Inject(method = "setOrigin", at = @At("RETURN"))
    private void stellarAscent$recycledPosition(int x, int y, int z, CallbackInfo callback) {
        NativeMeshRevision.moved((SectionRenderDispatcher.RenderSection) (Object) this);
    }

    @Override
    public boolean stellarAscent$currentMesh() {
        var section = (SectionRenderDispatcher.RenderSection) (Object) this;
        var compiled = section.getCompiled();
        // A mesh is current only if it is neither sentinel and has at least one renderable layer
        // or at least one renderable block entity.
        return compiled != SectionRenderDispatcher.CompiledSection.UNCOMPILED
                && compiled != SectionRenderDispatcher.CompiledSection.EMPTY
                && (!compiled.hasNoRenderableLayers() || !compiled.getRenderableBlockEntities().isEmpty());
    }

    @Override
    public long stellarAscent$meshCompletions() {
        return stellarAscent$completions;
    }

    @Inject(method = {"setCompiled", "reset"}, at = @At("RETURN"))
    private void stellarAscent$invalidateCompiledIndex(CallbackInfo ci) {
        stellarAscent$completions++;
        NativeMeshRevision.completed((SectionRenderDispatcher.RenderSection) (Object) this);
        var next = ((SectionRenderDispatcher.RenderSection) (Object) this).getCompiled();
        var previous = this.stellarAscent$previous;
        this.stellarAscent$previous = next;

        // Empty-to-empty case, which includes the first call when nothing is remembered. No upload
        // is reported. A visibility change is reported on a first sighting whose connectivity is
        // not open, or when the visibility differs from the previous empty mesh.
        if ((previous == null || previous.hasNoRenderableLayers() && previous.getRenderableBlockEntities().isEmpty())
                && next.hasNoRenderableLayers() && next.getRenderableBlockEntities().isEmpty()) {
            if (previous == null ? !CompiledSectionConnectivity.open(next)
                    : !NativeMeshRevision.sameVisibility(previous, next))
                NativeMeshRevision.changed((SectionRenderDispatcher.RenderSection) (Object) this);
            return;
        }
        // Here at least one side has content, so an upload is always reported. previous may still
        // be null at this point, and that null is passed to sameVisibility.
        NativeMeshRevision.uploaded(
                (SectionRenderDispatcher.RenderSection) (Object) this);
        if (!NativeMeshRevision.sameVisibility(previous, next)) {
            NativeMeshRevision.changed((SectionRenderDispatcher.RenderSection) (Object) this);
        }
    }
}
