/*
 * Lets a compile task carry native-fence data: a fence flag, its owning section, the completion
 * count at creation, the captured compile source and its creation epochs. Coalescing reads these
 * to decide whether a task is certified for its section and still matches the section's current
 * source.
 */
package com.obrolio.stellarascent.client;

import net.minecraft.client.renderer.chunk.SectionRenderDispatcher;

public interface NativeCompileFenceTask {
	boolean stellarAscent$nativeFence();

	void stellarAscent$nativeFence(boolean value);

	SectionRenderDispatcher.RenderSection stellarAscent$fenceOwner();

	void stellarAscent$fenceOwner(
		SectionRenderDispatcher.RenderSection value
	);

	long stellarAscent$creationCompletions();

	void stellarAscent$creationCompletions(long value);

	NativeCompileSource.Source stellarAscent$compileSource();

	void stellarAscent$compileSource(NativeCompileSource.Source value);

	CompileEpochBarrier.Build stellarAscent$creationEpochs();

	void stellarAscent$creationEpochs(CompileEpochBarrier.Build value);
}
