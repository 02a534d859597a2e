package com.obrolio.stellarascent.world;

import com.obrolio.stellarascent.universe.CelestialImpacts;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.phys.Vec3;

/**
 * Chunk-independent rasterization of one spherical impact crater.
 *
 * <p>The walker visits each of the six 384x384 cube faces only over a patch around the
 * crater's center on that face.</p>
 */
public final class CraterShape {

    /**
     * A rectangle of face columns in local u,v; each face covers -192..191.
     */
    private record Patch(FaceOrientation face, int u, int v, int width, int height) {}

    /** One face column and the crater depth at it. */
    public record Column(FaceOrientation face, int u, int v, double depth) {}

    private final List<Patch> patches = new ArrayList<>();
    private final CelestialImpacts.Crater crater;
    private int size;

    public CraterShape(CelestialImpacts.Crater crater) {
        this.crater = crater;
        Vec3 d = crater.direction().normalize();
        for (FaceOrientation face : FaceOrientation.values()) {
            double dot = face.localY(d.x, d.y, d.z);
            // Faces nearly edge-on to the crater are skipped, since dividing by a small dot would
            // spread the projection wildly.
            if (dot <= 0.1D) continue;
            // Projects the crater direction onto the face plane at distance 192 from the center.
            double centerU = 192.0D * face.localX(d.x, d.y, d.z) / dot;
            double centerV = 192.0D * face.localZ(d.x, d.y, d.z) / dot;

            // Reach grows as the face sees the crater more obliquely, padded and capped at 768.
            double reachUnnormalized = crater.radius() / (dot * dot);
            // For example, radius 20 at dot 0.5 gives 80, padded to 104.
            double reach = Math.min(768.0D, reachUnnormalized * 1.30D);
            int u0 = Math.max(-192, (int) Math.floor(centerU - reach));
            int u1 = Math.min(191, (int) Math.ceil(centerU + reach));
            int v0 = Math.max(-192, (int) Math.floor(centerV - reach));
            int v1 = Math.min(191, (int) Math.ceil(centerV + reach));
            // If the clamped range is empty, the crater does not reach this face.
            if (u0 > u1 || v0 > v1) continue;

            Patch patch = new Patch(face, u0, v0, u1 - u0 + 1, v1 - v0 + 1);
            patches.add(patch);
            // Patches are listed in face order, and column() indexes through them in that same
            // order.
            size += patch.width * patch.height;
        }
    }

    public int size() { return size; }

    /** Center u coordinate of the crater on the given face. */
    public static int centerU(CelestialImpacts.Crater crater, FaceOrientation face) {
        Vec3 d = crater.direction().normalize();
        double dot = face.localY(d.x, d.y, d.z);
        // Unlike the constructor, this clamps dot at 0.1 instead of skipping, so it always returns
        // a value.
        return (int) Math.round(192.0D * face.localX(d.x, d.y, d.z) / Math.max(0.1D, dot));
    }

    public static int centerV(CelestialImpacts.Crater crater, FaceOrientation face) {
        Vec3 d = crater.direction().normalize();
        double dot = face.localY(d.x, d.y, d.z);
        return (int) Math.round(192.0D * face.localZ(d.x, d.y, d.z) / Math.max(0.1D, dot));
    }

    public Column column(int index) {
        if (index < 0 || index >= size) throw new IndexOutOfBoundsException(index);
        for (Patch p : patches) {
            int area = p.width * p.height;
            if (index >= area) { index -= area; continue; }
            // The index runs row by row: u advances first, then v.
            int u = p.u + index % p.width;
            int v = p.v + index / p.width;
            FaceOrientation f = p.face;
            Vec3 point = new Vec3(f.x(u + 0.5D, 192.0D, v + 0.5D),
                    f.y(u + 0.5D, 192.0D, v + 0.5D),
                    f.z(u + 0.5D, 192.0D, v + 0.5D)).normalize();
            double chord = point.distanceTo(crater.direction().normalize());
            // A chord scaled by 192 approximates surface distance; at small angles it is close to
            // the arc length.
            double theta = 192.0D * chord;
            // Parabolic bowl: full depth at the center, zero at the rim and beyond.
            double depth = theta >= crater.radius() ? 0.0D
                    : crater.depth() * (1.0D - theta * theta / (crater.radius() * crater.radius()));
            return new Column(f, u, v, depth);
        }
        throw new AssertionError();
    }

    private CraterShape() { throw new AssertionError(); }
}
