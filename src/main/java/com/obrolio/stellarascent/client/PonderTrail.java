/*
 * Draws a motion trail in a Ponder scene. Each tick samples the current position, powered flag,
 * color and style into a TrailPath; renderLast walks consecutive points and emits quads into the
 * lightning render type, fading each end by TrailPath.alpha of its age. The fields are
 * package-visible so scene code can move the emitter or change its look mid-scene, and the style
 * and color stored with the newer point of a pair decide how that segment is drawn.
 */
package com.obrolio.stellarascent.client;

import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.List;

import net.createmod.ponder.api.element.PonderSceneElement;
import net.createmod.ponder.api.level.PonderLevel;
import net.createmod.ponder.foundation.PonderScene;
import net.createmod.ponder.foundation.element.PonderElementBase;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

final class PonderTrail extends PonderElementBase implements PonderSceneElement {
    final TrailPath path = new TrailPath();
    Vec3 position = new Vec3(4.5, 2.5, 4.01);
    boolean powered;
    int color = 0x35D8FF;
    String style = "ribbon";
    private int time;
    PonderTrail() { setVisible(true); }
    @Override public void tick(PonderScene scene) {
        time = scene.getCurrentTime();
        path.sample(position, time, powered, color, style);
    }
    @Override public void renderFirst(PonderLevel world, MultiBufferSource buffer, GuiGraphics g, float pt) {}
    @Override public void renderLayer(PonderLevel world, MultiBufferSource buffer, RenderType type, GuiGraphics g, float pt) {}
    @Override public void renderLast(PonderLevel world, MultiBufferSource buffer, GuiGraphics g, float pt) {
        List<TrailPath.Point> points = path.points();
        VertexConsumer v = buffer.getBuffer(RenderType.lightning());
        Matrix4f mat = g.pose().last().pose();
        for (int i = 1; i < points.size(); i++) {
            var a = points.get(i - 1); var b = points.get(i);
            // Points on different strips are never joined, so a break in the trail is not bridged
            // by a segment.
            if (a.strip() != b.strip()) continue;
            // Each end gets its own alpha from its age in ticks, so a segment fades gradually
            // along its length.
            double alpha = TrailPath.alpha(time + pt - b.tick()); double aa = TrailPath.alpha(time + pt - a.tick());
            // Dots keep only points whose tick is a multiple of 3; ticks 9 and 12 draw, while 10
            // and 11 are skipped.
            if (b.style().equals("dots") && (long) b.tick() % 3 != 0) continue;
            // The side vector is perpendicular to the step and to the tilted axis (0, 1, 0.6),
            // which sets the direction the ribbon's width lies in.
            Vec3 side = BeamVisibility.unit(b.position().subtract(a.position()).cross(new Vec3(0, 1, 0.6)));
            // If the side vector comes back shorter than about 0.32, the x axis is used instead.
            if (side.lengthSqr() < 0.1) side = new Vec3(1, 0, 0);
            if (b.style().equals("dots")) {
                // A dot is two crossed quads, each 0.11 across, centred on the newer point only.
                ribbon(v, mat, b.position().add(0, -0.055, 0), b.position().add(0, .055, 0), new Vec3(.055, 0, 0), b.color(), alpha, alpha);
                ribbon(v, mat, b.position().add(0, 0, -.055), b.position().add(0, 0, .055), new Vec3(0, .055, 0), b.color(), alpha, alpha);
            } else if (b.style().equals("twin")) {
                // Twin draws two thin ribbons, each 0.11 to one side of the path, with a
                // half-width of 0.028.
                for (int sign : new int[]{-1, 1}) {
                    Vec3 o = side.scale(sign * .11);
                    ribbon(v, mat, a.position().add(o), b.position().add(o), side.scale(.028), b.color(), aa, alpha);
                }
            } else {
                // A comet ribbon is widest where it is freshest, from a half-width of 0.035 at
                // alpha 0 to 0.135 at alpha 1; other styles use a fixed 0.06.
                double half = b.style().equals("comet") ? 0.035 + .1 * alpha : .06;
                ribbon(v, mat, a.position(), b.position(), side.scale(half), b.color(), aa, alpha);
            }
        }
    }
    /**
     * Emits one quad in the order a-side, a+side, b+side, b-side, with alpha aa at the a end and
     * ab at the b end.
     */
    private static void ribbon(VertexConsumer v, Matrix4f mat, Vec3 a, Vec3 b, Vec3 side, int color, double aa, double ab) {
        vertex(v, mat, a.subtract(side), color, aa); vertex(v, mat, a.add(side), color, aa);
        vertex(v, mat, b.add(side), color, ab); vertex(v, mat, b.subtract(side), color, ab);
    }
    private static void vertex(VertexConsumer v, Matrix4f mat, Vec3 p, int c, double a) {
        // The color is read as 0xRRGGBB, and alpha is scaled to at most 225.
        v.addVertex(mat, (float) p.x, (float) p.y, (float) p.z).setColor((c >> 16) & 0xFF, (c >> 8) & 0xFF, c & 0xFF, (int) (225 * a));
    }
}
