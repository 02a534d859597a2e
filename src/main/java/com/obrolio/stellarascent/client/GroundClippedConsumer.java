package com.obrolio.stellarascent.client;

import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.List;

import org.joml.Vector3f;

/**
 * Wraps a quad vertex consumer and cuts every quad at a ground plane, passing on only the part
 * above it (where normal · p + offset ≥ 0). Quads are collected four vertices at a time; a cut
 * quad becomes a fan of quads, each made from one triangle with its last corner repeated.
 * finish() drops a trailing incomplete quad.
 */
final class GroundClippedConsumer implements VertexConsumer {
    /** One vertex with every attribute the skin writes. */
    private static final class Vertex {
        /**
         * Attributes are stored as written. Nothing is transformed here.
         */
        float x, y, z, u, v, nx, ny, nz;
        int r, g, b, a, overlayU, overlayV, lightU, lightV;

        Vertex copy() {
            Vertex c = new Vertex();
            c.x = x; c.y = y; c.z = z; c.u = u; c.v = v; c.nx = nx; c.ny = ny; c.nz = nz;
            c.r = r; c.g = g; c.b = b; c.a = a;
            c.overlayU = overlayU; c.overlayV = overlayV; c.lightU = lightU; c.lightV = lightV;
            return c;
        }

        /** The point a fraction t of the way to other; overlay and light stay this vertex's own. */
        Vertex lerp(Vertex other, float t) {
            Vertex c = copy();
            c.x += (other.x - x) * t; c.y += (other.y - y) * t; c.z += (other.z - z) * t;
            c.u += (other.u - u) * t; c.v += (other.v - v) * t;
            c.nx += (other.nx - nx) * t; c.ny += (other.ny - ny) * t; c.nz += (other.nz - nz) * t;
            c.r = Math.round(r + (other.r - r) * t); c.g = Math.round(g + (other.g - g) * t);
            c.b = Math.round(b + (other.b - b) * t); c.a = Math.round(a + (other.a - a) * t);
            return c;
        }
    }

    private final VertexConsumer out;
    private final Vector3f normal;
    private final float offset;
    private final List<Vertex> quad = new ArrayList<>(4);
    private Vertex current;

    GroundClippedConsumer(VertexConsumer out, Vector3f normal, float offset) {
        this.out = out;
        // Copied, so later changes to the caller's vector do not move the plane.
        this.normal = new Vector3f(normal);
        this.offset = offset;
    }

    private float side(Vertex v) {
        return normal.x * v.x + normal.y * v.y + normal.z * v.z + offset;
    }

    @Override
    public VertexConsumer addVertex(float x, float y, float z) {
        // Attributes arrive through the setters after addVertex, so a vertex is complete only when
        // the next one starts.
        complete();
        current = new Vertex();
        current.x = x; current.y = y; current.z = z;
        return this;
    }

    /**
     * The setters need a prior addVertex, because current is null before it.
     */
    @Override public VertexConsumer setColor(int r, int g, int b, int a) { current.r = r; current.g = g; current.b = b; current.a = a; return this; }
    @Override public VertexConsumer setUv(float u, float v) { current.u = u; current.v = v; return this; }
    /**
     * UV1 carries the overlay and UV2 carries the light.
     */
    @Override public VertexConsumer setUv1(int u, int v) { current.overlayU = u; current.overlayV = v; return this; }
    @Override public VertexConsumer setUv2(int u, int v) { current.lightU = u; current.lightV = v; return this; }
    @Override public VertexConsumer setNormal(float x, float y, float z) { current.nx = x; current.ny = y; current.nz = z; return this; }

    /** Moves the vertex being written into the quad, emitting the quad once it has four. */
    private void complete() {
        if (current == null) return;
        quad.add(current);
        current = null;
        if (quad.size() == 4) {
            clip(quad);
            quad.clear();
        }
    }

    /** Flushes the last vertex and forgets any incomplete quad. */
    void finish() {
        // The fourth vertex of a quad reaches clip only through this call or the next addVertex.
        complete();
        quad.clear();
    }

    /** Sutherland–Hodgman against the plane, then the kept polygon is written as a quad fan. */
    private void clip(List<Vertex> polygon) {
        List<Vertex> kept = new ArrayList<>(6);
        for (int i = 0; i < polygon.size(); i++) {
            Vertex a = polygon.get(i), b = polygon.get((i + 1) % polygon.size());
            float sa = side(a), sb = side(b);
            // A vertex exactly on the plane counts as kept.
            if (sa >= 0) kept.add(a);
            // Crossing point: with sa 2 and sb -1, t is 2/3 of the way from a to b.
            if ((sa >= 0) != (sb >= 0)) kept.add(a.lerp(b, sa / (sa - sb)));
        }
        // A quad wholly below, or only touching the plane at an edge, gives nothing.
        if (kept.size() < 3) return;
        // A polygon with four kept corners goes out unchanged as one quad.
        if (kept.size() == 4) {
            for (Vertex v : kept) emit(v);
            return;
        }
        // Three kept corners give one quad and five give three, each a fan triangle with its last
        // corner repeated.
        for (int i = 1; i + 1 < kept.size(); i++) {
            emit(kept.get(0));
            emit(kept.get(i));
            emit(kept.get(i + 1));
            emit(kept.get(i + 1));
        }
    }

    private void emit(Vertex v) {
        out.addVertex(v.x, v.y, v.z).setColor(v.r, v.g, v.b, v.a).setUv(v.u, v.v)
                .setUv1(v.overlayU, v.overlayV).setUv2(v.lightU, v.lightV).setNormal(v.nx, v.ny, v.nz);
    }
}
