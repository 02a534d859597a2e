/*
 * Keeps the beams of one sector and draws them into the sky each frame. `receive` replaces the
 * beam list, the viewer's sector and two side maps from a network tag, and those maps tie some
 * beams to a planet anchor or to a moving body. During rendering each beam is resolved to an
 * AU-space origin and direction. It is then drawn either as a tapered two-layer strip, sampled
 * outward from its closest point to the observer and cut where a body of the system blocks it, or
 * as a round marker when it is seen end-on or spans under a pixel. All state is static, and
 * nothing is drawn unless the stored sector equals the client's current system.
 */
package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.network.HugeFramePacket;
import com.obrolio.stellarascent.universe.CelestialProjection;
import com.obrolio.stellarascent.universe.UniverseRegistry;
import com.obrolio.stellarascent.universe.UniverseTravel;
import com.obrolio.stellarascent.world.StellarBeamData;
import com.obrolio.stellarascent.world.huge.WorldScale;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.mixinterface.clip_overwrite.ClipContextExtension;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4d;
import org.joml.Quaterniond;
import org.joml.Vector3d;
import org.lwjgl.opengl.GL11;

/**
 * Client renderer for sector beams; only beams of the active system are drawn.
 */
@EventBusSubscriber(modid = "stellarascent", value = Dist.CLIENT)
public final class StellarBeamSky {
    /**
     * Total quads drawn: strip quads plus one per marker entry.
     */
    static long drawnQuads;
    /**
     * Incremented twice per end-on beam, once for each of its two marker passes.
     */
    static long endOnQuads;
    /**
     * Strip quads whose projected ends both lie inside the clamped far distance.
     */
    static long nearDepthQuads;

    @SubscribeEvent
    public static void afterTerrain(RenderLevelStageEvent e) {
        // Runs only once the level has rendered, and only in the planetary view when the inner sky
        // is not in use.
        if (e.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL || !ClientUniverse.active()
                || !ClientSpaceState.planetary() || InnerSky.active()) return;
        // `render` divides by m11 to size a pixel, so a degenerate or non-finite projection skips
        // the whole frame.
        if (!e.getProjectionMatrix().isFinite()
                || Math.abs(e.getProjectionMatrix().m11()) < 1.0E-6) return;
        float partial = e.getPartialTick().getGameTimeDeltaPartialTick(false);
        CameraMonitorClient.captureTarget(Minecraft.getInstance()).bindWrite(false);
        RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
        // LEQUAL lets beam geometry pass at depths equal to what is already in the buffer.
        RenderSystem.depthFunc(GL11.GL_LEQUAL);
        // The model-view stack is set to identity because `vertex` applies the event's model-view
        // matrix itself.
        RenderSystem.getModelViewStack().pushMatrix().identity();
        RenderSystem.applyModelViewMatrix();
        try {
            Vec3 observer = ClientUniverse.renderObserver(e.getCamera().getPosition(), partial);
            Quaterniond view = ClientUniverse.cosmicToScene(partial);
            BeaconShipSky.render(e, observer, view);
            // Beacon ships are drawn first, then the beams, with the same observer and
            // cosmic-to-scene rotation.
            render(e, observer, view, 1d);
        } finally {
            // The finally block restores depth writes, culling and blending even if a render
            // throws, since `render` leaves depth writes off.
            RenderSystem.depthMask(true);
            RenderSystem.enableDepthTest();
            RenderSystem.enableCull();
            RenderSystem.defaultBlendFunc();
            RenderSystem.disableBlend();
            RenderSystem.getModelViewStack().popMatrix();
            RenderSystem.applyModelViewMatrix();
        }
    }

    /**
     * A marker disc: its view-space center, camera-aligned right and up half-extents, a packed RGB
     * color and the alpha at its center.
     */
    private record Locator(Vec3 center, Vec3 right, Vec3 up, int color, int alpha) {}
    /**
     * Ties a beam to a planet index, with point (in blocks) and axis given in the planet's
     * unrotated frame.
     */
    private record Anchor(int planet, Vec3 point, Vec3 axis) {}
    /**
     * Ties a beam to a body UUID and a frame session, with point and axis local to that body.
     */
    private record Emitter(UUID body, UUID frame, Vec3 point, Vec3 axis) {}
    /**
     * The observer's position in a body's unrotated frame, the inverse of that body's rotation,
     * and its radius, used by `hidden`.
     */
    private record Occluder(Vec3 eye, Quaterniond inverse, double radius) {}
    private static final Map<UUID, Anchor> anchors = new HashMap<>();
    private static final Map<UUID, Emitter> emitters = new HashMap<>();
    private static List<StellarBeamData.Beam> beams = List.of();
    /**
     * -1 until a snapshot arrives; drawing and `localHeight` require it to equal the client's
     * current system.
     */
    private static int sector = -1;

    /**
     * Also resets the beacon-ship layer, which shares the same network snapshots.
     */
    public static void reset() {
        beams = List.of();
        anchors.clear();
        emitters.clear();
        sector = -1;
        BeaconShipSky.reset();
    }

    static boolean contains(UUID id) {
        return beams.stream().anyMatch(b -> b.id().equals(id));
    }

    /** Current beam with its origin and direction resolved for this frame. */
    static StellarBeamData.Beam beam(UUID id, float partial) {
        // Returns null when no beam has this id; otherwise the beam passed through `resolved`.
        return beams.stream().filter(b -> b.id().equals(id)).findFirst()
                .map(b -> resolved(b, partial)).orElse(null);
    }

    public static void receive(CompoundTag t) {
        // A tag with "Remove" drops a single beam and its attachments while keeping the sector and
        // every other beam.
        if (t.hasUUID("Remove")) {
            UUID id = t.getUUID("Remove");
            beams = beams.stream().filter(b -> !b.id().equals(id)).toList();
            anchors.remove(id); emitters.remove(id);
            return;
        }
        // A full snapshot rebuilds everything: the beacon ships, the beam list, the sector and
        // both attachment maps.
        BeaconShipSky.receive(t);
        beams = StellarBeamData.load(t).beams();
        sector = t.getInt("ViewerSector"); anchors.clear(); emitters.clear();
        for (Tag raw : t.getList("Beams", Tag.TAG_COMPOUND)) {
            CompoundTag row = (CompoundTag) raw;
            // A row with AnchorPlanet becomes an anchor and is never also an emitter; an emitter
            // needs both UUIDs.
            if (row.contains("AnchorPlanet")) anchors.put(row.getUUID("Id"), new Anchor(row.getInt("AnchorPlanet"),
                    StellarBeamData.read(row, "Anchor"), StellarBeamData.read(row, "Axis")));
            else if (row.hasUUID("EmitterBody") && row.hasUUID("EmitterFrame"))
                emitters.put(row.getUUID("Id"), new Emitter(row.getUUID("EmitterBody"),
                        row.getUUID("EmitterFrame"),
                        StellarBeamData.read(row, "EmitterPoint"), StellarBeamData.read(row, "EmitterAxis")));
        }
    }

    /**
     * Returns the head distance of a beam with a negative stop, converted from AU to blocks. It
     * returns 0 for another system, an unknown id or a beam whose stop is set.
     */
    public static double localHeight(UUID id) {
        if (sector != ClientUniverse.system()) return 0;
        for (StellarBeamData.Beam b : beams)
            if (b.id().equals(id) && b.stop() < 0)
                return b.head(ClientUniverse.simulationTime()) * WorldScale.HUGE.blocksPerAU();
        return 0;
    }

    /**
     * Tries three sources in order, each taking over only if the one before fails. First, the
     * beacon-ship position of the emitter body. Next, the live sub-level pose, when the emitter's
     * frame session matches the active local huge world. Last, for beams with a negative stop, the
     * planet anchor rotated by the planet's current orientation. Otherwise the beam comes back
     * unchanged.
     */
    static StellarBeamData.Beam resolved(StellarBeamData.Beam b, float partial) {
        Emitter em = emitters.get(b.id());
        // Null when not in the local huge world, which rules out the sub-level branch.
        HugeFramePacket frame = ClientHugeWorld.local() ? ClientHugeWorld.active() : null;
        if (em != null) {
            Vec3 p = BeaconShipSky.point(em.body, em.point, partial);
            Vec3 a = BeaconShipSky.axis(em.body, em.axis, partial);
            if (p != null && a != null) return new StellarBeamData.Beam(
                    b.id(), b.sector(), p, a, b.start(), b.stop(), b.color());
        }
        if (em != null && frame != null && em.frame.equals(frame.session())) {
            ClientLevel world = Minecraft.getInstance().level;
            var container = world == null ? null : SubLevelContainer.getContainer(world);
            var sub = container == null ? null : container.getSubLevel(em.body);
            var ground = ClientHugeWorld.frame(partial);
            // The sub-level must exist and not be removed, and a ground frame must be available;
            // otherwise control falls through to the anchor case.
            if (sub instanceof ClientSubLevel body && !body.isRemoved() && ground != null) {
                var pose = body.renderPose(partial);
                Vector3d p = ground.sceneToAU(pose.transformPosition(
                        new Vector3d(em.point.x, em.point.y, em.point.z)));
                Vector3d a = ground.sceneToCosmic().transform(
                        pose.orientation().transform(new Vector3d(em.axis.x, em.axis.y, em.axis.z))).normalize();
                return new StellarBeamData.Beam(b.id(), b.sector(), new Vec3(p.x, p.y, p.z),
                        new Vec3(a.x, a.y, a.z), b.start(), b.stop(), b.color());
            }
        }
        Anchor a = anchors.get(b.id());
        // Anchors are applied only while the stop value is negative and the planet index is valid.
        if (b.stop() >= 0 || a == null || !UniverseRegistry.valid(a.planet)) return b;
        UniverseRegistry.Entry planet = UniverseRegistry.entry(a.planet);
        if (planet.system() != ClientUniverse.system()) return b;
        Quaterniond rotation = HugeBodyRotations.orientation(a.planet, ClientUniverse.renderTick());
        Vec3 axis = UniverseTravel.rotate(rotation, a.axis).normalize();
        // The rotated anchor point is in blocks, so it is scaled into AU before being added to the
        // planet's position.
        Vec3 origin = ClientUniverse.body(planet.body()).add(
                UniverseTravel.rotate(rotation, a.point).scale(1d / WorldScale.HUGE.blocksPerAU()));
        return new StellarBeamData.Beam(b.id(), b.sector(), origin, axis,
                b.start(), b.stop(), b.color());
    }

    public static void render(RenderLevelStageEvent e, Vec3 observer, Quaterniond view, double visibility) {
        // Occluders are built first, and only from alive bodies of the current system.
        if (sector != ClientUniverse.system() || beams.isEmpty()) return;
        ArrayList<Occluder> occluders = new ArrayList<>();
        var system = ClientUniverse.catalog().system(ClientUniverse.system());
        var light = ClientStellarLight.skyFrame(system);
        for (int i = 0; i < system.bodies().size(); i++) if (light.alive(i)) {
            Quaterniond inverse = HugeBodyRotations.orientation(system, i, ClientUniverse.renderTick()).conjugate();
            Vec3 local = UniverseTravel.rotate(inverse, observer.subtract(light.position(i)));
            double radius = light.radius(i);
            // A body whose bounding cube of half-side radius (with a small tolerance) contains the
            // observer is left out, so the body the observer is inside never hides beams.
            if (Math.max(Math.abs(local.x), Math.max(Math.abs(local.y), Math.abs(local.z))) > radius * 1.00001)
                occluders.add(new Occluder(local, inverse, radius));
        }
        RenderSystem.setShader(GameRenderer::getPositionColorShader);
        // Additive blending with depth writes off lets overlapping beams add up and never block
        // one another. Culling is off because the quads may face either way.
        RenderSystem.enableBlend(); SkyBlend.additive();
        RenderSystem.disableCull(); RenderSystem.enableDepthTest();
        RenderSystem.depthMask(false);
        BufferBuilder b = Tesselator.getInstance().begin(
                VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR);
        int vertices = 0;
        ArrayList<Locator> locators = new ArrayList<>();
        double now = ClientUniverse.simulationTime();
        Vec3 forward = StellarTelescope.forward(e);
        // 2/(height·|m11|) is the size of one screen pixel at unit view distance, and this value
        // is 128 times that, so pixel/128·d is one pixel at distance d. For example, height 1080
        // and m11 1.0 give pixel ≈ 0.237 and pixel/128 ≈ 0.00185.
        double pixel = 256.0
                / (Math.max(1, CameraMonitorClient.renderHeight()) * Math.abs(e.getProjectionMatrix().m11()));
        // Projected points are clamped to 90% of the far plane so they stay inside the depth
        // range.
        double far = CelestialProjection.farPlane(e.getProjectionMatrix().m22(),
                e.getProjectionMatrix().m32()) * 0.9;
        for (StellarBeamData.Beam beam0 : beams) {
            StellarBeamData.Beam beam = resolved(beam0, e.getPartialTick().getGameTimeDeltaPartialTick(false));
            // lo and hi are the tail and head, in AU along the direction, at the current
            // simulation time; an empty span is skipped.
            double lo = beam.tail(now), hi = beam.head(now);
            if (hi <= lo) continue;
            // The origin is moved 0.3125 blocks along the beam and made relative to the observer.
            // It stays unrotated here because the occluder tests work in cosmic axes.
            Vec3 origin = beam.origin().add(beam.direction().scale(
                    0.3125d / WorldScale.HUGE.blocksPerAU())).subtract(observer);
            Vec3 direction = UniverseTravel.rotate(view, beam.direction());
            Vec3 start = UniverseTravel.rotate(view, origin);
            Vec3 first = start.add(direction.scale(lo));
            // The marker path is tried only when the tail point is non-zero, in front of the
            // camera and not hidden by a body.
            if (first.lengthSqr() > 1.0E-24 && first.dot(forward) > 0
                    && !hidden(origin.add(beam.direction().scale(lo)), occluders)) {
                Vec3 finish = start.add(direction.scale(hi));
                if (BeamVisibility.endOn(start, direction, pixel / 128.0)
                        // A beam whose two ends land within a pixel of each other is also drawn as a marker.
                        || (finish.lengthSqr() > 1.0E-24
                                && unit(first).distanceTo(unit(finish))
                                * 128.0 < pixel)) {
                    // -origin·direction is the parameter of the beam's closest point to the
                    // observer, clamped to the span. For example, with origin (-5,2,0), direction
                    // (1,0,0) and span [0,3], it gives 5, clamped to 3.
                    double fixed = Math.max(lo, Math.min(hi, -origin.dot(beam.direction())));
                    // The marker anchor is moved 2 blocks further along the beam, toward or away
                    // from the camera by the sign of direction·forward, then clamped again. If
                    // that point ends up behind the camera, the tail is used instead.
                    double stable = Math.max(lo, Math.min(hi, fixed + Math.copySign(
                            2d / WorldScale.HUGE.blocksPerAU(), direction.dot(forward))));
                    Vec3 stableStart = start.add(direction.scale(stable));
                    if (stableStart.dot(forward) <= 0) stableStart = first;
                    Vec3 c = BeamVisibility.project(stableStart,
                            WorldScale.HUGE.blocksPerAU(), far);
                    Matrix4d inverse = StellarTelescope.view(e).invert();
                    // When world terrain or a sub-level blocks the line to the marker, the beam is
                    // not drawn at all.
                    if (localOccluded(e, c)) continue;
                    Vector3d right = inverse.transformDirection(new Vector3d(1, 0, 0));
                    Vector3d up = inverse.transformDirection(new Vector3d(0, 1, 0));
                    // Pass 0 is a faint halo 12 pixels in radius at alpha 85, and pass 1 a core
                    // 2.5 pixels in radius at alpha 180. Both are scaled by the marker's distance
                    // so their size on screen stays fixed.
                    for (int pass = 0; pass < 2; pass++) {
                        double scale = pass == 0 ? 12 : 2.5;
                        int alpha = pass == 0 ? 85 : 180;
                        Vec3 r = new Vec3(right.x, right.y, right.z)
                                .scale(pixel * scale * c.length() / 128.0);
                        Vec3 u = new Vec3(up.x, up.y, up.z)
                                .scale(pixel * scale * c.length() / 128.0);
                        locators.add(new Locator(c, r, u, beam.color(), alpha));
                        endOnQuads++;
                    }
                    continue;
                }
            }
            // start × direction is perpendicular to both the beam and the line of sight, so it
            // serves as the width axis. If the beam passes through the observer the axis is zero
            // and no quads are made, though samples still advance.
            Vec3 side = start.cross(direction);
            double perpendicular = Math.max(lo, Math.min(hi, -origin.dot(beam.direction())));
            Vec3 axis = side.lengthSqr() > 1.0E-36 ? unit(side) : Vec3.ZERO;
            for (int half = 0; half < 2; half++) {
                double finish = half == 0 ? lo : hi;
                double extent = Math.abs(finish - perpendicular);
                if (extent < 1.0E-20) continue;
                // base is the observer's distance to the closest point, never less than one block
                // expressed in AU.
                double base = Math.max(1d / WorldScale.HUGE.blocksPerAU(),
                        origin.add(beam.direction().scale(perpendicular)).length());
                double logStart = Math.log1p(extent / base);
                double previousT = perpendicular;
                boolean previousVisible = visible(origin.add(beam.direction().scale(previousT)), view, forward, occluders);
                for (int i = 1; i <= 96; i++) {
                    // The offset is base·expm1(logStart·i/96), so step 96 lands exactly on the end
                    // and samples are densest near the closest point. For example, with
                    // extent/base = 1000, step 48 sits at about 30.6·base.
                    double t = perpendicular + Math.copySign(
                            base * Math.expm1(logStart * i / 96d), finish - perpendicular);
                    boolean visible = visible(origin.add(beam.direction().scale(t)), view, forward, occluders);
                    // A segment is drawn when either end is visible. If visibility changes within
                    // it, `boundary` finds the crossing point and the hidden part is trimmed off.
                    if (previousVisible || visible) {
                        if (axis == Vec3.ZERO) { previousT = t; previousVisible = visible; continue; }
                        double startT = previousT, endT = t;
                        if (previousVisible != visible) {
                            double transit = BeamVisibility.boundary(previousT, t, previousVisible,
                                    value -> visible(origin.add(beam.direction().scale(value)),
                                            view, forward, occluders));
                            if (previousVisible) endT = transit; else startT = transit;
                        }
                        Vec3 visibleStart = BeamVisibility.project(
                                UniverseTravel.rotate(view, origin.add(beam.direction().scale(startT))),
                                WorldScale.HUGE.blocksPerAU(), far);
                        Vec3 visibleEnd = BeamVisibility.project(
                                UniverseTravel.rotate(view, origin.add(beam.direction().scale(endT))),
                                WorldScale.HUGE.blocksPerAU(), far);
                        // Brightness falls with distance along the beam, which widens the strip
                        // and raises its alpha near the start.
                        double fadeStart = brightness(startT), fadeEnd = brightness(endT);
                        for (int layer = 0; layer < 2; layer++) {
                            double width = layer == 0 ? 1.7 : 0.6;
                            // Layer 0 is a wide glow at 19% alpha and layer 1 a thin core at full
                            // alpha. For example, at fade 1 the core alpha is 230 and the glow
                            // alpha is 43.
                            double alpha = layer == 0 ? 0.19 : 1.0;
                            Vec3 startOffset = axis.scale(pixel * width * (1 + fadeStart) * visibleStart.length() / 128.0);
                            Vec3 endOffset = axis.scale(pixel * width * (1 + fadeEnd) * visibleEnd.length() / 128.0);
                            int startAlpha = (int)((75 + 155 * fadeStart) * alpha);
                            int endAlpha = (int)((75 + 155 * fadeEnd) * alpha);
                            vertex(b, e, visibleStart.subtract(startOffset), beam.color(), startAlpha);
                            vertex(b, e, visibleStart.add(startOffset), beam.color(), startAlpha);
                            vertex(b, e, visibleEnd.add(endOffset), beam.color(), endAlpha);
                            vertex(b, e, visibleEnd.subtract(endOffset), beam.color(), endAlpha);
                            vertices += 4;
                            if (visibleStart.length() < far && visibleEnd.length() < far) nearDepthQuads++;
                        }
                    }
                    previousT = t; previousVisible = visible;
                }
            }
        }
        drawnQuads += vertices / 4;
        // `buildOrThrow` fails on an empty buffer, so when no vertex was added the builder is
        // closed with `build()` and nothing is drawn.
        if (vertices > 0) BufferUploader.drawWithShader(b.buildOrThrow()); else b.build();
        RenderSystem.enableCull();
        if (!locators.isEmpty()) {
            // Markers ignore depth; blocking has already been checked through `localOccluded`.
            RenderSystem.disableCull(); RenderSystem.disableDepthTest();
            BufferBuilder marker = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS,
                    DefaultVertexFormat.POSITION_COLOR);
            for (Locator l : locators) {
                // The center goes into view space, and the disc is laid out in view-space x and y,
                // so it always faces the camera.
                var projected = StellarTelescope.view(e).transformPosition(new Vector3d(l.center.x, l.center.y, l.center.z));
                double radius = l.right.length();
                // There are 16 wedges of π/8 each, making a full circle. Each quad repeats the
                // center to form a triangle whose alpha fades to 0 at the rim.
                for (int i = 0; i < 16; i++) {
                    double a0 = Math.PI * i / 8, a1 = Math.PI * (i + 1) / 8;
                    markerVertex(marker, projected.x, projected.y, projected.z, l.color, l.alpha);
                    markerVertex(marker, projected.x + Math.cos(a0) * radius, projected.y + Math.sin(a0) * radius, projected.z, l.color, 0);
                    markerVertex(marker, projected.x + Math.cos(a1) * radius, projected.y + Math.sin(a1) * radius, projected.z, l.color, 0);
                    markerVertex(marker, projected.x, projected.y, projected.z, l.color, l.alpha);
                }
            }
            BufferUploader.drawWithShader(marker.buildOrThrow());
            // Counts one per marker entry, not per wedge.
            drawnQuads += locators.size();
            RenderSystem.enableDepthTest(); RenderSystem.enableCull();
        }
    }

    private static void markerVertex(BufferBuilder b, double x, double y, double z, int color, int alpha) {
        // The color is packed as 0xRRGGBB.
        b.addVertex((float) x, (float) y, (float) z).setColor(
                color >> 16 & 255, color >> 8 & 255, color & 255, alpha);
    }


    /**
     * Casts a ray from the camera toward the marker, capped at the render distance in blocks with
     * a minimum of 32. For example, 12 chunks gives 192 blocks. The ray is tested against the main
     * level with sub-levels ignored, then against each visible sub-level in that sub-level's local
     * frame.
     */
    private static boolean localOccluded(RenderLevelStageEvent e, Vec3 relative) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null || minecraft.player == null) return false;
        Vec3 camera = e.getCamera().getPosition();
        double distance = Math.min(relative.length(),
                Math.max(32, minecraft.options.getEffectiveRenderDistance() * 16));
        Vec3 target = camera.add(unit(relative).scale(distance));
        ClipContext context = new ClipContext(camera, target, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, minecraft.player);
        ((ClipContextExtension) context).sable$setSubLevelIgnoring(level -> true);
        if (minecraft.level.clip(context).getType() != HitResult.Type.MISS) return true;
        var container = SubLevelContainer.getContainer(minecraft.level);
        if (container == null) return false;
        float partial = e.getPartialTick().getGameTimeDeltaPartialTick(false);
        for (var sub : container.getAllSubLevels()) if (sub instanceof ClientSubLevel body
                && !body.isRemoved() && ClientHugeWorld.visibleTerrain(body.getUniqueId())) {
            var pose = body.renderPose(partial);
            Vec3 localStart = ClientHugeWorld.vec(pose.transformPositionInverse(
                    ClientHugeWorld.vector(camera)));
            Vec3 localEnd = ClientHugeWorld.vec(pose.transformPositionInverse(
                    ClientHugeWorld.vector(target)));
            AABB bounds = body.getPlot().getBoundingBox().toAABB();
            // The bounding-box pretest skips a sub-level when the ray starts outside its box and
            // never enters it.
            if (!bounds.contains(localStart) && bounds.clip(localStart, localEnd).isEmpty()) continue;
            ClipContext subLevelContext = new ClipContext(localStart, localEnd,
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, minecraft.player);
            ((ClipContextExtension) subLevelContext).sable$setSubLevelIgnoring(level -> true);
            if (body.getLevel().clip(subLevelContext).getType() != HitResult.Type.MISS) return true;
        }
        return false;
    }
    private static Vec3 unit(Vec3 v) { return BeamVisibility.unit(v); }

    private static double brightness(double height) {
        // Maps a beam parameter in AU to blocks; 24000 blocks gives 0.5, and distance 0 gives 1.
        return 1 / (1 + height * WorldScale.HUGE.blocksPerAU() / (16 * 1500d));
    }

    private static boolean visible(Vec3 cosmic, Quaterniond view, Vec3 forward, List<Occluder> occluders) {
        Vec3 relative = UniverseTravel.rotate(view, cosmic);
        double distance = relative.length();
        // The point must lie a non-zero distance away, in front of the camera by more than a tiny
        // cosine margin, and not be hidden by a body.
        return distance > 1.0E-20 && relative.dot(forward) > distance * 1.0E-5
                && !hidden(cosmic, occluders);
    }

    /**
     * The delta is an observer-relative cosmic point; each occluder tests it, rotated into that
     * occluder's frame, against its sphere as seen from its eye position.
     */
    private static boolean hidden(Vec3 delta, List<Occluder> occluders) {
        for (Occluder o : occluders) {
            Vec3 ray = UniverseTravel.rotate(o.inverse, delta);
            if (BeamVisibility.intersects(o.eye, ray, o.radius)) return true;
        }
        return false;
    }

    private static void vertex(BufferBuilder b, RenderLevelStageEvent e, Vec3 p, int color, int alpha) {
        UniverseRenderer.vertex(b, e.getModelViewMatrix(), p)
                .setColor(color >> 16 & 255, color >> 8 & 255, color & 255, alpha);
    }

    private StellarBeamSky() {}
}
