/*
 * Exposes private RenderSection members needed to publish a compiled result without running a
 * compile: task cancellation, global block entity update, setting the compiled section and reading
 * the global block entity set.
 */
package com.obrolio.stellarascent.mixin;

import java.util.Collection;
import java.util.Set;

import net.minecraft.client.renderer.chunk.SectionRenderDispatcher;
import net.minecraft.client.renderer.chunk.SectionRenderDispatcher.CompiledSection;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(SectionRenderDispatcher.RenderSection.class)
public interface NativeCompiledPublicationAccess {

	@Invoker("cancelTasks")
	boolean stellarAscent$cancelCompileTasks();

	/**
	 * The air path passes an empty set here, which is how it asks for the section's global block
	 * entities to be cleared.
	 */
	@Invoker("updateGlobalBlockEntities")
	void stellarAscent$clearGlobalBlockEntities(Collection<BlockEntity> clearSet);

	@Invoker("setCompiled")
	void stellarAscent$publishCompiled(CompiledSection compiled);

	@Accessor("globalBlockEntities")
	Set<BlockEntity> stellarAscent$globalBlockEntities();
}
