/*
 * Finds non-negative actuator throttles that come close to a wanted force and torque. Torque is
 * multiplied by referenceRadius, so both terms share units in a single least-squares residual.
 * solve repeats three passes 48 times. The first is coordinate descent over each actuator, the
 * second moves throttle within each engine group, and the third moves coupled pairs across groups.
 * All three update the same residual vectors, so each pass continues from the others' progress.
 * attitude is separate and turns a wanted facing direction into a damped angular-rate command.
 */
package com.obrolio.stellarascent.physics;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.joml.Vector3d;
import org.joml.Vector3dc;

/** Distributes wanted linear and angular effort over actuator throttles by coordinate descent, keeping each
 * throttle non-negative and each engine group's total within the limit. */
public final class ThrusterAllocator {
    /**
     * linear and angular are the force and torque that one unit of throttle produces; engine picks
     * the group whose throttles share the limit.
     */
    public record Actuator(int engine, Vector3d linear, Vector3d angular) {}
    public record Solution(double[] throttle, Vector3d linear, Vector3d angular, double error) {}

    public static Solution solve(List<Actuator> actuators, Vector3dc targetLinear, Vector3dc targetAngular,
                                 int engines, double engineLimit, double referenceRadius) {
        int n = actuators.size();
        int m = engines;
        double[] x = new double[n];
        double[] group = new double[m];
        Vector3d residual = new Vector3d(targetLinear);
        Vector3d angularResidual = new Vector3d(targetAngular).mul(referenceRadius);
        double limit = Math.clamp(engineLimit, 0.0, 1.0);
        // Non-finite targets, zero engines, or more than 4608 actuators give all-zero throttles
        // with infinite error.
        if (!residual.isFinite() || !angularResidual.isFinite() || !Double.isFinite(limit)
            || m <= 0 || n > 72 * 64)
            return new Solution(x, new Vector3d(), new Vector3d(), Double.POSITIVE_INFINITY);
        // A counting pass then a filling pass build idx, the actuator indices for each engine. Any
        // engine index out of range rejects the whole input.
        int[] counts = new int[m];
        for (Actuator a : actuators) {
            if (a.engine < 0 || a.engine >= m)
                return new Solution(x, new Vector3d(), new Vector3d(), Double.POSITIVE_INFINITY);
            counts[a.engine]++;
        }
        var idx = new int[m][];
        for (int e = 0; e < m; e++) idx[e] = new int[counts[e]];
        Arrays.fill(counts, 0);
        for (int j = 0; j < n; j++) idx[actuators.get(j).engine][counts[actuators.get(j).engine]++] = j;
        // self[j] is the squared length of actuator j's combined force-and-scaled-torque column,
        // the divisor for its exact one-dimensional least-squares step.
        double[] self = new double[n];
        for (int j = 0; j < n; j++) {
            Actuator a = actuators.get(j);
            self[j] = a.linear.lengthSquared()
                + a.angular.lengthSquared() * referenceRadius * referenceRadius;
        }

        // Pairs of actuators from different engines whose torques largely cancel, so their combined push
        // can be changed with little effect on attitude.
        record Coupler(int a, int b, double ratio, Vector3d p, Vector3d omega, double diagonal) {}
        var couplers = new ArrayList<Coupler>();
        // Pairs are searched only when there are at most 256 actuators, and at most 512 are kept,
        // taken in index order.
        int maxCouplers = n <= 256 ? 512 : 0;
        for (int i = 0; i < n && couplers.size() < maxCouplers; i++)
            for (int j = i + 1; j < n && couplers.size() < maxCouplers; j++) {
                Actuator a = actuators.get(i), b = actuators.get(j);
                if (a.engine == b.engine) continue;
                double d = b.angular.lengthSquared();
                double dot = a.angular.dot(b.angular);
                if (d < 1.0e-16 || dot >= 0)
                    continue;
                // The ratio removes from a's torque its projection onto b's, and is positive
                // because dot is negative. A pair is kept only when the leftover squared torque is
                // at most 5% of a's.
                double ratio = -dot / d;
                Vector3d omega = new Vector3d(a.angular).fma(ratio, b.angular);
                if (omega.lengthSquared() > a.angular.lengthSquared() * 0.05) continue;
                Vector3d p = new Vector3d(a.linear).fma(ratio, b.linear);
                double diag = p.lengthSquared() + omega.lengthSquared() * referenceRadius * referenceRadius;
                if (diag > 1.0e-16 && Double.isFinite(diag))
                    couplers.add(new Coupler(i, j, ratio, p, omega, diag));
            }

        int iterations = 48;
        for (int it = 0; it < iterations; it++) {
            for (int loop = 0; loop < n; loop++) {
                // Even iterations sweep forward and odd ones backward.
                int j = it % 2 == 0 ? loop : n - 1 - loop;
                Actuator a = actuators.get(j);
                if (self[j] < 1.0e-16 || !Double.isFinite(self[j])) continue;
                double step = (residual.dot(a.linear) + angularResidual.dot(a.angular) * referenceRadius)
                    / self[j];
                // The upper bound is the limit minus the rest of the group. Example: limit 1,
                // group 0.7 and x[j] 0.2 give a cap of 0.5.
                double next = Math.clamp(x[j] + step, 0.0, Math.max(0.0, limit - group[a.engine] + x[j]));
                step = next - x[j];
                if (Math.abs(step) < 1.0e-12) continue;
                x[j] = next;
                group[a.engine] += step;
                residual.fma(-step, a.linear);
                angularResidual.fma(-step * referenceRadius, a.angular);
            }

            // Within each engine group, shift throttle from the least useful loaded actuator to the most
            // useful one; the group total stays the same.
            for (int e = 0; e < m; e++) {
                int up = -1, down = -1;
                double hi = -Double.MAX_VALUE, lo = Double.MAX_VALUE;
                for (int j : idx[e]) {
                    Actuator a = actuators.get(j);
                    double d = residual.dot(a.linear) + angularResidual.dot(a.angular) * referenceRadius;
                    if (d > hi) { hi = d; up = j; }
                    // Only actuators with throttle above zero can give throttle away, so none is
                    // pushed below zero.
                    if (x[j] > 1.0e-10 && d < lo) { lo = d; down = j; }
                }
                if (up < 0 || down < 0 || up == down || hi <= lo + 1.0e-10) continue;
                Vector3d p = new Vector3d(actuators.get(up).linear).sub(actuators.get(down).linear);
                Vector3d omega = new Vector3d(actuators.get(up).angular).sub(actuators.get(down).angular);
                double denominator = p.lengthSquared() + omega.lengthSquared() * referenceRadius * referenceRadius;
                if (denominator < 1.0e-16) continue;
                // The transfer is the exact minimiser along up-minus-down, capped by what down
                // holds; the group total is unchanged, so the limit still holds.
                double transfer = Math.min(x[down], (hi - lo) / denominator);
                x[up] += transfer;
                x[down] -= transfer;
                residual.fma(-transfer, p);
                angularResidual.fma(-transfer * referenceRadius, omega);
            }

            for (Coupler c : couplers) {
                int a = c.a, b = c.b;
                double ratio = c.ratio;
                Actuator actA = actuators.get(a), actB = actuators.get(b);
                Vector3d p = c.p, omega = c.omega;
                double denominator = c.diagonal;
                double step = (residual.dot(p) + angularResidual.dot(omega) * referenceRadius)
                    / denominator;
                // Lowering the pair by step cuts a by step and b by step × ratio, and raising it
                // adds the same amounts to both groups. Both bounds keep the throttles
                // non-negative and within the group limits.
                double downCapacity = Math.min(x[a], x[b] / ratio);
                double upCapacity = Math.min(
                    Math.max(0.0, limit - group[actA.engine]),
                    Math.max(0.0, limit - group[actB.engine]) / ratio);
                step = Math.clamp(step, -Math.max(0.0, downCapacity), Math.max(0.0, upCapacity));
                if (Math.abs(step) < 1.0e-12) continue;
                x[a] += step;
                x[b] += step * ratio;
                group[actA.engine] += step;
                group[actB.engine] += step * ratio;
                residual.fma(-step, p);
                angularResidual.fma(-step * referenceRadius, omega);
            }
        }
        // Achieved force and torque are the targets minus the residuals, with the torque residual
        // divided back by referenceRadius; error counts only the linear residual.
        return new Solution(x, new Vector3d(targetLinear).sub(residual), new Vector3d(targetAngular)
            .sub(angularResidual.div(referenceRadius)), residual.length());
    }


    /** Angular rate command that turns the forward direction toward the wanted one, damped by the current
     * spin and capped at a length of 0.8. */
    public static Vector3d attitude(Vector3dc forwardLocal, Vector3dc targetForwardLocal, Vector3dc angularVelocity) {
        Vector3d f = new Vector3d(forwardLocal).normalize(), target = new Vector3d(targetForwardLocal).normalize();
        Vector3d c = new Vector3d(f).cross(target);
        double dot = Math.clamp(f.dot(target), -1.0, 1.0), sin = c.length();
        Vector3d angle;
        // When the two directions are parallel the cross product has no usable axis. When already
        // aligned only damping is applied, and when opposite any axis perpendicular to f is used.
        if (sin < 1.0e-8) {
            if (dot > 0) {
                Vector3d damp = new Vector3d(angularVelocity).mul(-1.5);
                return damp.length() > 0.80 ? damp.normalize(0.80) : damp;
            }
            Vector3d helper = Math.abs(f.y) < 0.9 ? new Vector3d(0,1,0) : new Vector3d(1,0,0);
            angle = f.cross(helper, new Vector3d()).normalize();
        } else angle = c.div(sin);
        double theta = Math.atan2(sin, dot);
        // The command is 1.5 × (axis × min(0.5, 0.7θ) − ω). Example: θ = 0.5 and no spin give
        // 0.525 along the axis, under the 0.8 cap.
        angle.mul(Math.min(0.5, theta * 0.7)).sub(angularVelocity).mul(1.5);
        if (angle.length() > 0.80) angle.normalize(0.80);
        return angle;
    }

    private ThrusterAllocator() {
    }
}
