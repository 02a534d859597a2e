/*
 * Keeps a bounded cache of GPU meshes built from structure packets and draws them on the far view
 * of a Huge planet. receive turns each packet's pieces into one static quad buffer placed relative
 * to its first piece, keyed by planet, cube face, layer, kind and packet position, and evicts the
 * oldest entries past the size limits. render runs per frame, picks the layer from the viewer's
 * height, and draws only meshes on the viewer's planet, face and layer that have earned a
 * foundation from ready far terrain. A level change clears the cache at the next packet, and
 * render draws nothing until that packet arrives.
 */
package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.network.EndStructurePacket;
import com.obrolio.stellarascent.world.huge.CubeSurface;
import com.obrolio.stellarascent.world.huge.HugeSurfaceFrame;
import com.obrolio.stellarascent.world.huge.InteriorLayers;
import com.obrolio.stellarascent.world.huge.StructurePreview;
import com.obrolio.stellarascent.world.huge.VolumeLodMesh;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.ShaderInstance;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3d;

/** Far GPU structure meshes for Huge planets, received as packets and drawn over the far terrain. */
public final class EndStructureLod {

    /**
     * Identity of a mesh; a packet with an equal key replaces the earlier mesh but keeps its place
     * in the eviction order.
     */
    private record Key(int planet, CubeSurface.Face face, int layer, String kind, int x, int z) {}

    /**
     * x and z are the first piece's horizontal position, which every vertex is relative to; center
     * and radius are the bounding sphere in those mesh coordinates, footprint is half the larger
     * horizontal extent, and faces counts the packet's pieces for the budget.
     */
    private static final class Mesh {
        final double x, z;
        final VertexBuffer buffer;
        final int faces;
        final Vector3d center;
        final double radius;
        final double footprint;
        /**
         * Set by render once matching terrain is ready, so the mesh keeps drawing while that
         * readiness flickers nearby.
         */
        boolean foundation;

        Mesh(double x, double z, VertexBuffer buffer, int faces, Vector3d center, double radius, double footprint) {
            this.x = x;
            this.z = z;
            this.buffer = buffer;
            this.faces = faces;
            this.center = center;
            this.radius = radius;
            this.footprint = footprint;
        }
    }

    /**
     * Insertion-ordered, so the first key is the oldest mesh and is evicted first.
     */
    private static final Map<Key, Mesh> meshes = new LinkedHashMap<>();
    /**
     * Level the cached meshes belong to, compared by identity with the client's current level.
     */
    private static Object world;

    public static void receive(EndStructurePacket packet) {
        // Drop every cached mesh when the client level changes.
        if (world != Minecraft.getInstance().level) {
            meshes.values().forEach(mesh -> mesh.buffer.close());
            meshes.clear();
            world = Minecraft.getInstance().level;
        }
        // An empty packet still clears a stale level's meshes but adds none.
        if (packet.pieces().isEmpty()) return;

        StructurePreview.Face origin = packet.pieces().getFirst();
        double ox = origin.x();
        double oz = origin.z();
        // The box starts inverted so the first piece sets both corners.
        Vector3d low = new Vector3d(Double.POSITIVE_INFINITY);
        Vector3d high = new Vector3d(Double.NEGATIVE_INFINITY);
        for (StructurePreview.Face q : packet.pieces()) {
            // Horizontal positions are relative to the first piece.
            low.min(new Vector3d(q.x() - ox, q.y(), q.z() - oz));
            high.max(new Vector3d(q.x() - ox + q.size(), q.y() + q.size(), q.z() - oz + q.size()));
        }
        // Bounding sphere around all pieces.
        Vector3d center = new Vector3d(low).add(high).mul(0.5);
        double radius = low.distance(high) * 0.5;
        BufferBuilder builder = Tesselator.getInstance().begin(
                VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR);
        for (StructurePreview.Face q : packet.pieces()) {
            // Pieces with a side above 5 or a size outside 1..8 add no quads but still count in
            // the bounds and in faces.
            if (q.side() > 5 || q.size() < 1 || q.size() > 8) continue;
            int color = q.color();
            // For color 0x80FF40 on side 2 the red channel becomes 128/255 × 0.5 ≈ 0.25.
            float shade = q.side() == 3 ? 1f : q.side() == 2 ? .50f : .75f; // directional light baked once
            // Each corner offset is scaled by the piece size, so a piece spans size blocks on each
            // axis from its position.
            for (int[] c : VolumeLodMesh.corners(q.side())) {
                builder.addVertex((float) (q.x() - ox + c[0] * q.size()), (float) (q.y() + c[1] * q.size()),
                        (float) (q.z() - oz + c[2] * q.size()))
                        .setColor(((color >> 16) & 255) / 255f * shade, ((color >> 8) & 255) / 255f * shade,
                                (color & 255) / 255f * shade, 1f);
            }
        }
        VertexBuffer gpu = new VertexBuffer(VertexBuffer.Usage.STATIC);
        gpu.bind();
        gpu.upload(builder.buildOrThrow());
        VertexBuffer.unbind();
        Mesh replacement = new Mesh(ox, oz, gpu, packet.pieces().size(), center, radius,
                Math.max(high.x - low.x, high.z - low.z) * 0.5);
        Mesh old = meshes.put(new Key(packet.planet(), packet.face(), packet.layer(), packet.kind(), packet.x(),
                packet.z()), replacement);
        // The replacement inherits the foundation flag so an updated structure does not vanish
        // while readiness is rechecked; the old buffer is closed here because the map held its
        // only reference.
        if (old != null) {
            replacement.foundation = old.foundation;
            old.buffer.close();
        }
        int faces = meshes.values().stream().mapToInt(m -> m.faces).sum();
        // With 128 meshes, a new key makes 129 and the first-inserted one is closed; the new mesh,
        // being last, goes only when it alone exceeds 400,000 pieces.
        while (meshes.size() > 128 || faces > 400_000) {
            Key first = meshes.keySet().iterator().next();
            Mesh removed = meshes.remove(first);
            faces -= removed.faces;
            removed.buffer.close();
        }
    }

    /**
     * Counts cached meshes whose key has the given layer value, as computed in render.
     */
    static int count(int layer) {
        return (int) meshes.keySet().stream().filter(k -> k.layer == layer).count();
    }

    static int count() { return meshes.size(); }

    static void render(RenderLevelStageEvent e, HugeSurfaceFrame f, Vector3d eye, ShaderInstance shader) {
        if (ClientSpaceState.inCore() || world != Minecraft.getInstance().level) return;
        HugeSurfaceRenderer.backgroundShader();
        shader.safeGetUniform("NearTerrainRadius").set(0f);
        Vector3d body = f.sceneToBody(eye);
        CubeSurface.Point at = f.patch().surface().fromBody(body);
        // Layer 2 when the eye height is in the End band, 1 in the Nether band, otherwise 0; it
        // selects keys, heights and margins below.
        int layer = InteriorLayers.end(at.height()) ? 2 : InteriorLayers.nether(at.height()) ? 1 : 0;
        for (var entry : meshes.entrySet()) {
            var k = entry.getKey();
            var m = entry.getValue();
            if (k.planet != ClientHugeWorld.active().planet() || k.face != at.face() || k.layer != layer) {
                // Meshes of another planet, face or layer lose their prepared foundation.
                m.foundation = false;
                continue;
            }
            // Horizontal distance from the viewer's u/v to the sphere center; on layer 1 the z
            // coordinate is negated, so a center at z 300 is compared against v at -300.
            double distance = Math.hypot(m.x + m.center.x - at.u(),
                    (layer == 1 ? -1 : 1) * (m.z + m.center.z) - at.v());
            if (distance > 8192.0) {
                // Too far from the viewer.
                m.foundation = false;
                continue;
            }
            // Mesh base height: the surface half extent plus a per-layer offset.
            double base = f.patch().surface().halfExtent()
                    + (layer == 2 ? InteriorLayers.END_BASE : layer == 1 ? -160 : -64);
            double sign = layer == 1 ? -1.0 : 1.0;
            // Usable surface half-width, shrunk by 272 on layer 1 and 448 on layer 2; meshes whose
            // sphere lies wholly outside skip drawing but keep their foundation flag.
            double edge = f.patch().surface().halfExtent() - (layer == 1 ? 272 : layer == 2 ? 448 : 0);
            if (Math.abs(m.x + m.center.x) > edge + m.radius || Math.abs(m.z + m.center.z) > edge + m.radius) continue;

            // A foundation starts once the matching far terrain is ready; once prepared it stays while the
            // viewer is within 512 m plus the footprint.
            double terrainX = m.x + m.center.x;
            double terrainZ = (layer == 1 ? -1 : 1) * (m.z + m.center.z);
            boolean terrainReady = switch (layer) {
                case 0 -> SurfaceTerrainHorizon.terrainReadyAt(k.face, terrainX, terrainZ, m.footprint);
                case 1 -> InteriorTerrainLod.terrainReadyAt(k.face, true, terrainX, terrainZ, m.footprint);
                default -> EndIslandLod.terrainReadyAt(k.face, terrainX, terrainZ, m.footprint);
            };
            // With footprint 40, a mesh already founded keeps drawing up to 552 from the viewer
            // after readiness is lost; beyond that it waits for ready terrain again.
            m.foundation = terrainReady || m.foundation && distance <= 512.0 + m.footprint;
            if (!m.foundation) continue;
            Vector3d o = f.bodyToScene(k.face.toBody(m.x, base, sign * m.z));
            Vector3d middle = f.bodyToScene(k.face.toBody(m.x + m.center.x, base + sign * m.center.y,
                    sign * (m.z + m.center.z))).sub(eye);
            // Frustum test on the bounding sphere around the mesh center, relative to the eye.
            if (!TerrainVisibility.visible(e, middle, m.radius)) continue;
            // Clip the structure to the edge of this layer's surface.
            shader.safeGetUniform("TileBounds").set((float) (-edge - m.x), (float) (-edge - m.z),
                    (float) (edge - m.x), (float) (edge - m.z));
            Vector3d localOrigin = f.patch().fromBody(k.face.toBody(m.x, base, sign * m.z));
            StructureNativeCoverage.bind(shader, localOrigin);
            // Per-axis basis vectors of the mesh's local frame in scene space.
            Vector3d x = f.bodyToScene(k.face.toBody(m.x + 1, base, sign * m.z)).sub(o);
            Vector3d y = f.bodyToScene(k.face.toBody(m.x, base + sign, sign * m.z)).sub(o);
            Vector3d z = f.bodyToScene(k.face.toBody(m.x, base, sign * (m.z + 1))).sub(o);
            o.sub(eye); // absolute scene offset into Minecraft's near-origin model-view frame
            // Model matrix = model-view × translation to the eye-relative origin × the local
            // basis, so mesh coordinates in blocks map onto the face.
            Matrix4f model = new Matrix4f(e.getModelViewMatrix())
                    .translate((float) o.x, (float) o.y, (float) o.z)
                    .mul(new Matrix4f().set3x3(new Matrix3f(
                            (float) x.x, (float) x.y, (float) x.z, (float) y.x, (float) y.y, (float) y.z,
                            (float) z.x, (float) z.y, (float) z.z)));
            m.buffer.bind();
            m.buffer.drawWithShader(model, e.getProjectionMatrix(), shader);
            // Reset the tile bounds for later passes of the shared shader.
            shader.safeGetUniform("TileBounds").set(-1.0e30f, -1.0e30f, 1.0e30f, 1.0e30f);
        }
        // Reset the native section and coverage uniforms for later passes of the shared shader.
        shader.safeGetUniform("NativeSectionInfo").set(0f, 0f, 0f, 0f);
        shader.setSampler("NativeSections", 0);
        shader.safeGetUniform("CoverageInfo").set(0f, 0f, 1f, 0f);
    }

    private EndStructureLod() {}
}
