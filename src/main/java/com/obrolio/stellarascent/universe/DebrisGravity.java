/*
 * Computes mutual gravitational accelerations for a set of bodies and adds them into the caller's
 * ax, ay and az arrays, returning how many pair or node interactions were evaluated. Bodies
 * heavier than a mass threshold are paired directly with every other body. The remaining work runs
 * over an OrbitalSpatialTree: within and between walk node pairs and either sum exact pairs or
 * store a centre-of-mass acceleration plus a tidal tensor on each node. Distribute must run
 * afterwards to push those node values down to each body in the leaves.
 */
package com.obrolio.stellarascent.universe;

final class DebrisGravity {
    private final OrbitalGravity.State[] states;
    private final double[] radii;
    private final double[] ax, ay, az;
    private final double softening;
    private final OrbitalSpatialTree tree;
    private final double primaryMass;
    private long evaluations;

    private DebrisGravity(OrbitalGravity.State[] states, double[] radii, double softening,
                          double[] ax, double[] ay, double[] az) {
        this.states = states; this.radii = radii; this.softening = softening;
        this.ax = ax; this.ay = ay; this.az = az;
        double total = 0; double largest = 0;
        for (OrbitalGravity.State s : states) { total += s.mass(); largest = Math.max(largest, s.mass()); }
        // The threshold is a 128th of the total mass, but only when some body exceeds it;
        // otherwise no body counts as heavy. For example, masses summing to 1000 with a largest of
        // 20 give 7.8125, so that body is paired directly.
        primaryMass = largest > total / 128 ? total / 128 : Double.POSITIVE_INFINITY;
        tree = new OrbitalSpatialTree(states, null, radii, primaryMass,
                Double.isFinite(primaryMass) ? 1 : 8);
    }

    static long compute(OrbitalGravity.State[] states, double[] radii, double softening,
                        double[] ax, double[] ay, double[] az) {
        var g = new DebrisGravity(states, radii, softening, ax, ay, az);
        // Bodies heavier than the primary threshold interact exactly with everything.
        for (int i = 0; i < states.length; i++) {
            // Pairs a heavy body with every light one and with heavy ones of higher index, so each
            // heavy pair is counted once and a body is never paired with itself; massless bodies
            // are skipped as partners.
            if (states[i].mass() <= g.primaryMass) continue;
            for (int j = 0; j < states.length; j++)
                if (states[j].mass() > 0 && (states[j].mass() <= g.primaryMass || j > i))
                    g.exact(i, j);
        }
        // Within fills the node accelerations and tensors, so it has to finish before distribute
        // reads them.
        if (g.tree.root != null) { g.within(g.tree.root); g.distribute(g.tree.root, null); }
        return g.evaluations;
    }

    /**
     * Covers every pair inside a node: a leaf sums its own pairs directly, and an inner node
     * handles each child and then the pairs that cross between the children.
     */
    private void within(OrbitalSpatialTree.Node n) {
        if (n.leaf()) {
            for (int a = n.start; a < n.end; a++)
                for (int b = a + 1; b < n.end; b++) exact(tree.order[a], tree.order[b]);
        } else { within(n.left); within(n.right); between(n.left, n.right); }
    }

    private void between(OrbitalSpatialTree.Node a, OrbitalSpatialTree.Node b) {
        double x = b.x - a.x, y = b.y - a.y, z = b.z - a.z;
        double d2 = x * x + y * y + z * z;
        double span = a.span() + b.span();
        double contact = a.radius + b.radius + span;
        // Well-separated nodes interact through their centres of mass plus a tidal gradient.
        if (span * span < 0.36 * d2 && contact * contact < d2) {
            double f = 2.0578395782175846e-10 / ((d2 + softening) * Math.sqrt(d2 + softening));
            a.ax += x * f * b.mass; a.ay += y * f * b.mass; a.az += z * f * b.mass;
            b.ax -= x * f * a.mass; b.ay -= y * f * a.mass; b.az -= z * f * a.mass;
            // Each node gets the tidal gradient of the other's pull, so distribute can adjust the
            // shared acceleration for each body's offset from the node centre.
            gradient(a, f * b.mass, x, y, z, 1 / (d2 + softening));
            gradient(b, f * a.mass, x, y, z, 1 / (d2 + softening));
            evaluations++;
        } else if (a.leaf() && b.leaf()) {
            for (int i = a.start; i < a.end; i++)
                for (int j = b.start; j < b.end; j++) exact(tree.order[i], tree.order[j]);
        } else if (b.leaf() || (!a.leaf() && a.span() >= b.span())) {
            between(a.left, b); between(a.right, b);
        } else { between(a, b.left); between(a, b.right); }
    }

    private void exact(int i, int j) {
        var a = states[i]; var b = states[j];
        double x = b.x() - a.x(), y = b.y() - a.y(), z = b.z() - a.z();
        double r2 = x * x + y * y + z * z + softening;
        // Limits how close two bodies can count as being to the sum of their radii, so touching or
        // overlapping debris does not produce runaway forces.
        if (radii != null) { double r = radii[i] + radii[j]; r2 = Math.max(r2, r * r); }
        double f = 2.0578395782175846e-10 / (r2 * Math.sqrt(r2));
        ax[i] += x * f * b.mass(); ay[i] += y * f * b.mass(); az[i] += z * f * b.mass();
        // Equal and opposite updates, each scaled by the other body's mass, satisfy action and
        // reaction with one evaluation.
        ax[j] -= x * f * a.mass(); ay[j] -= y * f * a.mass(); az[j] -= z * f * a.mass();
        evaluations++;
    }

    private static void gradient(OrbitalSpatialTree.Node n, double f, double x, double y, double z, double inverse) {
        n.xx += f * (3 * x * x * inverse - 1); n.yy += f * (3 * y * y * inverse - 1);
        n.zz += f * (3 * z * z * inverse - 1); n.xy += f * 3 * x * y * inverse;
        n.xz += f * 3 * x * z * inverse; n.yz += f * 3 * y * z * inverse;
    }

    private void distribute(OrbitalSpatialTree.Node n, OrbitalSpatialTree.Node parent) {
        if (parent != null) {
            double x = n.x - parent.x, y = n.y - parent.y, z = n.z - parent.z;
            // Moves the parent's acceleration and tensor to this node, adding a linear term for
            // the offset between the two centres of mass.
            n.ax += parent.ax + parent.xx * x + parent.xy * y + parent.xz * z;
            n.ay += parent.ay + parent.xy * x + parent.yy * y + parent.yz * z;
            n.az += parent.az + parent.xz * x + parent.yz * y + parent.zz * z;
            n.xx += parent.xx; n.yy += parent.yy; n.zz += parent.zz;
            n.xy += parent.xy; n.xz += parent.xz; n.yz += parent.yz;
        }
        if (n.leaf()) {
            for (int k = n.start; k < n.end; k++) {
                int i = tree.order[k]; var s = states[i];
                // Each body receives the node's result, corrected by its own offset from the node
                // centre.
                double x = s.x() - n.x, y = s.y() - n.y, z = s.z() - n.z;
                ax[i] += n.ax + n.xx * x + n.xy * y + n.xz * z;
                ay[i] += n.ay + n.xy * x + n.yy * y + n.yz * z;
                az[i] += n.az + n.xz * x + n.yz * y + n.zz * z;
            }
        } else { distribute(n.left, n); distribute(n.right, n); }
    }
}
