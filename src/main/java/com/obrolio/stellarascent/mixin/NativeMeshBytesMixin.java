/*
 * Makes a vertex buffer record, on each upload of a block-format quad mesh, a snapshot of its
 * vertex bytes and a byte copy of its indices. These are exposed through NativeMeshBytes together
 * with the buffer ids and draw mode. The head of upload resets all recorded state and then
 * captures only for a qualifying mesh. The uploadVertexBuffer wrapper reads the identical-vertices
 * flag to skip the GL data call. uploadIndexBuffer checks the incoming indices against the
 * snapshot, and close clears everything.
 */
package com.obrolio.stellarascent.mixin;

import com.obrolio.stellarascent.client.NativeMeshBytes;
import com.obrolio.stellarascent.client.NativeTerrainBatches;
import com.obrolio.stellarascent.client.NativeVertexSnapshots;
import com.obrolio.stellarascent.client.NativeVertexUploadReuse;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.nio.ByteBuffer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(VertexBuffer.class)
public abstract class NativeMeshBytesMixin implements NativeMeshBytes {
    @Shadow private int vertexBufferId;
    @Shadow private int indexBufferId;
    @Shadow private VertexFormat.IndexType indexType;
    @Shadow private VertexFormat format;
    @Shadow private VertexFormat.Mode mode;
    /**
     * Set only in capture, and read by the glBufferData wrapper within the same upload.
     */
    @Unique private boolean stellarAscent$identicalVertices;
    @Unique private Indices stellarAscent$indices;
    @Unique private Snapshot stellarAscent$bytes;

    @Override public Indices stellarAscent$meshIndices() { return stellarAscent$indices; }

    @Override public int stellarAscent$indexBufferId() { return indexBufferId; }

    @Override public int stellarAscent$vertexBufferId() { return vertexBufferId; }

    @Override public VertexFormat.Mode stellarAscent$drawMode() { return mode; }

    @Override public Snapshot stellarAscent$meshBytes() { return stellarAscent$bytes; }

    @Inject(method = "upload", at = @At("HEAD"))
    private void stellarAscent$capture(MeshData mesh, CallbackInfo callback) {
        var previous = stellarAscent$bytes;
        // The reset comes before the early return, so a batch upload or a non-BLOCK or non-QUADS
        // mesh exposes no bytes or indices left over from an earlier upload.
        stellarAscent$identicalVertices = false;
        stellarAscent$bytes = null;
        stellarAscent$indices = null;
        var state = mesh.drawState();
        if (NativeTerrainBatches.uploadingBatch || state.format() != DefaultVertexFormat.BLOCK
                || state.mode() != VertexFormat.Mode.QUADS) return;
        // The previous snapshot is handed to capture so that it can be reused. The next line
        // compares by identity, not by contents.
        stellarAscent$bytes = NativeVertexSnapshots.capture(previous, mesh.vertexBuffer(), state.vertexCount());
        // At the head of upload the format field still holds the old format. The vertices count as
        // identical only when the snapshot is the same object as before, the format has not
        // changed and a vertex buffer id exists (not negative).
        stellarAscent$identicalVertices = previous != null && previous == stellarAscent$bytes
                && format == state.format() && vertexBufferId >= 0;
        if (mesh.indexBuffer() != null) {
            stellarAscent$indices = stellarAscent$copyIndices(mesh.indexBuffer(), state.indexType());
        }
    }

    @WrapOperation(method = "uploadVertexBuffer", at = @At(value = "INVOKE", target = "Lcom/mojang/blaze3d/systems/RenderSystem;glBufferData(ILjava/nio/ByteBuffer;I)V"))
    private void stellarAscent$reuseIdenticalVertices(int target, ByteBuffer data, int usage, Operation<Void> original) {
        // The GL data call is skipped and its byte count recorded, so the buffer keeps the data
        // from the earlier upload.
        if (stellarAscent$identicalVertices && NativeVertexUploadReuse.enabled()) {
            NativeVertexUploadReuse.skipped(data.remaining());
            return;
        }
        original.call(target, data, usage);
    }

    @Unique private static Indices stellarAscent$copyIndices(ByteBuffer source, VertexFormat.IndexType type) {
        // duplicate gives a separate position, so reading position to limit into the array leaves
        // the source buffer's position where the caller expects it.
        var copy = source.duplicate();
        var bytes = new byte[copy.remaining()]; copy.get(bytes);
        return new Indices(bytes, type);
    }

    @Inject(method = "uploadIndexBuffer(Lcom/mojang/blaze3d/vertex/ByteBufferBuilder$Result;)V", at = @At("HEAD"), cancellable = true)
    private void stellarAscent$captureIndices(ByteBufferBuilder.Result result, CallbackInfo callback) {
        // Nothing is checked when this upload took no vertex snapshot.
        if (stellarAscent$bytes == null) return;
        var next = stellarAscent$copyIndices(result.byteBuffer(), indexType);
        // On a mismatch the result is closed here before the original index upload is cancelled,
        // and stellarAscent$indices keeps whatever capture set earlier in this upload.
        if (!next.matches(stellarAscent$bytes)) {
            result.close();
            callback.cancel();
            return;
        }
        stellarAscent$indices = next;
    }

    @Inject(method = "close", at = @At("HEAD"))
    private void stellarAscent$release(CallbackInfo callback) {
        // Clears all three fields so a closed buffer reports no mesh bytes, no indices and no
        // reuse.
        stellarAscent$bytes = null;
        stellarAscent$indices = null;
        stellarAscent$identicalVertices = false;
    }
}
