/*
 * Appends a planet's ring to a BufferBuilder as colored quads, using banded ring sheets from afar
 * and individual rock grains up close, with a cross-fade between them. append reads the current
 * system and body state from ClientUniverse and ImpactRuntime, derives lighting, a blend factor
 * and tessellation counts, then emits geometry through vertex, which shades and forwards to
 * UniverseRenderer.vertex. The near flag splits the ring: true emits only pieces whose offset from
 * the planet points toward the observer, false only the rest. Every face is written in both
 * windings.
 */
package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.universe.ImpactRuntime;
import com.obrolio.stellarascent.universe.PlanetaryRings;
import com.obrolio.stellarascent.universe.RingAsteroids;
import com.obrolio.stellarascent.universe.StellarIllumination;
import com.obrolio.stellarascent.universe.TravelIntersection;
import com.obrolio.stellarascent.universe.UniverseCatalog;
import com.obrolio.stellarascent.universe.UniverseTravel;
import com.mojang.blaze3d.vertex.BufferBuilder;

import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Quaterniond;

public final class RingRenderer {
    /**
     * RADIAL is the band count across the ring width, SEGMENTS caps the arc count, and GRAINS is
     * both the rock count and the scale for arc tessellation.
     */
    private static final int RADIAL = 16, SEGMENTS = 96, GRAINS = 2048;

    /**
     * Returns the number of vertices appended, always a multiple of four, or 0 when nothing is
     * drawn; factor scales every camera-relative position.
     */
    public static int append(
        BufferBuilder buffer,
        Matrix4f matrix,
        int body,
        Vec3 observer,
        Quaterniond view,
        double seconds,
        boolean near,
        double factor
    ) {
        var system = ClientUniverse.system();
        var spec = ClientUniverse.catalog().system(system).bodies().get(body);
        var belt = PlanetaryRings.of(spec);
        if (belt == null || !ImpactRuntime.alive(system, body)) return 0;
        var center = ClientUniverse.body(body);
        var eye = observer.subtract(center);
        var sun = ClientUniverse.body(0);
        double distance = eye.length();
        // Divided by the same constant applied to the star radius below, so radius and distance
        // share units.
        double radius = ImpactRuntime.radius(system, body, spec.radiusBlocks()) / 4.508364648312666E06;
        // Skips when the observer is inside the planet, at its center, or when the planet subtends
        // under 8e-5 of the distance.
        if (distance < radius || distance == 0 || radius / distance < 8e-05) return 0;
        double mass = ImpactRuntime.mass(system, body, spec.mass());
        var normal = UniverseTravel.rotate(belt.plane(), new Vec3(0, 1, 0));
        // Face-on to the star gives 1.0, edge-on gives 0.12; a star that is not alive leaves a
        // flat 0.015.
        double daylight = ImpactRuntime.alive(system, 0) ? 0.12 + 0.88 * Math.abs(normal.dot(sun.subtract(center).normalize())) : 0.015;
        // 0 at 35 planet radii or farther, 1 at 15 or nearer; at 25 radii it is 0.5, and both
        // sheets and grains are drawn, faded against each other.
        double transition = Math.clamp((35 - distance / radius) / 20, 0, 1);
        double squareEdge = 128 * radius / distance;
        // Below one unit of apparent size the ring gets only four bands.
        int radialBands = squareEdge < 1 ? RADIAL / 4 : RADIAL;
        // At radius/distance 0.01 this is 0.1*2048≈205, clamped to 96; at 1e-4 it is about 21,
        // raised to 24.
        int arcSegments = Math.clamp((int) Math.ceil(Math.sqrt(radius / distance) * GRAINS), 24, SEGMENTS);
        int vertices = 0;
        for (int radialBand = 0; transition < 1 && radialBand < radialBands; radialBand++) {
            double radialFraction = (radialBand + .5) / radialBands;
            double r0 = radius * (belt.inner() + (belt.outer() - belt.inner()) * radialBand / radialBands);
            double r1 = radius * (belt.inner() + (belt.outer() - belt.inner()) * (radialBand + 1) / radialBands);
            for (int arcSegment = 0; arcSegment < arcSegments; arcSegment++) {
                double v0 = arcSegment * Math.PI * 2 / arcSegments;
                double v1 = (arcSegment + 1) * Math.PI * 2 / arcSegments;
                var middle = belt.at((r0 + r1) * .5, (v0 + v1) * .5);
                // Tests the cell midpoint, so a whole cell lands in one pass.
                if (middle.dot(eye) > 0 != near) continue;
                // Shadow factor for the star's light, with the planet as occluder.
                double transmission = StellarIllumination.transmission(
                    center.add(middle),
                    sun,
                    ClientUniverse.catalog().system(system).bodies().getFirst().radiusBlocks()
                        / 4.508364648312666E06,
                    center,
                    radius
                );
                // Brightness runs from 0.015 in full shadow up to daylight when unshadowed.
                int shaded = shade(belt.color(radialFraction), .015 + (daylight - .015) * transmission);
                // Fades out as grains fade in; a zero alpha cell is skipped.
                int alpha = (int) (130.0 * belt.density(radialFraction) * (1 - transition));
                if (alpha == 0) continue;
                var points = new Vec3[] {
                    belt.at(r0, v0),
                    belt.at(r1, v0),
                    belt.at(r1, v1),
                    belt.at(r0, v1)
                };
                // The second pass reverses the corner order, so the quad shows from either side.
                for (int side = 0; side < 2; side++)
                    for (int corner = 0; corner < 4; corner++) {
                        vertex(
                            buffer,
                            matrix,
                            UniverseTravel.rotate(view, center.add(points[side == 0 ? corner : 3 - corner]).subtract(observer)).scale(factor),
                            shaded,
                            alpha
                        );
                        vertices++;
                    }
            }
        }
        if (transition > 0) for (int rockIndex = 0; rockIndex < GRAINS; rockIndex++) {
            // Rocks already removed for this slot are not drawn.
            if (ClientAsteroidBelt.removed(system, RingAsteroids.slot(body, rockIndex))) continue;
            var rock = RingAsteroids.grain(belt, rockIndex, mass, radius, seconds);
            if (rock.position().dot(eye) > 0 != near) continue;
            var world = center.add(rock.position());
            var relativeToPlanet = rock.position();
            var relativeToViewer = world.subtract(observer);
            // Skipped when firstSphereEntry reports a nonnegative entry into the planet sphere on
            // the way from observer to rock.
            if (TravelIntersection.firstSphereEntry(
                observer.x,
                observer.y,
                observer.z,
                center.x + relativeToPlanet.x,
                center.y + relativeToPlanet.y,
                center.z + relativeToPlanet.z,
                center.x,
                center.y,
                center.z,
                radius
            ) >= 0) continue;
            double transmission = StellarIllumination.transmission(
                world,
                sun,
                ClientUniverse.catalog().system(system).bodies().getFirst().radiusBlocks()
                    / 4.508364648312666E06,
                center,
                radius
            );
            int shaded = shade(rock.color(), .015 + (daylight - .015) * transmission);
            // A rock wider than 0.001 of its distance becomes solid geometry instead of a sprite.
            if (rock.radius() / relativeToViewer.length() > 0.001) {
                vertices += solidRock(buffer, matrix, view, relativeToViewer, rock.radius(), factor, shaded, (int) (255 * transition));
                continue;
            }
            var position = UniverseTravel.rotate(view, relativeToViewer).scale(factor);
            // The floor grows with planet distance so far grains keep a minimum sprite size.
            double size = Math.max(rock.radius() * factor, .007 * factor * distance / 128);
            var side = new Vec3(position.z, 0, -position.x).normalize().scale(size);
            // A position straight above or below the camera leaves side zero, so a fixed
            // horizontal axis is used.
            if (side.lengthSqr() < 1e-15) side = new Vec3(size, 0, 0);
            // Perpendicular to both the view ray and side, giving a camera-facing square.
            var up = position.normalize().cross(side).normalize().scale(size);
            var sprite = new Vec3[] {
                position.subtract(side).subtract(up),
                position.subtract(side).add(up),
                position.add(side).add(up),
                position.add(side).subtract(up)
            };
            for (int front = 0; front < 2; front++)
                for (int vertex = 0; vertex < 4; vertex++) {
                    vertex(buffer, matrix, sprite[front == 0 ? vertex : 3 - vertex], shaded, (int) (255 * transition));
                    vertices++;
                }
        }
        return vertices;
    }

    /**
     * Builds an octahedron as eight triangles, each a quad with its last corner repeated, in both
     * windings, for 64 vertices.
     */
    private static int solidRock(BufferBuilder buffer, Matrix4f matrix, Quaterniond view, Vec3 position, double radius, double factor, int color, int alpha) {
        var equator = new Vec3[] {
            new Vec3(radius, 0, 0),
            new Vec3(0, 0, radius),
            new Vec3(-radius, 0, 0),
            new Vec3(0, 0, -radius)
        };
        int vertices = 0;
        for (var pole : new int[] { -1, 1 }) for (int side = 0; side < 4; side++) {
            var top = new Vec3(0, pole * radius, 0);
            var a = equator[side];
            var b = equator[(side + 1) % equator.length];
            var corners = new Vec3[] { top, a, b, b };
            // Side 0 gets 0.7375 of the color and side 3 the full color, so facets differ.
            int tint = shade(color, .65 + .35 * (side + 1) / (double) equator.length);
            for (int front = 0; front < 2; front++) for (var corner : front == 0 ? corners : new Vec3[] { b, b, a, top }) {
                vertex(buffer, matrix, UniverseTravel.rotate(view, position.add(corner)).scale(factor), tint, alpha);
                vertices++;
            }
        }
        return vertices;
    }

    /**
     * Scales each 8-bit channel and truncates; any bits above blue's 24 are dropped.
     */
    private static int shade(int color, double illumination) {
        int red = (int) (((color >> 16) & 255) * illumination);
        int green = (int) (((color >> 8) & 255) * illumination);
        int blue = (int) ((color & 255) * illumination);
        return (red << 16) | (green << 8) | blue;
    }

    /**
     * Splits the packed RGB back into channels for setColor.
     */
    private static void vertex(BufferBuilder buffer, Matrix4f matrix, Vec3 point, int color, int alpha) {
        UniverseRenderer.vertex(buffer, matrix, point).setColor(
            (color >> 16) & 255,
            (color >> 8) & 255,
            color & 255,
            alpha
        );
    }

    private RingRenderer() {}
}
