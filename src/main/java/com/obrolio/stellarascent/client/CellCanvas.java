/*
 * Builds the diagram of a cell, or a lone organelle icon, as a flat list of coloured vertices in
 * local units, which draw then replays into the GUI quad buffer through the current pose. The
 * geometry is computed once, when the canvas is constructed. Every shape is reduced to quads of
 * four vertices: disc and blob emit fan wedges with the last vertex repeated, and line emits a
 * thick rectangle. ring is separate and writes an arc straight into the buffer on every call
 * without touching any canvas.
 */
package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.world.genetics.CellMorphology;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.SplittableRandom;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.RenderType;

import org.joml.Matrix4f;

/** Pre-built quad geometry of a cell diagram, replayed through the GUI render type. */
final class CellCanvas {
    /**
     * Coordinates are kept as floats because they are handed unchanged to the vertex consumer.
     */
    private record Vertex(float x, float y, int colour) {}

    /**
     * Holds four vertices per quad in painter's order, so later entries are drawn over earlier
     * ones.
     */
    private final ArrayList<Vertex> vertices = new ArrayList<>();

    CellCanvas(CellMorphology.Cell cell) {
        // Seeding from the cell makes the same cell always give the same picture. The order of the
        // nextDouble calls (phase first, then four per speck) fixes the layout, so reordering them
        // changes every diagram.
        SplittableRandom local = new SplittableRandom(cell.seed());
        double phase = local.nextDouble() * 6.28;
        // Four nested outlines share one phase and shrink from 451x313 to 420x281. Each smaller
        // one is painted over the last, leaving the larger ones visible as rims. The plant flag
        // switches on the ribbed outline.
        blob(0, 0, 451, 313, phase, cell.plant() ? 0xff193c43 : 0xff173947, 0xff11303d, cell.plant());
        blob(0, 0, 442, 303, phase, 0xff6eaeb0, 0xff456f7c, cell.plant());
        blob(0, 0, 433, 294, phase, 0xff153d49, 0xff285f68, cell.plant());
        blob(0, 0, 420, 281, phase, 0xff28505b, 0xff17414e, cell.plant());
        for (CellMorphology.Grain g : cell.grains()) {
            // Each grain gets a translucent halo 2 units wider, drawn before its own translucent
            // body.
            disc(g.x(), g.y(), g.radius() + 2, g.radius() + 2, 0x173d9ea3);
            disc(g.x(), g.y(), g.radius(), g.radius(), 0x485e929a);
        }
        blob(-65, 20, 92, 83, phase + 2, 0xff7780af, 0xff3a557e, false);
        blob(-65, 20, 85, 76, phase + 2, 0xff2b3d60, 0xff3c5278, false);
        for (int i = 0; i < 18; i++) {
            double angle = local.nextDouble() * 6.28;
            // Specks land 10 to 63 units from (-65, 20), with the vertical offset scaled by 0.8 so
            // the scatter is flatter than it is wide.
            double r = local.nextDouble(10, 63);
            disc(-65 + Math.cos(angle) * r, 20 + Math.sin(angle) * r * 0.8, local.nextDouble(3, 8), local.nextDouble(2, 5), 0x996b75a8);
        }
        disc(-48, 34, 22, 18, 0xffaaa1d3);
        disc(-46, 32, 15, 12, 0xff5c4d87);
        disc(-51, 28, 4, 3, 0xffd2bfe3);
        for (int i = 0; i < 64; i++) {
            double a = i * Math.PI / 32;
            // The 64 dots are spaced pi/32 apart on the plain 433x294 ellipse, so they follow the
            // third outline without its wobble.
            disc(433 * Math.cos(a), 294 * Math.sin(a), 3, 3, 0xff91b5ad);
        }
        // Organelles are added last so they sit on top of the membrane, grains and the body at
        // (-65, 20).
        for (CellMorphology.Structure s : cell.structures()) organelle(s.x(), s.y(), s.style(), 1.0);
    }

    /**
     * The private constructor leaves the list empty, so the icon holds a single organelle centred
     * on the origin at scale 1.
     */
    static CellCanvas icon(CellMorphology.Style style) {
        CellCanvas canvas = new CellCanvas();
        canvas.organelle(0, 0, style, 1.0);
        return canvas;
    }

    private CellCanvas() {}

    private void organelle(double x, double y, CellMorphology.Style s, double scale) {
        // Remembering where this organelle's vertices begin lets the final rotation touch only
        // them.
        int start = vertices.size();
        double r = 19 * scale;
        double phase = s.phase();
        int core = s.colour();
        // For example, a channel of 0x80 becomes 51 in dark (0.40) and 149 in light (1.17); the
        // light value is capped at 255.
        int dark = tint(core, 0.40), light = tint(core, 1.17);
        // This translucent halo, 7 units beyond the radius, sits under every family.
        disc(x, y, r + 7, r + 7, 0x153ac4c0);
        switch (s.family()) {
            case 0 -> {
                blob(x, y, r * 1.1, r * 0.68, phase, dark, core, false);
                for (int i = -3; i <= 3; i++) {
                    double ox = x + i * 4;
                    line(ox - 2, y - 6, ox + 2, y + 6, 2 * scale, dark);
                    line(ox + 2, y + 6, ox + 5, y - 5, 1.3 * scale, light);
                }
            }
            case 2 -> {
                // With lobes = 5 there are 5 crystals, and their offsets (i - 2) * 5 * scale run
                // from -10 to 10. Each step away from the middle shortens the half-width by 12%.
                int crystals = 4 + s.lobes() % 4;
                for (int i = 0; i < crystals; i++) {
                    double offset = (i - (crystals - 1) * 0.5) * scale * 5;
                    double half = r * (1 - Math.abs(i - (crystals - 1) * 0.5) * 0.12);
                    line(x - half, y + offset + 3, x, y + offset - 1, 4 * scale, dark);
                    line(x, y + offset - 1, x + half, y + offset + 3, 4 * scale, core);
                    disc(x + half + 4, y + offset + 3, 2.6 * scale, 2.6 * scale, light);
                }
            }
            case 1 -> {
                for (int i = 0; i < s.lobes(); i++) {
                    // The lobes are spaced evenly around the centre. If lobes is 0, the loop does
                    // not run and only the central disc remains.
                    double a = phase + i * 6.28 / s.lobes();
                    double ox = x + Math.cos(a) * r * 0.6, oy = y + Math.sin(a) * r * 0.6;
                    disc(ox, oy, r * 0.42, r * 0.42, dark);
                    disc(ox - scale, oy - scale, r * 0.30, r * 0.30, core);
                    disc(ox - 2 * scale, oy - 2 * scale, 2 * scale, 2 * scale, light);
                }
                disc(x, y, 5 * scale, 5 * scale, light);
            }
            case 3 -> {
                for (int i = 0; i < 30; i++) {
                    // The spiral turns 0.34 rad and grows 0.55 per segment from radius 3. At scale
                    // 1 the last segment (i = 29) runs from 18.95 to 19.5, roughly r.
                    double a = i * 0.34 * scale + phase;
                    double r0 = (3 + i * 0.55) * scale;
                    line(x + Math.cos(a) * r0, y + Math.sin(a) * r0, x + Math.cos(a + 0.34 * scale) * (r0 + 0.55 * scale), y + Math.sin(a + 0.34 * scale) * (r0 + 0.55 * scale), 4 * scale, core);
                }
                disc(x, y, 3 * scale, 3 * scale, light);
            }
            case 6 -> {
                for (int i = 0; i < 12; i++) {
                    // The twelve rungs step r/5.5 down from y - r, so the last (i = 11) lands at y
                    // + r.
                    double oy = y - r + i * r / 5.5;
                    double ox = Math.sin(phase + i * 0.85) * r * 0.6;
                    line(x + ox, oy, x - ox, oy, 1.8 * scale, dark);
                    disc(x + ox, oy, 2.5 * scale, 2.5 * scale, core);
                    disc(x - ox, oy, 2.5 * scale, 2.5 * scale, light);
                }
            }
            case 5 -> {
                blob(x, y, r, r * 0.85, phase, core, dark, false);
                blob(x, y, r * 0.75, r * 0.61, phase, 0xff1b3d4b, tint(core, 0.54), false);
                for (int i = 0; i < s.lobes() - 1; i++) {
                    double a = phase + i * 2.4;
                    disc(x + Math.cos(a) * r * 0.41, y + Math.sin(a) * r * 0.35, 3 * scale, 3 * scale, light);
                }
            }
            case 4 -> {
                for (int i = 0; i < s.lobes(); i++) {
                    double a = phase + i * 6.28 / s.lobes();
                    double nx = Math.cos(a), ny = Math.sin(a);
                    line(x, y, x + nx * r, y + ny * r, 3 * scale, core);
                    disc(x + nx * r, y + ny * r, 3.2 * scale, 3.2 * scale, light);
                    // The barb runs from 0.7r to 0.5r, pushed sideways along the perpendicular by
                    // a fixed 5 units that scale does not change.
                    line(x + nx * r * 0.7, y + ny * r * 0.7, x + nx * r * 0.5 - ny * 5, y + ny * r * 0.5 + nx * 5, 1.5 * scale, core);
                }
                disc(x, y, 7 * scale, 7 * scale, dark);
                disc(x, y, 3 * scale, 3 * scale, light);
            }
            // This branch covers every family value not listed above.
            default -> {
                for (int i = 0; i < s.lobes(); i++) {
                    double a = phase + i * 6.28 / s.lobes();
                    double ox = x + Math.cos(a) * r * 0.75, oy = y + Math.sin(a) * r * 0.75;
                    line(x - 4 * scale, y - 4 * scale, ox, oy, 4 * scale, core);
                    disc(ox, oy, 5 * scale, 4 * scale, dark);
                    disc(ox - scale, oy - scale, 3 * scale, 2 * scale, light);
                }
                disc(x - 4 * scale, y - 4 * scale, 5 * scale, 5 * scale, core);
            }
        }
        // Rotate everything the organelle added about its centre by its phase.
        double rotation = phase, cosR = Math.cos(rotation), sinR = Math.sin(rotation);
        // A standard 2D rotation about (x, y) by the style's phase is applied to this organelle's
        // vertices and to none added earlier.
        for (int i = start; i < vertices.size(); i++) {
            Vertex v = vertices.get(i);
            double dx = v.x - x, dy = v.y - y;
            vertices.set(i, new Vertex((float)(x + dx * cosR - dy * sinR), (float)(y + dx * sinR + dy * cosR), v.colour));
        }
    }

    void draw(GuiGraphics g) {
        // Vertices are sent in list order, so each run of four forms one quad in the GUI render
        // type. The caller's pose matrix supplies the translation and scale.
        VertexConsumer o = g.bufferSource().getBuffer(RenderType.gui());
        Matrix4f pose = g.pose().last().pose();
        for (Vertex v : vertices) o.addVertex(pose, v.x, v.y, 0).setColor(v.colour);
    }

    /** Draws a clockwise arc from the top covering the given fraction of a full ring. */
    static void ring(GuiGraphics g, double centreX, double centreY, double radius, double progress, int colour) {
        VertexConsumer o = g.bufferSource().getBuffer(RenderType.gui());
        Matrix4f pose = g.pose().last().pose();
        // A full circle is 72 segments of 5 degrees. For progress 0.1, steps = ceil(7.2) = 8, and
        // the eighth segment is cut short at the end angle by the min below.
        int steps = Math.max(1, (int)Math.ceil(72 * progress));
        for (int i = 0; i < steps; i++) {
            double a = -Math.PI / 2 + i * Math.PI * 2 / 72;
            double b = Math.min(-Math.PI / 2 + progress * Math.PI * 2, a + Math.PI * 2 / 72);
            // With progress 0 the single forced step has b equal to a and stops here, so nothing
            // is drawn.
            if (b <= a) break;
            double[][] pts = {
                {centreX + Math.cos(a) * (radius - 1.0), centreY + Math.sin(a) * (radius - 1.0)},
                {centreX + Math.cos(b) * (radius - 1.0), centreY + Math.sin(b) * (radius - 1.0)},
                {centreX + Math.cos(b) * (radius + 1.0), centreY + Math.sin(b) * (radius + 1.0)},
                {centreX + Math.cos(a) * (radius + 1.0), centreY + Math.sin(a) * (radius + 1.0)}
            };
            for (double[] p : pts) o.addVertex(pose, (float)p[0], (float)p[1], 0).setColor(colour);
        }
    }

    /**
     * The input alpha is dropped and the result is always opaque. Each RGB channel is multiplied
     * and capped at 255.
     */
    private static int tint(int c, double m) { return 0xff000000 | (int)Math.min(255, ((c >> 16) & 255) * m)<<16 | (int)Math.min(255, ((c >> 8) & 255) * m)<<8 | (int)Math.min(255, (c & 255) * m); }
    private void vertex(double x, double y, int c) { vertices.add(new Vertex((float)x, (float)y, c)); }
    /**
     * Draws 24 wedges of 15 degrees, each sent as a quad whose fourth vertex repeats the third, so
     * it shows as a triangle.
     */
    private void disc(double x, double y, double rx, double ry, int c) {
        for (int i = 0; i < 24; i++) {
            double a = i * Math.PI / 12, b = (i + 1) * Math.PI / 12;
            vertex(x, y, c); vertex(x + Math.cos(b) * rx, y + Math.sin(b) * ry, c); vertex(x + Math.cos(a) * rx, y + Math.sin(a) * ry, c); vertex(x + Math.cos(a) * rx, y + Math.sin(a) * ry, c);
        }
    }
    /**
     * Draws 96 wedges of 3.75 degrees with the centre colour at the hub and the edge colour on the
     * rim, so vertex colour interpolation gives a radial gradient. shape scales the radius of each
     * rim point.
     */
    private void blob(double x, double y, double rx, double ry, double phase, int edge, int centre, boolean plant) {
        for (int i = 0; i < 96; i++) {
            double a = i * Math.PI / 48, b = (i + 1) * Math.PI / 48;
            double ra = shape(a, phase, plant), rb = shape(b, phase, plant);
            vertex(x, y, centre);
            vertex(x + Math.cos(b) * rx * rb, y + Math.sin(b) * ry * rb, edge);
            vertex(x + Math.cos(a) * rx * ra, y + Math.sin(a) * ry * ra, edge);
            vertex(x + Math.cos(a) * rx * ra, y + Math.sin(a) * ry * ra, edge);
        }
    }
    /**
     * Plant outlines swing between 0.965 and 1.115 of the radius, and the two sine terms add at
     * most about plus or minus 0.04.
     */
    private static double shape(double a, double phase, boolean plant) {
        // Plants get four broad ribs; every outline gets a slight phase-dependent wobble.
        return (plant ? 1.04 - 0.075 * Math.cos(a * 4) : 1)
                + 0.022 * Math.sin(a * 5 + phase) + 0.018 * Math.sin(a * 3 - phase);
    }
    private void line(double ax, double ay, double bx, double by, double width, int c) {
        // The length floor keeps a zero-length line from dividing by zero; it then collapses to a
        // degenerate quad.
        double vx = bx - ax, vy = by - ay, length = Math.max(0.001, Math.hypot(vx, vy));
        // The perpendicular is scaled to half the width, so the two sides lie width/2 on either
        // side of the segment.
        double nx = -vy * width / length * 0.5, ny = vx * width / length * 0.5;
        vertex(ax - nx, ay - ny, c); vertex(ax + nx, ay + ny, c); vertex(bx + nx, by + ny, c); vertex(bx - nx, by - ny, c);
    }
}
