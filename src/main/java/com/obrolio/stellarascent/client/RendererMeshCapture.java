/*
 * Builds a rest-pose mesh by running a mob's renderer once against a fake buffer source. Only
 * vertices sent to render types whose description contains the skin location are kept. The kept
 * vertices are taken four at a time as quads and sorted into head, body and leg pieces by their
 * centroid height. A thread-local flag rejects re-entry on the same thread while a capture is
 * running.
 */
package com.obrolio.stellarascent.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Mob;

import org.joml.Matrix4f;

/** Captures textured quads emitted by a custom donor entity renderer. */
final class RendererMeshCapture {
    /**
     * Upper bound on kept vertices. Exceeding it throws inside render(), which is then rewrapped
     * below as a failed capture.
     */
    private static final int MAX_VERTICES = 131_072;
    private static final ThreadLocal<Boolean> ACTIVE = ThreadLocal.withInitial(() -> false);

    @SuppressWarnings({"unchecked", "rawtypes"})
    static DonorModelGeometry.Mesh entity(Mob specimen, EntityRenderer renderer, ResourceLocation skin) {
        if (ACTIVE.get()) throw new IllegalArgumentException("Recursive custom donor renderer");
        ArrayList<float[]> captured = new ArrayList<>();
        Capture consumer = new Capture(captured);
        // Render types are matched by string containment; all other types go to DISCARD, which
        // drops every vertex.
        MultiBufferSource buffers = type -> type.toString().contains(skin.toString()) ? consumer : Capture.DISCARD;
        ACTIVE.set(true);
        try {
            renderer.render(specimen, 0F, 0F, new PoseStack(), buffers, 0xF000F0);
        } catch (RuntimeException failed) {
            throw new IllegalArgumentException("Custom donor renderer cannot provide a rest mesh", failed);
        } finally {
            // remove() rather than set(false), so the flag does not stay on a reused thread.
            ACTIVE.remove();
        }
        // Vertices are read as quads, so the count must be a non-zero multiple of four.
        if (captured.isEmpty() || captured.size() % 4 != 0) {
            throw new IllegalArgumentException("Custom donor has no complete textured quads");
        }
        // Bounding box: minimum x, y and z, then maximum x, y and z, in captured units.
        float[] box = {Float.POSITIVE_INFINITY, Float.POSITIVE_INFINITY, Float.POSITIVE_INFINITY,
                Float.NEGATIVE_INFINITY, Float.NEGATIVE_INFINITY, Float.NEGATIVE_INFINITY};
        for (float[] v : captured) {
            for (int i = 0; i < 3; i++) {
                box[i] = Math.min(box[i], v[i]);
                box[i + 3] = Math.max(box[i + 3], v[i]);
            }
        }
        LinkedHashMap<String, List<float[]>> groups = new LinkedHashMap<>();
        for (int i = 0; i + 3 < captured.size(); i += 4) {
            float x = 0, y = 0, z = 0;
            for (int j = 0; j < 4; j++) {
                float[] v = captured.get(i + j);
                x += v[0] / 4F; y += v[1] / 4F; z += v[2] / 4F;
            }
            // Because captured y is flipped (24 - y*16), a larger value is lower on the model.
            // Example: box y 0..32 and centroid 25 gives 0.78, so the quad is a leg, left or right
            // by x against the box midpoint. The 0.01 floor avoids dividing by zero for a flat
            // box.
            float vertical = (y - box[1]) / Math.max(0.01F, box[4] - box[1]);
            String role = vertical > 0.62F ? (x < (box[0] + box[3]) / 2F ? "left_leg" : "right_leg")
                    : vertical < 0.24F ? "head" : "body";
            List<float[]> group = groups.computeIfAbsent(role, k -> new ArrayList<>());
            for (int j = 0; j < 4; j++) group.add(captured.get(i + j));
        }
        // If no quad landed in the body band, all captured vertices form the body piece, repeating
        // those in other pieces.
        if (!groups.containsKey("body")) groups.put("body", captured);
        ArrayList<DonorModelGeometry.Piece> pieces = new ArrayList<>();
        // Pieces follow first-seen role order and use an identity transform, since positions are
        // already in model units.
        groups.forEach((role, vertices) -> pieces.add(new DonorModelGeometry.Piece("/captured/" + role,
                new DonorModelGeometry.MeshCube(vertices), new Matrix4f())));
        return new DonorModelGeometry.Mesh(skin, List.copyOf(pieces), "Custom renderer vertex capture");
    }

    private RendererMeshCapture() {}

    private static final class Capture implements VertexConsumer {
        /**
         * With a null list every call is ignored, and current stays null so UV and normal calls
         * are no-ops too.
         */
        static final Capture DISCARD = new Capture(null);
        private final List<float[]> vertices;
        private float[] current;

        Capture(List<float[]> vertices) { this.vertices = vertices; }

        @Override public VertexConsumer addVertex(float x, float y, float z) {
            if (vertices == null) return this;
            if (vertices.size() >= MAX_VERTICES)
                throw new IllegalArgumentException("Custom donor mesh exceeds its bounded budget");
            // Layout is position 0-2, uv 3-4, normal 5-7. The position is scaled by 16, y is
            // mirrored about 24 and z is negated; the normal defaults to (0,0,1) until setNormal
            // runs.
            current = new float[]{x * 16F, 24F - y * 16F, -z * 16F, 0, 0, 0, 1, 0};
            vertices.add(current);
            return this;
        }
        @Override public VertexConsumer setUv(float u, float v) {
            // UV and normal always apply to the most recently added vertex.
            if (current != null) { current[3] = u; current[4] = v; }
            return this;
        }
        @Override public VertexConsumer setColor(int r, int g, int b, int a) { return this; }
        @Override public VertexConsumer setUv1(int u, int v) { return this; }
        @Override public VertexConsumer setUv2(int u, int v) { return this; }
        @Override public VertexConsumer setNormal(float x, float y, float z) {
            // Normal y and z are negated to match the position flip.
            if (current != null) { current[5] = x; current[6] = -y; current[7] = -z; }
            return this;
        }
    }
}
