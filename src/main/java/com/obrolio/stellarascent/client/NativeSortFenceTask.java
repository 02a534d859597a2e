/*
 * The compile-task side of a sort fence: whether the task is one, which section owns it, its epoch
 * stamp and compiled section, and a setter that assigns the owner and stamp together.
 */
package com.obrolio.stellarascent.client;

import net.minecraft.client.renderer.chunk.SectionRenderDispatcher;

public interface NativeSortFenceTask extends CompileTaskCancellation {
	boolean stellarAscent$nativeSortFence();

	SectionRenderDispatcher.RenderSection stellarAscent$sortOwner();

	CompileEpochBarrier.Sort stellarAscent$sortStamp();

	SectionRenderDispatcher.CompiledSection stellarAscent$sortCompiled();

	void stellarAscent$sortFence(SectionRenderDispatcher.RenderSection section, CompileEpochBarrier.Sort sort);
}
