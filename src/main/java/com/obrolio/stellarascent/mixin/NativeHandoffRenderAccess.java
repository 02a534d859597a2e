/*
 * Accessors on sub-level render data for its section dispatcher and its dirty section list; the
 * returned list is the field itself, so changing it changes what gets compiled.
 */
package com.obrolio.stellarascent.mixin;

import dev.ryanhcode.sable.sublevel.render.vanilla.VanillaChunkedSubLevelRenderData;

import it.unimi.dsi.fastutil.objects.ObjectList;

import net.minecraft.client.renderer.chunk.SectionRenderDispatcher;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(value = VanillaChunkedSubLevelRenderData.class, remap = false)
public interface NativeHandoffRenderAccess {

	@Accessor("sectionRenderDispatcher")
	SectionRenderDispatcher stellarAscent$dispatcher();

	@Accessor("dirtyRenderSections")
	ObjectList<SectionRenderDispatcher.RenderSection> stellarAscent$dirty();
}
