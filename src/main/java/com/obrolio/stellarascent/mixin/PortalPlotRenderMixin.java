/*
 * Sends section re-render requests that fall on plots to the owning client sub-level instead of
 * the portal view area. Within the container's bounds, the plot's ClientSubLevel render data is
 * marked dirty, and the original is cancelled even when there is no plot or no client sub-level.
 * Outside the bounds, the view area handles the request as usual.
 */
package com.obrolio.stellarascent.mixin;

import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;
import dev.ryanhcode.sable.sublevel.plot.LevelPlot;

import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.ViewArea;
import net.minecraft.client.renderer.chunk.SectionRenderDispatcher;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(targets = "qouteall.imm_ptl.core.render.ImmPtlViewArea", remap = false)
public abstract class PortalPlotRenderMixin extends ViewArea {
	protected PortalPlotRenderMixin(final SectionRenderDispatcher dispatcher, final Level level,
			final int viewDistance, final LevelRenderer renderer) {
		super(dispatcher, level, viewDistance, renderer);
	}

	@Inject(method = "setDirty", at = @At("HEAD"), cancellable = true)
	private void stellarAscent$dirty(int sectionX, int sectionY, int sectionZ, boolean reRenderOnMainThread, CallbackInfo ci) {
		SubLevelContainer container = SubLevelContainer.getContainer(this.level);
		// Section x and z coincide with chunk x and z, so the section coordinates feed the
		// chunk-based bounds and plot lookups directly.
		if (container != null && container.inBounds(sectionX, sectionZ)) {
			LevelPlot plot = container.getPlot(sectionX, sectionZ);
			if (plot != null && plot.getSubLevel() instanceof ClientSubLevel subLevel) {
				subLevel.getRenderData().setDirty(sectionX, sectionY, sectionZ, reRenderOnMainThread);
			}
			ci.cancel();
		}
	}
}
