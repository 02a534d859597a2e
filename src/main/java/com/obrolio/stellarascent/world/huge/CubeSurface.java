/*
 * Addresses points on a cube-shaped body by face, in-face u and v, and height above the face plane
 * that sits halfExtent from the centre, converting to and from body-centred Cartesian coordinates
 * through each face's three axis vectors. A body position takes the face of its largest axis, and
 * foldInterest walks face coordinates that overshoot an edge onto the neighbouring face. Integer
 * columns are grouped into 16-block page keys. Patch adds a movable integer origin and an optional
 * flip of height and v on one face, and converts and rebases scene-local vectors between patches
 * of one surface.
 */
package com.obrolio.stellarascent.world.huge;

import org.joml.Matrix3d;
import org.joml.Quaterniond;
import org.joml.Vector3d;
import org.joml.Vector3dc;

/**
 * Exact integer addressing for a cubic-sphere body.
 */
public record CubeSurface(long body, long halfExtent) {

    public static final long MAX_HALF_EXTENT = 1L << 42;
    public static final long MAX_FRAME_ORIGIN = Long.MAX_VALUE - 65536L;

    public CubeSurface {
        if (halfExtent < 16 || halfExtent > MAX_HALF_EXTENT) throw new IllegalArgumentException("Surface radius outside exact address range");
    }

    /**
     * Each face holds unit axes U for u, N as the outward normal and V for v; in all six, V equals
     * U × N, so every face frame has the same handedness.
     */
    public enum Face {
        TOP(1, 0, 0, 0, 1, 0, 0, 0, 1),
        BOTTOM(1, 0, 0, 0, -1, 0, 0, 0, -1),
        EAST(0, 0, 1, 1, 0, 0, 0, 1, 0),
        WEST(0, 0, -1, -1, 0, 0, 0, 1, 0),
        SOUTH(-1, 0, 0, 0, 0, 1, 0, 1, 0),
        NORTH(1, 0, 0, 0, 0, -1, 0, 1, 0);

        private final int ux, uy, uz, nx, ny, nz, vx, vy, vz;

        Face(int ux, int uy, int uz, int nx, int ny, int nz, int vx, int vy, int vz) {
            this.ux = ux;
            this.uy = uy;
            this.uz = uz;
            this.nx = nx;
            this.ny = ny;
            this.nz = nz;
            this.vx = vx;
            this.vy = vy;
            this.vz = vz;
        }

        public Vector3d toBody(double u, double height, double v) {
            return new Vector3d(u * ux + height * nx + v * vx,
                    u * uy + height * ny + v * vy,
                    u * uz + height * nz + v * vz);
        }

        /**
         * Projects onto U, N and V; the axes are orthonormal, so this exactly undoes toBody, e.g.
         * EAST maps (x, y, z) to (z, x, y).
         */
        public Vector3d fromBody(Vector3d p) {
            return new Vector3d(p.x * ux + p.y * uy + p.z * uz,
                    p.x * nx + p.y * ny + p.z * nz,
                    p.x * vx + p.y * vy + p.z * vz);
        }

        public Quaterniond orientation() {
            // JOML's Matrix3d constructor takes columns, so this rotation sends local x, y, z onto
            // U, N, V, matching toBody.
            return new Quaterniond().setFromNormalized(new Matrix3d(ux, uy, uz, nx, ny, nz, vx, vy, vz));
        }

        public static Face dominant(Vector3d p) {
            // Ties favour y, then x over z, and a zero component counts as positive: (3, 3, 1)
            // gives TOP, and so does the zero vector.
            if (Math.abs(p.y) >= Math.abs(p.x) && Math.abs(p.y) >= Math.abs(p.z)) return p.y >= 0 ? TOP : BOTTOM;
            if (Math.abs(p.x) >= Math.abs(p.z)) return p.x >= 0 ? EAST : WEST;
            return p.z >= 0 ? SOUTH : NORTH;
        }
    }

    public record Point(Face face, double u, double v, double height) {
        public Point {
            if (face == null || !Double.isFinite(u) || !Double.isFinite(v) || !Double.isFinite(height))
                throw new IllegalArgumentException("Invalid surface point");
        }
    }

    public Vector3d toBody(Point point) {
        return point.face.toBody(point.u, halfExtent + point.height, point.v);
    }

    public Point fromBody(Vector3d body) {
        if (!body.isFinite()) throw new IllegalArgumentException("Nonfinite body coordinate");
        Face face = Face.dominant(body);
        Vector3d local = face.fromBody(body);
        // u and v are bounded by the normal coordinate, halfExtent + height, not by halfExtent, so
        // a point above the surface can have |u| > halfExtent.
        return new Point(face, local.x, local.z, local.y - halfExtent);
    }

    /** Re-expresses a point on the face that owns its body position. */
    public Point canonical(Point point) {
        return fromBody(toBody(point));
    }

    /** The face owning an interest point; bounded by a fixed number of edge crossings. */
    public Point foldInterest(Point point) {
        // Each pass crosses the edge with the larger overshoot, turning distance past it into
        // distance back from it on the neighbour, height unchanged; with halfExtent 100, TOP u=130
        // v=0 becomes EAST u=0 v=70.
        Face face = point.face;
        double u = point.u, v = point.v;
        for (int i = 0; i < 64; i++) {
            double du = Math.abs(u) - halfExtent, dv = Math.abs(v) - halfExtent;
            if (du <= 0 && dv <= 0) return new Point(face, u, v, point.height);
            final Face next;
            final Vector3d edge;
            if (du >= dv) {
                double sign = Math.signum(u);
                Vector3d direction = face.toBody(sign, 0, 0);
                next = Face.dominant(direction);
                // On the next face this point has normal coordinate halfExtent, so it lies on that
                // face's plane, and the old normal coordinate halfExtent − du becomes a tangent
                // coordinate du inside the shared edge.
                edge = face.toBody(sign * halfExtent, halfExtent - du, v);
            } else {
                double sign = Math.signum(v);
                Vector3d direction = face.toBody(0, 0, sign);
                next = Face.dominant(direction);
                edge = face.toBody(u, halfExtent - dv, sign * halfExtent);
            }
            Vector3d local = next.fromBody(edge);
            face = next;
            u = local.x;
            v = local.z;
        }
        // If 64 crossings do not settle, the last face's coordinates are clamped one block inside
        // each edge; halfExtent ≥ 16 keeps limit positive.
        long limit = Math.max(0, halfExtent - 1);
        return new Point(face, Math.clamp(u, -limit, limit), Math.clamp(v, -limit, limit), point.height);
    }

    public boolean containsColumn(long u, long v) {
        return u >= -halfExtent && u < halfExtent && v >= -halfExtent && v < halfExtent;
    }

    public boolean containsChunk(long u, long v) {
        // floorDiv rounds toward negative infinity, so partial edge chunks count: halfExtent 100
        // gives chunks -7 to 6.
        long min = Math.floorDiv(-halfExtent, 16), max = Math.floorDiv(halfExtent - 1, 16);
        return u >= min && u <= max && v >= min && v <= max;
    }

    public PageKey page(Face face, long columnU, long columnV, long height) {
        if (!containsColumn(columnU, columnV)) throw new IllegalArgumentException("Column outside finite face");
        // Pages group 16-block cubes; floorDiv keeps negative coordinates in the page below, e.g.
        // height -1 is in page -1.
        return new PageKey(body, face, Math.floorDiv(columnU, 16), Math.floorDiv(columnV, 16), Math.floorDiv(height, 16));
    }

    /**
     * A signed planetary-scale coordinate origin on one face.
     */
    public record Patch(CubeSurface surface, Face face, long originU, long originV, long originHeight) {

        public Patch {
            // surface is tested for null before containsColumn is called; an origin outside the
            // face's columns passes only when originHeight exceeds 1024, and each component must
            // stay within ±MAX_FRAME_ORIGIN.
            if (surface == null || face == null || (!surface.containsColumn(originU, originV) && originHeight <= 1024)
                    || originU < -MAX_FRAME_ORIGIN || originU > MAX_FRAME_ORIGIN
                    || originV < -MAX_FRAME_ORIGIN || originV > MAX_FRAME_ORIGIN
                    || originHeight < -MAX_FRAME_ORIGIN || originHeight > MAX_FRAME_ORIGIN) {
                throw new IllegalArgumentException("Invalid surface patch");
            }
        }

        public boolean remote() {
            return inertial(surface, toBody(new Vector3d()));
        }

        public static boolean inertial(CubeSurface surface, Vector3dc bodyVector) {
            // The limit is one million blocks or four half extents, whichever is larger, compared
            // squared to avoid a square root; halfExtent 500000 gives 2000000.
            double limit = Math.max(1_000_000.0, surface.halfExtent() * 4.0);
            return bodyVector.lengthSquared() > limit * limit;
        }

        public boolean inverted() {
            return InteriorLayers.nether(originHeight);
        }

        public boolean end() {
            return InteriorLayers.end(originHeight);
        }

        public Quaterniond orientation() {
            Quaterniond orientation = face.orientation();
            // rotateX applies a half turn in patch-local space first, mapping (x, y, z) to (x, -y,
            // -z), the same flip the conversions apply.
            return inverted() ? orientation.rotateX(Math.PI) : orientation;
        }

        public Vector3d directionFromBody(Vector3d point) {
            Vector3d direction = face.fromBody(point);
            return inverted() ? direction.mul(1, -1, -1) : direction;
        }

        public Vector3d toBody(Vector3d patchPosition) {
            double height = inverted() ? -patchPosition.y : patchPosition.y;
            double v = inverted() ? -patchPosition.z : patchPosition.z;
            return face.toBody(originU + patchPosition.x, (double) surface.halfExtent() + originHeight + height, originV + v);
        }

        public Vector3d fromBody(Vector3d body) {
            Vector3d local = face.fromBody(body);
            local.sub(originU, (double) surface.halfExtent() + originHeight, originV);
            return inverted() ? local.mul(1, -1, -1) : local;
        }

        public Vector3d blockInScene(long blockU, long blockV, long blockHeight) {
            Vector3d local = new Vector3d(Math.subtractExact(blockU, originU),
                    Math.subtractExact(blockHeight, originHeight),
                    Math.subtractExact(blockV, originV));
            // Overflow throws ArithmeticException. Flipping mirrors a block's span: one covering 0
            // to 1 ends at -1 to 0, so its minimum corner shifts by -1 in y and z.
            return inverted() ? local.mul(1, -1, -1).add(0, -1, -1) : local;
        }

        public Vector3d rebase(Vector3d oldPatchPosition, Patch next) {
            if (!surface.equals(next.surface)) throw new IllegalArgumentException("Different celestial body");
            // Across faces or with either patch flipped, the position goes through body
            // coordinates; otherwise the exact origin difference is added, e.g. old originU 100,
            // next 40 adds 60 to x.
            if (face != next.face || inverted() || next.inverted()) return next.fromBody(toBody(oldPatchPosition));
            return new Vector3d(oldPatchPosition).add(Math.subtractExact(originU, next.originU),
                    Math.subtractExact(originHeight, next.originHeight),
                    Math.subtractExact(originV, next.originV));
        }

        public Vector3d rebaseDirection(Vector3d direction, Patch next) {
            return next.orientation().conjugate().transform(orientation().transform(new Vector3d(direction)));
        }
    }
}
