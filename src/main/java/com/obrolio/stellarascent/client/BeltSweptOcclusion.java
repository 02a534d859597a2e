/*
 * Builds a bounding-volume hierarchy over belt rocks whose paths over one interval are cubic
 * Hermite segments, then culls whole subtrees at once. The constructor bounds each valid slot's
 * swept path with a padded box, and build stores the tree in preorder with a skip index so queries
 * walk it as a flat loop: a node that passes a test marks all its slots and jumps past its
 * subtree, otherwise the walk descends. Queries return BitSets of slot numbers below a signal
 * threshold, outside a view cone, or behind an occluding sphere.
 */
package com.obrolio.stellarascent.client;

import java.util.BitSet;

final class BeltSweptOcclusion {
    /**
     * Each slot takes 13 doubles: start position (0-2), start rate (3-5), end position (6-8), end
     * rate (9-11) and a radius (12).
     */
    static final int STRIDE = 13;
    /**
     * Ranges of more than 8 slots are split; smaller ones stay leaves.
     */
    private static final int LEAF = 8;

    /**
     * Scratch list of valid slot numbers during construction; its length, the input capacity, also
     * sizes every result BitSet.
     */
    private final int[] slots;
    /**
     * Valid slot numbers permuted by build so each node's slots occupy the contiguous range
     * first..first+count.
     */
    private final int[] order;
    private final int[] first;
    private final int[] count;
    /**
     * Preorder index just past a node's subtree, so a walk can skip the whole subtree in one step.
     */
    private final int[] after;
    /**
     * Per slot six doubles: min x, y, z then max x, y, z of its swept path.
     */
    private final double[] bounds;
    private final double[] minX;
    private final double[] minY;
    private final double[] minZ;
    private final double[] maxX;
    private final double[] maxY;
    private final double[] maxZ;
    /**
     * Largest rock radius among a node's slots; starting at the array default of zero works
     * because bound rejects negative radii.
     */
    private final double[] radius;
    private int nodes;

    BeltSweptOcclusion(double[] motion, double interval) {
        if (motion.length % STRIDE != 0) {
            throw new IllegalArgumentException("Belt motion stride");
        }

        int capacity = motion.length / STRIDE;
        bounds = new double[capacity * 6];
        slots = new int[capacity];
        int valid = 0;
        // A non-finite, tiny or huge interval leaves every node array empty and nodes at zero, so
        // every query returns an empty set and size is zero.
        if (!Double.isFinite(interval) || interval < 1.0e-100 || interval > 1.0e100) {
            order = new int[0];
            first = new int[0];
            count = new int[0];
            after = new int[0];
            minX = new double[0];
            minY = new double[0];
            minZ = new double[0];
            maxX = new double[0];
            maxY = new double[0];
            maxZ = new double[0];
            radius = new double[0];
            return;
        }
        for (int slot = 0; slot < capacity; slot++) {
            if (bound(motion, slot, interval)) {
                slots[valid++] = slot;
            }
        }

        order = new int[valid];
        System.arraycopy(slots, 0, order, 0, valid);
        // Splits always give two non-empty halves, so a tree over n slots has at most 2n - 1
        // nodes; multiplyExact throws rather than wrapping for huge n.
        int capacityNodes = valid == 0 ? 0 : Math.multiplyExact(valid, 2) - 1;
        first = new int[capacityNodes];
        count = new int[capacityNodes];
        after = new int[capacityNodes];
        minX = new double[capacityNodes];
        minY = new double[capacityNodes];
        minZ = new double[capacityNodes];
        maxX = new double[capacityNodes];
        maxY = new double[capacityNodes];
        maxZ = new double[capacityNodes];
        radius = new double[capacityNodes];
        if (valid > 0) {
            build(motion, 0, valid);
        }
    }

    int size() {
        return order.length;
    }

    BitSet belowSignal(double x, double y, double z, double pixelDiameterAtUnitDistance, double observerUnits) {
        BitSet rejected = new BitSet(slots.length);
        if (!finite(x, y, z, pixelDiameterAtUnitDistance, observerUnits)
                || pixelDiameterAtUnitDistance <= 0.0
                || observerUnits <= 0.0
                || Math.abs(x) > 1.0e100
                || Math.abs(y) > 1.0e100
                || Math.abs(z) > 1.0e100) {
            return rejected;
        }

        // When a node passes, all its slots are set and its subtree skipped; otherwise the walk
        // steps to its first child or, for a leaf, to the next subtree.
        for (int node = 0; node < nodes; ) {
            if (signalBelow(node, x, y, z, pixelDiameterAtUnitDistance, observerUnits)) {
                for (int index = first[node], end = index + count[node]; index < end; index++) {
                    rejected.set(order[index]);
                }
                node = after[node];
            } else {
                node++;
            }
        }
        return rejected;
    }

    private boolean signalBelow(int node, double x, double y, double z, double pixel, double observer) {
        // Distance to the nearest point of the box, rounded down at every step, and to the
        // farthest corner, rounded up, so floating-point error only widens the range.
        double nearestX = lowerGap(minX[node], maxX[node], x);
        double nearestY = lowerGap(minY[node], maxY[node], y);
        double nearestZ = lowerGap(minZ[node], maxZ[node], z);
        double nearest = down(Math.sqrt(down(down(down(nearestX * nearestX) + down(nearestY * nearestY))
                + down(nearestZ * nearestZ))));
        double farthestX = upperGap(minX[node], maxX[node], x);
        double farthestY = upperGap(minY[node], maxY[node], y);
        double farthestZ = upperGap(minZ[node], maxZ[node], z);
        double farthest = Math.nextUp(Math.sqrt(Math.nextUp(Math.nextUp(Math.nextUp(farthestX * farthestX)
                + Math.nextUp(farthestY * farthestY)) + Math.nextUp(farthestZ * farthestZ))));

        double blocks = radius[node] * observer;
        double farthestBlocks = farthest * observer;
        double signalThreshold = radius[node] * 128.0;
        double thresholdDistance = farthest * pixel;
        if (!finite(nearest, farthest, radius[node], blocks, farthestBlocks, signalThreshold, thresholdDistance)
                || nearest <= 0.0 || radius[node] < 0.0) {
            return false;
        }
        // Feeds the node's largest radius and nearest distance, both scaled by observerUnits, and
        // nudges the result up one ulp before the cull decision.
        double upperSignal = MeteorPresentation.reflectedSignal(blocks, nearest * observer);
        upperSignal = Math.nextUp(upperSignal);
        return RockSignalCull.reject(false, radius[node], nearest, pixel, upperSignal);
    }

    private static double lowerGap(double low, double high, double value) {
        return value < low ? down(low - value)
                : value > high ? down(value - high) : 0.0;
    }

    private static double upperGap(double low, double high, double value) {
        return Math.nextUp(Math.max(Math.abs(low - value), Math.abs(high - value)));
    }

    /**
     * Steps one ulp toward negative infinity but never below zero, keeping squared terms and
     * distances non-negative.
     */
    private static double down(double value) {
        return Math.max(0.0, Math.nextDown(value));
    }

    BitSet outsideView(double originX, double originY, double originZ,
                       double directionX, double directionY, double directionZ,
                       double halfAngleRadians,
                       BoundsGuard guard) {
        BitSet hidden = new BitSet(slots.length);
        // Half-angles outside (0, π/2), like a zero-length direction below, hide nothing.
        if (!finite(originX, originY, originZ, directionX, directionY, directionZ, halfAngleRadians)
                || halfAngleRadians <= 0.0 || halfAngleRadians >= Math.PI / 2.0) {
            return hidden;
        }
        double length = Math.sqrt(directionX * directionX + directionY * directionY + directionZ * directionZ);
        if (!Double.isFinite(length) || length < 1.0e-100) {
            return hidden;
        }
        directionX /= length;
        directionY /= length;
        directionZ /= length;
        double sine = Math.sin(halfAngleRadians);
        double cosine = Math.cos(halfAngleRadians);

        for (int node = 0; node < nodes; ) {
            double centerX = minX[node] + (maxX[node] - minX[node]) * 0.5 - originX;
            double centerY = minY[node] + (maxY[node] - minY[node]) * 0.5 - originY;
            double centerZ = minZ[node] + (maxZ[node] - minZ[node]) * 0.5 - originZ;
            double halfX = (maxX[node] - minX[node]) * 0.5;
            double halfY = (maxY[node] - minY[node]) * 0.5;
            double halfZ = (maxZ[node] - minZ[node]) * 0.5;
            double scale = Math.max(Math.max(Math.abs(originX), Math.abs(originY)),
                    Math.max(Math.abs(originZ), Math.max(Math.abs(centerX),
                            Math.max(Math.abs(centerY), Math.abs(centerZ)))));
            // Each node is tested as a sphere around its box center: half the box diagonal plus
            // three rock radii, plus slack that grows with coordinate magnitude to absorb
            // rounding.
            double slack = Math.sqrt(halfX * halfX + halfY * halfY + halfZ * halfZ) + radius[node] * 3.0
                    + Math.max(Math.ulp(scale) * 4096.0, scale * 1.0e-10);
            double axial = centerX * directionX + centerY * directionY + centerZ * directionZ;
            double lateralX = centerX - directionX * axial;
            double lateralY = centerY - directionY * axial;
            double lateralZ = centerZ - directionZ * axial;
            double lateral = Math.sqrt(lateralX * lateralX + lateralY * lateralY + lateralZ * lateralZ);
            // lateral·cos − axial·sin is the center's perpendicular distance to the cone's side
            // line, so exceeding the sphere radius means the sphere misses the cone; axial <
            // −slack puts it wholly behind the apex. Example: half-angle 30°, axial 10, lateral 20
            // gives 17.32 − 5 ≈ 12.3.
            boolean provablyOutside = Double.isFinite(slack)
                    && Double.isFinite(lateral)
                    && (axial < -slack || lateral * cosine - axial * sine > slack);
            // When the guard may touch the box, the node is descended instead, and at a leaf its
            // slots stay unmarked.
            if (provablyOutside && (guard == null || !guard.mayTouch(minX[node], minY[node], minZ[node],
                    maxX[node], maxY[node], maxZ[node]))) {
                for (int index = first[node], end = index + count[node]; index < end; index++) {
                    hidden.set(order[index]);
                }
                node = after[node];
            } else {
                node++;
            }
        }
        return hidden;
    }

    private boolean bound(double[] source, int slot, double step) {
        int input = slot * STRIDE;
        double pointRadius = source[input + 12];
        // A bad radius here, or any out-of-range coordinate below, keeps the slot out of the tree,
        // so no query ever marks it.
        if (!Double.isFinite(pointRadius) || pointRadius < 0.0 || pointRadius > 1.0e100) {
            return false;
        }
        for (int axis = 0; axis < 3; axis++) {
            double start = source[input + axis];
            // Slopes are rates times the interval; start + startSlope/3 and end − endSlope/3 are
            // the inner Bézier control points of the Hermite curve, whose convex hull contains it,
            // and end + endSlope adds one interval's extrapolation past the end.
            double startSlope = source[input + 3 + axis] * step;
            double end = source[input + 6 + axis];
            double endSlope = source[input + 9 + axis] * step;
            double scale = Math.max(Math.max(Math.abs(start), Math.abs(end)),
                    Math.max(Math.abs(startSlope), Math.abs(endSlope)));
            if (!Double.isFinite(scale) || scale > 1.0e100) {
                return false;
            }
            double innerStart = start + startSlope / 3.0;
            double innerEnd = end - endSlope / 3.0;
            double sampleEnd = end + endSlope;
            // Padding is at least 1024 ulps or 1e-12 of the axis scale, then one more ulp is
            // stepped outward on each side. Example: scale 1000 gives padding 1e-9.
            double padding = Math.max(1.0e-100, Math.max(Math.ulp(scale) * 1024.0, scale * 1.0e-12));
            double lower = Math.nextDown(Math.min(Math.min(start, end),
                    Math.min(Math.min(innerStart, innerEnd), sampleEnd)) - padding);
            double upper = Math.nextUp(Math.max(Math.max(start, end),
                    Math.max(Math.max(innerStart, innerEnd), sampleEnd)) + padding);
            if (!Double.isFinite(lower) || !Double.isFinite(upper) || Math.abs(lower) > 1.0e100
                    || Math.abs(upper) > 1.0e100) {
                return false;
            }
            bounds[slot * 6 + axis] = lower;
            bounds[slot * 6 + axis + 3] = upper;
        }
        return true;
    }

    BitSet hidden(double originX, double originY, double originZ,
                  double occluderX, double occluderY, double occluderZ,
                  double occluderRadius,
                  BoundsGuard guard) {
        BitSet hidden = new BitSet(slots.length);
        // Occluder coordinates are used relative to the origin: their length is the occluder
        // distance and their direction the shadow axis in behind.
        if (nodes == 0 || !finite(originX, originY, originZ, occluderX, occluderY, occluderZ, occluderRadius)
                || occluderRadius <= 0.0) {
            return hidden;
        }

        for (int node = 0; node < nodes; ) {
            // Nodes not provably behind, or possibly touched by the guard, are descended rather
            // than marked.
            if (!behind(node, originX, originY, originZ, occluderX, occluderY, occluderZ, occluderRadius)
                    || guard != null
                    && guard.mayTouch(minX[node], minY[node], minZ[node], maxX[node], maxY[node], maxZ[node])) {
                node++;
                continue;
            }

            for (int index = first[node], end = index + count[node]; index < end; index++) {
                hidden.set(order[index]);
            }
            node = after[node];
        }
        return hidden;
    }

    private boolean behind(int node, double originX, double originY, double originZ,
                            double occluderX, double occluderY, double occluderZ,
                            double occluderRadius) {
        double centerX = minX[node] + (maxX[node] - minX[node]) * 0.5 - originX;
        double centerY = minY[node] + (maxY[node] - minY[node]) * 0.5 - originY;
        double centerZ = minZ[node] + (maxZ[node] - minZ[node]) * 0.5 - originZ;
        double scale = Math.max(Math.abs(originX), Math.abs(originY));
        scale = Math.max(scale, Math.abs(originZ));
        scale = Math.max(scale, Math.max(Math.abs(centerX), Math.abs(centerY)));
        scale = Math.max(scale, Math.abs(centerZ));
        scale = Math.max(scale, Math.max(Math.abs(occluderX), Math.abs(occluderY)));
        scale = Math.max(scale, Math.max(Math.abs(occluderZ), occluderRadius));
        if (!Double.isFinite(scale) || scale < 1.0e-100 || scale > 1.0e100) {
            return false;
        }
        // Slack scales with the largest coordinate involved, at least 2048 ulps or 1e-10 of it, to
        // absorb rounding in the distances below.
        double slack = Math.max(Math.ulp(scale) * 2048.0, scale * 1.0e-10);
        double boxHalfX = (maxX[node] - minX[node]) * 0.5;
        double boxHalfY = (maxY[node] - minY[node]) * 0.5;
        double boxHalfZ = (maxZ[node] - minZ[node]) * 0.5;
        double boxRadius = Math.sqrt(boxHalfX * boxHalfX + boxHalfY * boxHalfY + boxHalfZ * boxHalfZ) + slack;
        double occluderDistance = Math.sqrt(occluderX * occluderX + occluderY * occluderY + occluderZ * occluderZ);
        double pointDistance = Math.sqrt(centerX * centerX + centerY * centerY + centerZ * centerZ);
        // The occluder is shrunk by the node's largest rock radius so a rock center in the smaller
        // sphere's shadow is hidden with its full radius; the origin must lie outside it, and the
        // box must lie wholly farther than the occluder center plus that radius.
        double innerRadius = occluderRadius - radius[node] - slack;
        if (!(innerRadius > 0.0) || !(occluderDistance > innerRadius + slack)
                || !(pointDistance - boxRadius > occluderDistance + radius[node] + slack)) {
            return false;
        }

        double axisX = occluderX / occluderDistance;
        double axisY = occluderY / occluderDistance;
        double axisZ = occluderZ / occluderDistance;
        double axial = centerX * axisX + centerY * axisY + centerZ * axisZ;
        double lateralX = centerX - axisX * axial;
        double lateralY = centerY - axisY * axial;
        double lateralZ = centerZ - axisZ * axial;
        double lateral = Math.sqrt(lateralX * lateralX + lateralY * lateralY + lateralZ * lateralZ);
        double conservativeCenterDistance = axial - boxRadius - slack;
        // Tangent length from the origin to the shrunken sphere; innerRadius over it is the
        // tangent of the shadow cone's half-angle.
        double exactTangentLength = Math.sqrt(occluderDistance * occluderDistance - innerRadius * innerRadius);
        if (!(conservativeCenterDistance > 0.0) || !Double.isFinite(exactTangentLength)
                || !(exactTangentLength > 0.0)) {
            return false;
        }
        double coneHalfTangent = innerRadius / exactTangentLength;
        // Compares the box's farthest lateral reach with the cone radius at the box's nearest
        // axial distance. Example: distance 10 and inner radius 6 give tangent 8 and slope 0.75; a
        // box of radius 2 centered at axial 40 is hidden while lateral stays under about 38·0.75 −
        // 2 = 26.5.
        return lateral + boxRadius + slack < conservativeCenterDistance * coneHalfTangent;
    }

    private int build(double[] source, int from, int to) {
        int node = nodes++;
        first[node] = from;
        count[node] = to - from;
        minX[node] = minY[node] = minZ[node] = Double.POSITIVE_INFINITY;
        maxX[node] = maxY[node] = maxZ[node] = Double.NEGATIVE_INFINITY;
        for (int index = from; index < to; index++) {
            int slot = order[index];
            int bound = slot * 6;
            minX[node] = Math.min(minX[node], bounds[bound]);
            maxX[node] = Math.max(maxX[node], bounds[bound + 3]);
            minY[node] = Math.min(minY[node], bounds[bound + 1]);
            maxY[node] = Math.max(maxY[node], bounds[bound + 4]);
            minZ[node] = Math.min(minZ[node], bounds[bound + 2]);
            maxZ[node] = Math.max(maxZ[node], bounds[bound + 5]);
            radius[node] = Math.max(radius[node], source[slot * STRIDE + 12]);
        }

        if (to - from > LEAF) {
            double sizeX = maxX[node] - minX[node];
            double sizeY = maxY[node] - minY[node];
            double sizeZ = maxZ[node] - minZ[node];
            // Split at the median along the box's longest axis, with ties favoring x, then y.
            int axis = sizeX >= sizeY && sizeX >= sizeZ ? 0 : sizeY >= sizeZ ? 1 : 2;
            // Unsigned shift of the sum gives the midpoint even if the int sum overflows; the
            // halves differ in size by at most one.
            int middle = from + to >>> 1;
            select(from, to, middle, axis);
            build(source, from, middle);
            build(source, middle, to);
        }

        // Set after the children are built so it counts the whole subtree; a leaf's after is node
        // + 1.
        after[node] = nodes;
        return node;
    }

    private void select(int from, int to, int middle, int axis) {
        while (to - from > 1) {
            // Quickselect with a three-way partition by box center: [from, less) below the pivot,
            // [less, greater) equal, [greater, to) above; it stops once middle falls in the equal
            // run, leaving everything left of middle no greater than everything right.
            double pivot = center(order[from + to >>> 1], axis);
            int less = from;
            int index = from;
            int greater = to;
            while (index < greater) {
                int ordering = Double.compare(center(order[index], axis), pivot);
                if (ordering < 0) {
                    swap(less++, index++);
                } else if (ordering > 0) {
                    swap(index, --greater);
                } else {
                    index++;
                }
            }

            if (middle < less) {
                to = less;
            } else if (middle < greater) {
                return;
            } else {
                from = greater;
            }
        }
    }

    private double center(int slot, int axis) {
        int bound = slot * 6 + axis;
        return bounds[bound] + (bounds[bound + 3] - bounds[bound]) * 0.5;
    }

    private void swap(int first, int second) {
        int slot = order[first];
        order[first] = order[second];
        order[second] = slot;
    }

    /**
     * Tests a point against one slot's padded swept box as written by the constructor, inclusive
     * on every face.
     */
    boolean contains(int slot, double x, double y, double z) {
        int bound = slot * 6;
        return x >= bounds[bound] && x <= bounds[bound + 3]
                && y >= bounds[bound + 1] && y <= bounds[bound + 4]
                && z >= bounds[bound + 2] && z <= bounds[bound + 5];
    }

    private static boolean finite(double... values) {
        for (double value : values) {
            if (!Double.isFinite(value)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Callback that vetoes bulk culling of any node whose box it may touch; returning true forces
     * the walk to descend and keeps a leaf's slots unmarked.
     */
    @FunctionalInterface
    interface BoundsGuard {
        boolean mayTouch(double minX, double minY, double minZ,
                         double maxX, double maxY, double maxZ);
    }
}
