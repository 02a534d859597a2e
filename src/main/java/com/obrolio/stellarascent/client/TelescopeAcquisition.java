/*
 * Steadies a selected target's direction using the previous sample of the same target, keyed by
 * kind and id. If the two samples are close in time and angle, it returns a point on the arc
 * between them nearest the view axis. The returned point keeps the current distance.
 */
package com.obrolio.stellarascent.client;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.phys.Vec3;

import org.joml.Vector3d;
import org.joml.Vector3dc;

/** Short target history used to place a moving target between its last two samples. */
final class TelescopeAcquisition {
    private record Key(TelescopeSelection.Kind kind, long id) {}
    private record Sample(TelescopeSelection.Candidate candidate, double time) {}
    private final Map<Key, Sample> samples = new HashMap<>();

    void clear() { samples.clear(); }

    TelescopeSelection.Candidate sample(TelescopeSelection.Candidate current,
                                        Vector3dc forward,
                                        double pixel,
                                        double time,
                                        boolean panned) {
        Key key = new Key(current.kind(), current.id()); Sample previous = samples.put(key, new Sample(current, time));
        // Pruning starts only past 4,096 entries and drops samples more than 0.2 older than now.
        // The entry just stored always survives.
        if (samples.size() > 4_096) samples.entrySet().removeIf(e -> time - e.getValue().time > 0.2);
        // put has already replaced the stored sample, so even these early returns refresh the
        // history.
        if (panned || previous == null || time <= previous.time || time - previous.time > 0.12) return current;
        Vector3d a = new Vector3d(previous.candidate.relative().x(), previous.candidate.relative().y(), previous.candidate.relative().z()).normalize();
        Vector3d b = new Vector3d(current.relative().x(), current.relative().y(), current.relative().z()).normalize();
        // Large angular jumps between samples are not interpolated.
        if (TelescopeFrame.angle(a, b) > pixel * 64.0) return current;
        // This is the squared chord length between the unit directions, used as the projection
        // divisor.
        Vector3d step = new Vector3d(b).sub(a); double length = step.lengthSquared();
        if (length < 1e-30) return current;
        // Project the view axis onto the path between the two samples, clamped to its ends.
        double t = Math.clamp(new Vector3d(forward).sub(a).dot(step) / length, 0.0, 1.0);
        // Example: with a=(1,0,0), b=(0,1,0) and forward=(0.5,0.5,0.7), the dot product is 1 and
        // length is 2. That gives t=0.5, and the path is the normalised (0.5,0.5,0). Note that a
        // and step are mutated in place here.
        Vector3d path = a.add(step.mul(t)).normalize();
        double distance = current.relative().length(); Vector3d interpolated = path.mul(distance);
        return new TelescopeSelection.Candidate(current.kind(), current.id(), new Vec3(interpolated.x, interpolated.y, interpolated.z),
                current.radius(), current.cubeRotation());
    }
}
