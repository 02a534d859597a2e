/*
 * Static helpers that emit coloured quads straight into a vertex consumer under the current pose.
 * quad splits a packed RGB colour into channels and adds four vertices; ring and cube build their
 * shapes only from quad calls. Nothing is cached, so every call adds new vertices to the buffer.
 */
package com.obrolio.stellarascent.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import org.joml.Matrix4f;

final class RadioInstrumentGeometry {
    /**
     * Adds four vertices in the order given, using the top pose's matrix; colour is 0xRRGGBB and
     * alpha is passed separately, with the bits above the blue, green and red bytes ignored.
     */
    static void quad(VertexConsumer consumer, PoseStack pose,
            double x1, double y1, double z1, double x2, double y2, double z2,
            double x3, double y3, double z3, double x4, double y4, double z4,
            int colour, int alpha) {
        Matrix4f matrix = pose.last().pose();
        consumer.addVertex(matrix, (float) x1, (float) y1, (float) z1).setColor((colour >> 16) & 255, (colour >> 8) & 255, colour & 255, alpha);
        consumer.addVertex(matrix, (float) x2, (float) y2, (float) z2).setColor((colour >> 16) & 255, (colour >> 8) & 255, colour & 255, alpha);
        consumer.addVertex(matrix, (float) x3, (float) y3, (float) z3).setColor((colour >> 16) & 255, (colour >> 8) & 255, colour & 255, alpha);
        consumer.addVertex(matrix, (float) x4, (float) y4, (float) z4).setColor((colour >> 16) & 255, (colour >> 8) & 255, colour & 255, alpha);
    }

    /**
     * Flat ring in the XY plane at Z = depth, made of 32 quads, each spanning PI / 16 radians,
     * which together close the full circle.
     */
    static void ring(VertexConsumer consumer, PoseStack pose, double radius, double thickness, double depth, int colour, int alpha) {
        for (int segment = 0; segment < 32; ++segment) {
            double a1 = Math.PI * segment / 16;
            double a2 = Math.PI * (segment + 1) / 16;
            // thickness is a half-width: radius 1 and thickness 0.1 give an annulus from 0.9 to
            // 1.1.
            double innerA = radius - thickness;
            double outerA = radius + thickness;
            quad(consumer, pose, Math.cos(a1) * innerA, Math.sin(a1) * innerA, depth,
                    Math.cos(a1) * outerA, Math.sin(a1) * outerA, depth,
                    Math.cos(a2) * outerA, Math.sin(a2) * outerA, depth,
                    Math.cos(a2) * innerA, Math.sin(a2) * innerA, depth, colour, alpha);
        }
    }

    /**
     * Axis-aligned box centred on the given point with full dimensions width, height and length;
     * all six faces are drawn opaque with alpha 255.
     */
    static void cube(VertexConsumer consumer, PoseStack pose,
            double centreX, double centreY, double centreZ,
            double width, double height, double length, int colour) {
        // Example: centre X 0 and width 2 give faces at x = -1 and x = 1.
        double x1 = centreX - width / 2;
        double x2 = centreX + width / 2;
        double y1 = centreY - height / 2;
        double y2 = centreY + height / 2;
        double z1 = centreZ - length / 2;
        double z2 = centreZ + length / 2;
        quad(consumer, pose, x1, y1, z1, x2, y1, z1, x2, y2, z1, x1, y2, z1, colour, 255);
        quad(consumer, pose, x1, y2, z2, x2, y2, z2, x2, y1, z2, x1, y1, z2, colour, 255);
        quad(consumer, pose, x1, y1, z2, x2, y1, z2, x2, y1, z1, x1, y1, z1, colour, 255);
        quad(consumer, pose, x1, y2, z1, x2, y2, z1, x2, y2, z2, x1, y2, z2, colour, 255);
        quad(consumer, pose, x1, y1, z2, x1, y1, z1, x1, y2, z1, x1, y2, z2, colour, 255);
        quad(consumer, pose, x2, y2, z2, x2, y2, z1, x2, y1, z1, x2, y1, z2, colour, 255);
    }

    /**
     * Private so the class holds only static helpers and is never instantiated.
     */
    private RadioInstrumentGeometry() {
    }
}
