/*
 * Makes render sections inside a streamed surface sub-level report that all their neighbours are
 * present, without checking those neighbours. A section outside the client sub-level container's
 * bounds, or in a plot not owned by such a sub-level, falls through to the original
 * hasAllNeighbors.
 */
package com.obrolio.stellarascent.mixin;

import dev.ryanhcode.sable.api.sublevel.ClientSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.ryanhcode.sable.sublevel.plot.LevelPlot;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.chunk.SectionRenderDispatcher;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(SectionRenderDispatcher.RenderSection.class)
public abstract class NativeRenderNeighboursMixin {
    @Inject(method = "hasAllNeighbors", at = @At("HEAD"), cancellable = true)
    private void stellarAscent$nativeNeighbours(CallbackInfoReturnable<Boolean> cir) {
        ClientLevel level = Minecraft.getInstance().level;
        // With no client level there is no container to consult, so the original check runs.
        if (level == null) return;
        BlockPos at = ((SectionRenderDispatcher.RenderSection) (Object) this).getOrigin();
        ClientSubLevelContainer container = SubLevelContainer.getContainer(level);
        if (container == null || !container.inBounds(at)) return;
        LevelPlot plot = container.getPlot(new ChunkPos(at));
        SubLevel body = plot == null ? null : plot.getSubLevel();
        // Each missing plot, sub-level or name returns early and keeps the vanilla result. Only
        // sub-levels whose name starts with the streamed-surface prefix force true.
        if (body == null || body.getName() == null || !body.getName().startsWith("Stellar Ascent streamed surface ")) return;
        cir.setReturnValue(true);
    }
}
