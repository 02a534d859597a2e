/*
 * Routes section uploads in SectionRenderDispatcher through publication fences so that a mesh or
 * index buffer from a compile or sort task reaches the GPU buffer only if the fence accepts it.
 * The two capture wrappers replace the scheduled runnable with one passed through the SCOPE or
 * INDEX context and swap in an executor from the validation or upload context. Inside the upload
 * lambdas, SCOPE.current() or INDEX.current() then picks between a plain upload and a fenced one.
 * Data the fence rejects, and data left behind when a scoped task takes the completed-future path,
 * is closed here rather than uploaded.
 */
package com.obrolio.stellarascent.mixin;

import com.obrolio.stellarascent.client.CompilePublicationFence;
import com.obrolio.stellarascent.client.CompileTaskCancellation;
import com.obrolio.stellarascent.client.NativeActualRebuildValidation;
import com.obrolio.stellarascent.client.NativeCompileFenceTask;
import com.obrolio.stellarascent.client.NativeCompileOwnership;
import com.obrolio.stellarascent.client.NativeCompileSectionFence;
import com.obrolio.stellarascent.client.NativeCompileUploadContext;
import com.obrolio.stellarascent.client.NativeSortFenceTask;
import com.obrolio.stellarascent.client.NativeTransparency;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.VertexBuffer;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

import net.minecraft.client.renderer.chunk.SectionRenderDispatcher;
import net.minecraft.client.renderer.chunk.SectionRenderDispatcher.RenderSection;
import net.minecraft.core.SectionPos;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(SectionRenderDispatcher.class)
public abstract class NativeCompileUploadMixin {

	/**
	 * Runs at the runAsync call in uploadSectionLayer; both the runnable and the executor are
	 * replaced, so the layer upload runs under the SCOPE context on the validating executor.
	 */
	@WrapOperation(
			method = "uploadSectionLayer",
			at = @At(
					value = "INVOKE",
					target = "Ljava/util/concurrent/CompletableFuture;runAsync(Ljava/lang/Runnable;Ljava/util/concurrent/Executor;)Ljava/util/concurrent/CompletableFuture;"
			)
	)
	private CompletableFuture<Void> stellarAscent$captureUpload(
			final Runnable upload,
			final Executor executor,
			final Operation<CompletableFuture<Void>> original,
			@Local(argsOnly = true) final MeshData mesh,
			@Local(argsOnly = true) final VertexBuffer buffer
	) {
		return original.call(
				NativeCompileUploadContext.SCOPE.capture(upload),
				NativeActualRebuildValidation.executor(executor, mesh, buffer)
		);
	}

	/**
	 * With require = 1 and allow = 1, the mixin fails to apply unless exactly one runAsync call
	 * matches, so a changed target method stops at load time instead of going unwrapped.
	 */
	@WrapOperation(
			method = "uploadSectionIndexBuffer",
			at = @At(
					value = "INVOKE",
					target = "Ljava/util/concurrent/CompletableFuture;runAsync(Ljava/lang/Runnable;Ljava/util/concurrent/Executor;)Ljava/util/concurrent/CompletableFuture;"
			),
			require = 1,
			allow = 1
	)
	private CompletableFuture<Void> stellarAscent$captureIndex(
			final Runnable upload,
			final Executor executor,
			final Operation<CompletableFuture<Void>> original,
			@Local(argsOnly = true) final ByteBufferBuilder.Result indices,
			@Local(argsOnly = true) final VertexBuffer buffer
	) {
		return original.call(
				NativeCompileUploadContext.INDEX.capture(upload),
				NativeCompileUploadContext.executor(executor, indices, buffer)
		);
	}

	/**
	 * Handles the path where uploadSectionIndexBuffer returns a completed future instead of
	 * scheduling an upload.
	 */
	@WrapOperation(
			method = "uploadSectionIndexBuffer",
			at = @At(value = "INVOKE", target = "Ljava/util/concurrent/CompletableFuture;completedFuture(Ljava/lang/Object;)Ljava/util/concurrent/CompletableFuture;"),
			require = 1,
			allow = 1
	)
	private CompletableFuture<Void> stellarAscent$closedIndex(
			final Object result,
			final Operation<CompletableFuture<Void>> original,
			@Local(argsOnly = true) final ByteBufferBuilder.Result indices
	) {
		// The indices are closed only when an INDEX task is current; with no task, ownership of
		// the buffer stays with the unmodified vanilla path.
		if (NativeCompileUploadContext.INDEX.current() != null) {
			indices.close();
		}
		return original.call(result);
	}

	@WrapOperation(
			method = "uploadSectionLayer",
			at = @At(value = "INVOKE", target = "Ljava/util/concurrent/CompletableFuture;completedFuture(Ljava/lang/Object;)Ljava/util/concurrent/CompletableFuture;"),
			require = 1,
			allow = 1
	)
	private CompletableFuture<Void> stellarAscent$closedLayer(
			final Object result,
			final Operation<CompletableFuture<Void>> original,
			@Local(argsOnly = true) final MeshData mesh
	) {
		// Same rule as the index case: the mesh is closed only under a SCOPE task, otherwise
		// vanilla keeps ownership.
		if (NativeCompileUploadContext.SCOPE.current() != null) {
			mesh.close();
		}
		return original.call(result);
	}

	/**
	 * Runs inside the layer upload lambda, where the SCOPE context set up by the capture wrapper
	 * is visible.
	 */
	@WrapOperation(
			method = "lambda$uploadSectionLayer$5",
			at = @At(
					value = "INVOKE",
					target = "Lcom/mojang/blaze3d/vertex/VertexBuffer;upload(Lcom/mojang/blaze3d/vertex/MeshData;)V"
			)
	)
	private static void stellarAscent$uploadCurrent(
			final VertexBuffer buffer,
			final MeshData mesh,
			final Operation<Void> original
	) {
		final CompileTaskCancellation task = NativeCompileUploadContext.SCOPE.current();
		// A null task means the upload did not come from a captured compile, so it goes straight
		// through.
		if (task == null) {
			original.call(buffer, mesh);
			return;
		}
		final RenderSection section = ((NativeCompileFenceTask) task).stellarAscent$fenceOwner();
		// publish receives the section, the task, a supplier of the section's current compile
		// task, a cancellation check and the real upload, and returns false when the upload was
		// not run.
		if (!CompilePublicationFence.publish(
				section,
				task,
				() -> ((NativeCompileOwnership) section).stellarAscent$currentCompileTask(),
				task::stellarAscent$cancelled,
				() -> original.call(buffer, mesh)
		)) {
			// A rejected mesh was never handed to the buffer, so it must be closed here or its
			// memory is never released.
			mesh.close();
		}
	}

	@WrapOperation(
			method = "lambda$uploadSectionIndexBuffer$6",
			at = @At(
					value = "INVOKE",
					target = "Lcom/mojang/blaze3d/vertex/VertexBuffer;uploadIndexBuffer(Lcom/mojang/blaze3d/vertex/ByteBufferBuilder$Result;)V"
			),
			require = 1,
			allow = 1
	)
	private static void stellarAscent$uploadCurrentIndex(
			final VertexBuffer buffer,
			final ByteBufferBuilder.Result indices,
			final Operation<Void> original
	) {
		final NativeSortFenceTask task = NativeCompileUploadContext.INDEX.current();
		// The fence applies only to tasks that report a native sort fence; any other task uploads
		// as vanilla would.
		if (task == null || !task.stellarAscent$nativeSortFence()) {
			original.call(buffer, indices);
			return;
		}
		final RenderSection section = task.stellarAscent$sortOwner();
		// The fence is given the task's sort stamp, the section's compile epochs, a live view of
		// its compiled state and the section key packed by SectionPos.asLong from its origin.
		final boolean accepted = CompilePublicationFence.index(
				section,
				task,
				task.stellarAscent$sortStamp(),
				((NativeCompileSectionFence) section).stellarAscent$compileEpochs(),
				section::getCompiled,
				() -> SectionPos.asLong(section.getOrigin()),
				task::stellarAscent$cancelled,
				() -> original.call(buffer, indices)
		);
		// On rejection the index data is closed because it was not consumed, and the section's
		// sort is invalidated so a fresh sort is produced.
		if (!accepted) {
			indices.close();
			((NativeTransparency) section).stellarAscent$invalidateSort();
		}
	}
}
