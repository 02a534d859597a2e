/*
 * Accessor exposing the hasBlocks set of a CompiledSection, the render types that hold geometry,
 * under stellarAscent$layers.
 */
package com.obrolio.stellarascent.mixin;

import java.util.Set;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.chunk.SectionRenderDispatcher;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(SectionRenderDispatcher.CompiledSection.class)
public interface NativeCompiledLayersAccess {

	@Accessor("hasBlocks")
	Set<RenderType> stellarAscent$layers();
}
