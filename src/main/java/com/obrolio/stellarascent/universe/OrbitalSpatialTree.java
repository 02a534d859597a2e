/*
 * Builds a bounding-box tree over the bodies whose mass is positive and not above a limit, then
 * walks it to report index pairs whose boxes may touch. Bodies are reordered in the order array by
 * median splits along each node's longest side, so every node covers a contiguous range of that
 * array. When earlier states are given, each box spans a body's earlier position and its
 * drift-corrected current position, widened by its radius, so reported pairs cover motion over the
 * interval. pairs drives within and between, which prune disjoint boxes before emit passes the
 * indices to the callback.
 */
package com.obrolio.stellarascent.universe;

/** Broad-phase bounding-volume tree over orbital bodies. It reports candidate
 *  pairs whose (optionally swept) bounds overlap. */
final class OrbitalSpatialTree {
    interface Pair {
        void accept(int a, int b);
    }

    /**
     * Holds a node's box over order[start, end), its largest side, total mass, mass-weighted
     * centre and largest body radius; left and right are null together at leaves.
     */
    static final class Node {
        double minX, minY, minZ, maxX, maxY, maxZ, span, mass, x, y, z,
                radius, ax, ay, az, xx, yy, zz, xy, xz, yz;
        int start, end;
        Node left, right;

        boolean leaf() { return left == null; }

        double span() {
            return span;
        }
    }

    private final OrbitalGravity.State[] states, before;
    private final double[] radii;
    final int[] order;
    final Node root;
    private final int leafSize;
    /**
     * Mean displacement of the included bodies from before to states; zero when before is null.
     */
    private double driftX, driftY, driftZ;

    OrbitalSpatialTree(OrbitalGravity.State[] states,
                                      OrbitalGravity.State[] before, double[] radii) {
        // Defaults to no mass limit and at most eight bodies per leaf.
        this(states, before, radii, Double.POSITIVE_INFINITY, 8);
    }

    OrbitalSpatialTree(OrbitalGravity.State[] states,
                                      OrbitalGravity.State[] before, double[] radii,
                                      double maximumMass, int leafSize) {
        this.leafSize = leafSize;
        this.states = states;
        this.before = before;
        this.radii = radii;
        order = new int[states.length];
        int count = 0;
        for (int i = 0; i < states.length; i++)
            if (states[i].mass() > 0 && states[i].mass() <= maximumMass) order[count++] = i;
        if (before != null && count > 0) {
            for (int k = 0; k < count; k++) {
                int i = order[k];
                driftX += states[i].x() - before[i].x();
                driftY += states[i].y() - before[i].y();
                driftZ += states[i].z() - before[i].z();
            }
            // Example: two bodies that moved +2 and +4 AU in x give driftX = 3, which build
            // subtracts from every current x.
            driftX /= count;
            driftY /= count;
            driftZ /= count;
        }
        // With no qualifying bodies root stays null and pairs reports nothing.
        root = count == 0 ? null : build(0, count);
    }

    /**
     * Computes the node's bounds and mass data over its range, then splits at the median index
     * when the range holds more than leafSize bodies.
     */
    private Node build(int start, int end) {
        Node n = new Node();
        n.start = start;
        n.end = end;
        n.minX = n.minY = n.minZ = Double.POSITIVE_INFINITY;
        n.maxX = n.maxY = n.maxZ = Double.NEGATIVE_INFINITY;
        OrbitalGravity.State origin = states[order[start]];
        for (int k = start; k < end; k++) {
            int i = order[k];
            OrbitalGravity.State s = states[i];
            OrbitalGravity.State b = before == null ? s : before[i];
            double radius = radii == null ? 0 : radii[i];
            // Without before, b is s and drift is zero, so the box covers only current points;
            // with before, it spans the earlier point and the drift-corrected current point,
            // padded by the radius on each side.
            n.minX = Math.min(n.minX, Math.min(b.x(), s.x() - driftX) - (before == null ? 0 : radius));
            n.maxX = Math.max(n.maxX, Math.max(b.x(), s.x() - driftX) + (before == null ? 0 : radius));
            n.minY = Math.min(n.minY, Math.min(b.y(), s.y() - driftY) - (before == null ? 0 : radius));
            n.maxY = Math.max(n.maxY, Math.max(b.y(), s.y() - driftY) + (before == null ? 0 : radius));
            n.minZ = Math.min(n.minZ, Math.min(b.z(), s.z() - driftZ) - (before == null ? 0 : radius));
            n.maxZ = Math.max(n.maxZ, Math.max(b.z(), s.z() - driftZ) + (before == null ? 0 : radius));
            n.mass += s.mass();
            // Positions are summed relative to the range's first body and divided by the total
            // mass below, which is positive because every included mass is.
            n.x += (s.x() - origin.x()) * s.mass();
            n.y += (s.y() - origin.y()) * s.mass();
            n.z += (s.z() - origin.z()) * s.mass();
            n.radius = Math.max(n.radius, radius);
        }
        n.x = origin.x() + n.x / n.mass;
        n.y = origin.y() + n.y / n.mass;
        n.z = origin.z() + n.z / n.mass;
        // between compares this largest side to decide which node to open.
        n.span = Math.max(n.maxX - n.minX, Math.max(n.maxY - n.minY, n.maxZ - n.minZ));
        if (end - start > leafSize) {
            double sizeX = n.maxX - n.minX, sizeY = n.maxY - n.minY, sizeZ = n.maxZ - n.minZ;
            // Ties favour x, then y.
            int axis = sizeX >= sizeY && sizeX >= sizeZ ? 0 : sizeY >= sizeZ ? 1 : 2;
            // Parsed as (start + end) >>> 1, which halves the sum correctly even past int
            // overflow; start 0 and end 20 give middle 10, ten bodies per child.
            int middle = start + end >>> 1;
            select(start, end - 1, middle, axis);
            n.left = build(start, middle);
            n.right = build(middle, end);
        }
        return n;
    }

    private double coord(int i, int axis) {
        OrbitalGravity.State s = states[i];
        return axis == 0 ? s.x() : axis == 1 ? s.y() : s.z();
    }

    /**
     * Quickselect with a Hoare partition over order[low..high] inclusive, using raw current
     * coordinates; after each pass it keeps only the side containing middle and stops once middle
     * lies between the crossed cursors, leaving smaller-or-equal entries before middle.
     */
    private void select(int low, int high, int middle, int axis) {
        while (low < high) {
            double pivot = coord(order[low + high >>> 1], axis);
            int a = low, b = high;
            while (a <= b) {
                while (coord(order[a], axis) < pivot) a++;
                while (coord(order[b], axis) > pivot) b--;
                if (a <= b) {
                    int t = order[a]; order[a++] = order[b]; order[b--] = t;
                }
            }
            if (middle <= b) high = b;
            else if (middle >= a) low = a;
            else return;
        }
    }

    /**
     * Pairs inside one leaf are always reported; pairs across nodes only when their boxes overlap,
     * each reached once through the pair's lowest shared node.
     */
    void pairs(Pair callback) {
        if (root != null) within(root, callback);
    }

    private void within(Node n, Pair c) {
        if (n.leaf())
            for (int a = n.start; a < n.end; a++)
                for (int b = a + 1; b < n.end; b++) emit(order[a], order[b], c);
        else {
            within(n.left, c);
            within(n.right, c);
            between(n.left, n.right, c);
        }
    }

    /**
     * Boxes separated on any axis skip every pair beneath both nodes at once.
     */
    private void between(Node a, Node b, Pair c) {
        if (a.maxX < b.minX || b.maxX < a.minX || a.maxY < b.minY
                || b.maxY < a.minY || a.maxZ < b.minZ || b.maxZ < a.minZ) return;
        if (a.leaf() && b.leaf())
            for (int i = a.start; i < a.end; i++)
                for (int j = b.start; j < b.end; j++) emit(order[i], order[j], c);
        else if (!b.leaf() && (a.leaf() || !(a.span() >= b.span()))) {
            between(a, b.left, c);
            between(a, b.right, c);
        } else {
            between(a.left, b, c);
            between(a.right, b, c);
        }
    }

    /**
     * Puts the smaller index first in every reported pair.
     */
    private static void emit(int a, int b, Pair c) {
        if (a < b) c.accept(a, b);
        else c.accept(b, a);
    }
}
