/*
 * Lets trail rendering skip segments that are seen through an Immersive Portals opening. Once per
 * render-stage event, apertures collects the loaded portals as camera-relative rectangles. The
 * result is cached, so further calls for the same event reuse it. visible then cuts a segment's
 * 0..1 parameter range wherever that part lies beyond a rectangle as seen from the camera.
 */
package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.world.portal.ImmersivePortalAccess;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

final class PortalTrailOcclusion {
    /**
     * Portal opening relative to the camera.
     */
    record Aperture(Vec3 center, Vec3 right, Vec3 up, double width, double height) {
    }

    /**
     * A kept interval of the segment parameter, where 0 is a and 1 is b.
     */
    record Span(double from, double to) {
    }

    /**
     * Identity of the last event served. Any other event object triggers a rebuild.
     */
    private static Object frame;
    private static List<Aperture> apertures = List.of();

    static List<Aperture> apertures(RenderLevelStageEvent event) {
        if (frame == event) return apertures;
        frame = event;
        Entity current = PortalViewClient.renderingPortal();
        // The exit is the destination of the portal being rendered, and null when no portal view
        // is in progress.
        Vec3 exit = current == null ? null : ImmersivePortalAccess.vector(current, "getDestPos");
        ClientLevel level = Minecraft.getInstance().level;
        List<Aperture> list = new java.util.ArrayList<>();
        // Without a level or the Immersive Portals mod, the result is an empty list.
        if (level != null && ModList.get().isLoaded("immersive_portals")) {
            for (Entity entity : level.entitiesForRendering()) {
                if (!ImmersivePortalAccess.isPortal(entity)) continue;
                Vec3 origin = ImmersivePortalAccess.vector(entity, "getOriginPos");
                // Skip the portal being rendered and any portal at its exit.
                if (entity == current || (exit != null && origin.distanceToSqr(exit) < 4)) continue;
                Vec3 center = origin.subtract(event.getCamera().getPosition());
                // Portals beyond 1024 blocks, or at the camera position itself, are dropped.
                if (center.lengthSqr() > 1024.0 * 1024 || center.lengthSqr() < 1.0e-8) continue;
                list.add(new Aperture(center, ImmersivePortalAccess.vector(entity, "getAxisW"),
                        ImmersivePortalAccess.vector(entity, "getAxisH"),
                        ImmersivePortalAccess.number(entity, "getWidth"),
                        ImmersivePortalAccess.number(entity, "getHeight")));
            }
        }
        return apertures = List.copyOf(list);
    }

    /**
     * Removes the parts of a camera-relative segment that lie behind one of the apertures.
     */
    static List<Span> visible(Vec3 a, Vec3 b, List<Aperture> portals) {
        List<Span> visible = new java.util.ArrayList<>();
        // The whole segment starts visible, and each aperture can only remove pieces from it.
        visible.add(new Span(0, 1));
        for (Aperture p : portals) {
            // The plane normal is right × up. It is flipped below so that depth is the positive
            // camera-to-plane distance.
            Vec3 n = p.right.cross(p.up);
            double depth = p.center.dot(n);
            if (depth < 0) {
                n = n.scale(-1);
                depth = -depth;
            }
            // A plane through the camera is seen edge-on and hides nothing.
            if (depth < 1.0e-5) continue;
            double da = a.dot(n), db = b.dot(n), cr = p.center.dot(p.right), cu = p.center.dot(p.up);
            // Five linear functions of the segment parameter, each non-negative where a point is
            // hidden. The first is beyond the plane. The other four place the point's projection
            // onto the plane within half the width or height of the center, with the division by
            // the point's depth multiplied out.
            double[] start = {da - depth, (cr + p.width / 2) * da - depth * a.dot(p.right),
                    depth * a.dot(p.right) - (cr - p.width / 2) * da,
                    (cu + p.height / 2) * da - depth * a.dot(p.up),
                    depth * a.dot(p.up) - (cu - p.height / 2) * da};
            double[] end = {db - depth, (cr + p.width / 2) * db - depth * b.dot(p.right),
                    depth * b.dot(p.right) - (cr - p.width / 2) * db,
                    (cu + p.height / 2) * db - depth * b.dot(p.up),
                    depth * b.dot(p.up) - (cu - p.height / 2) * db};
            // Intersects the five half-ranges into [lo, hi]. Example: start[0] = -1 and end[0] = 1
            // give delta 2, so lo becomes 0.5.
            double lo = 0, hi = 1;
            for (int i = 0; i < 5; i++) {
                double delta = end[i] - start[i];
                // A function that does not change along the segment and is negative everywhere
                // rules out the whole segment, so hi = -1 forces lo > hi.
                if (Math.abs(delta) < 1.0e-12) {
                    if (start[i] < 0) {
                        hi = -1;
                    }
                } else if (delta > 0) lo = Math.max(lo, -start[i] / delta);
                else hi = Math.min(hi, -start[i] / delta);
            }
            // The segment never lies behind this aperture.
            if (lo > hi) continue;
            List<Span> next = new java.util.ArrayList<>();
            for (Span s : visible) {
                // Spans disjoint from [lo, hi] survive whole. Others keep only the parts before lo
                // and after hi.
                if (hi < s.from || lo > s.to) {
                    next.add(s);
                    continue;
                }
                if (lo > s.from) next.add(new Span(s.from, lo));
                if (hi < s.to) next.add(new Span(hi, s.to));
            }
            visible = next;
            // Once nothing is visible, the remaining apertures cannot change the result.
            if (visible.isEmpty()) break;
        }
        return visible;
    }

    private PortalTrailOcclusion() {
    }
}
