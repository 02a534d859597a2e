/*
 * Draws black holes into the sky one distance shell at a time. On the first call of each render
 * event it measures every hole against the observer and sorts the holes far-to-near, reusing a
 * per-frame cache when the inputs are the same. Each call then draws only the span whose distance
 * falls in (minimum, maximum]. Small holes become additive nucleus glows, batched through
 * NucleusInstances when under a quarter pixel, plus an optional black disc. Large holes get the
 * back half of a disk, a black shadow, the front half and a glow ring. System properties can turn
 * off reuse or recompute everything and throw on any bitwise mismatch.
 */
package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.StellarAscent;
import com.obrolio.stellarascent.network.GalacticPacket;
import com.obrolio.stellarascent.universe.GalacticModel;
import com.obrolio.stellarascent.universe.GalaxyAppearance;
import com.obrolio.stellarascent.universe.OrbitalField;
import com.obrolio.stellarascent.universe.ProceduralUniverse;
import com.obrolio.stellarascent.universe.StellarRemnants;
import com.obrolio.stellarascent.universe.UniverseTravel;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4d;
import org.joml.Matrix4f;
import org.joml.Quaterniond;
import org.joml.Vector3d;

public final class BlackHoleRenderer {
    /**
     * Offset from the observer and its length, computed once per preparation so every view of an
     * event reuses them.
     */
    private record Located(GalacticPacket.Hole hole, Vec3 delta, double distance) {}
    /**
     * ranges indexes this same far-to-near list, so the from/to indices it returns are positions
     * in holes.
     */
    private record Prepared(List<Located> holes, SortedDepthRange<Located> ranges) {}
    /**
     * Capacity 4; validatePreparation throws if the cache ever holds more than that.
     */
    private static final FrameLocalCache<BlackHolePreparationKey, Prepared> PHYSICAL = new FrameLocalCache<>(4);
    /**
     * When set, prepare always rebuilds through locate and never consults PHYSICAL.
     */
    private static final boolean FRESH = Boolean.getBoolean("stellarascent.disableBlackHolePreparationReuse");
    /**
     * Needs both properties: each preparation is then recomputed, and each range query is checked
     * against the fresh index.
     */
    private static final boolean ORACLE = Boolean.getBoolean("stellarascent.hugeClientValidation")
        && Boolean.getBoolean("stellarascent.blackHolePreparationOracle");

    /**
     * Compared by reference, so a new event object always triggers a new preparation.
     */
    private static RenderLevelStageEvent preparedEvent;
    private static List<Located> preparedHoles = List.of();
    private static SortedDepthRange<Located> preparedRanges = new SortedDepthRange<>(preparedHoles, Located::distance);
    private static PlanetAtmosphere.Air preparedAir;
    private static Prepared oraclePreparation;
    /**
     * Unit-radius glow mesh, built on the first nucleus call and reused after that; the billboard
     * matrix scales it.
     */
    private static VertexBuffer nucleusMesh;
    /**
     * A real event is needed by both validation paths, so it is only recorded while the
     * performance property is set.
     */
    private static RenderLevelStageEvent validationEvent;
    /**
     * distantDraws counts holes that reach the emission stage; nucleusDraws counts every emission
     * layer drawn, batched or not.
     */
    static long distantDraws, nucleusDraws;

    /**
     * The finally ends the meter even when drawing throws, so timings stay paired.
     */
    public static void render(RenderLevelStageEvent event, Vec3 observer, Quaterniond view, double minimumDistance, double maximumDistance) {
        if (Boolean.getBoolean("stellarascent.hugeClientPerformance")) validationEvent = event;
        long started = RenderWorkMeter.start();
        try { renderMeasured(event, observer, view, minimumDistance, maximumDistance); }
        finally { RenderWorkMeter.end("BlackHoleRenderer", started); }
    }

    private static void renderMeasured(RenderLevelStageEvent event, Vec3 observer, Quaterniond view, double minimumDistance, double maximumDistance) {
        // Physical preparation runs once per render event; further views of the
        // same event reuse the prepared result.
        if (preparedEvent != event) {
            Prepared physical = prepare(observer);
            preparedHoles = physical.holes; preparedRanges = physical.ranges;
            preparedEvent = event;
            // Sampled at the camera with the unpaused partial tick, once per event like the holes.
            preparedAir = PlanetAtmosphere.sample(event.getCamera().getPosition(), event.getPartialTick().getGameTimeDeltaPartialTick(false));
        }
        // Holes are sorted far-to-near, so the holes of this distance shell form
        // one contiguous span.
        SortedDepthRange.Range range = preparedRanges.between(minimumDistance, maximumDistance);
        // oraclePreparation comes from the fresh locate that prepare ran for this event, so a
        // mismatch isolates a faulty cached index.
        if (ORACLE && !range.equals(oraclePreparation.ranges.between(minimumDistance, maximumDistance)))
            throw new IllegalStateException("Black hole interval cache differs from fresh preparation");
        if (range.empty()) return;
        // An inexact range is confirmed by a linear scan before any render state changes, so an
        // empty shell leaves GL state untouched.
        if (!range.exact()) {
            boolean any = false;
            for (Located h : preparedHoles) if (h.distance > minimumDistance && h.distance <= maximumDistance)
                { any = true; break; }
            if (!any) return;
        }
        List<Located> holes = preparedHoles;
        PlanetAtmosphere.Air air = preparedAir;
        // With no atmosphere sample, stars and holes are fully visible.
        double visibility = air == null ? 1 : air.starVisibility();
        // The inverse of the pixels-per-unit factor in segments. For example, height 1080 and m11
        // = 1 give about 0.237 units per pixel. The max(1, …) keeps a zero height from dividing by
        // zero.
        double pixel = 256.0 / (Math.max(1, CameraMonitorClient.renderHeight()) * Math.abs(event.getProjectionMatrix().m11()));
        RenderSystem.disableCull();
        RenderSystem.setShader(GameRenderer::getPositionColorShader);
        RenderSystem.enableBlend();
        RenderSystem.disableDepthTest();
        RenderSystem.depthMask(false);
        for (int index = range.from(); index < range.to(); index++) {
            Located located = holes.get(index);
            GalacticPacket.Hole h = located.hole();
            Vec3 delta = located.delta();
            double distance = located.distance();
            double rs = GalacticModel.horizon(h.mass());
            // The span can be wider than the shell, so each hole is still tested against (minimum,
            // maximum].
            if (distance <= minimumDistance || distance > maximumDistance) continue;
            // Inside the horizon, pending nuclei are flushed and the whole view is covered in
            // opaque black, and the loop stops.
            if (distance <= rs) {
                NucleusInstances.flush(event);
                SkyBlend.alpha();
                // At depth 128 the half-width and half-height of the view are 128/m00 and 128/m11;
                // their hypot reaches the corners, and 1.1 adds margin.
                double cover = Math.hypot(128f / event.getProjectionMatrix().m00(), 128f / event.getProjectionMatrix().m11()) * 1.1;
                circle(event, StellarTelescope.forward(event).scale(128), cover, 0, 0xFF, false);
                break;
            }
            double radius = BlackHoleVisibility.projectedRadius(rs, distance);
            // Without the telescope, in near-zero visibility, a hole whose disk (15 projected
            // radii) stays under a quarter pixel is skipped.
            if (!StellarTelescope.active() && visibility <= 0.01 && radius * 15 < pixel * 0.25) continue;
            // Rotate into the current view frame.
            Vec3 center = UniverseTravel.rotate(view, delta).scale(128 / distance);
            // Holes behind the viewing direction are skipped.
            if (center.dot(StellarTelescope.forward(event)) <= 0) continue;
            boolean stellar = StellarRemnants.stellar(h.id());
            // Stellar remnants extend to 32 horizon radii; other holes use their nucleus radius
            // converted from light years.
            double outer = stellar ? rs * 32 : BlackHoleVisibility.nucleusRadiusLY(h.mass()) * GalacticModel.LY;

            // Cull against the larger of emission and disk extent, so emission is not
            // culled together with a shadow too small to reach a pixel.
            double half = Math.atan(Math.hypot(1f / event.getProjectionMatrix().m00(), 1f / event.getProjectionMatrix().m11()));
            // The tested angular size uses the larger of the emission extent and the 15-radius
            // disk, projected onto the 128 sphere.
            if (!TelescopeFrame.inCone(new Vector3d(center.x, center.y, center.z), new Vector3d(StellarTelescope.forward(event).x, StellarTelescope.forward(event).y, StellarTelescope.forward(event).z), 128 * Math.max(outer, rs * 15) / distance, half)) continue;

            // Remnants have no host galaxy, so their galaxy size is 0 and the telescope minimum
            // below never applies.
            double galaxyPixels = stellar ? 0 : 128 * GalaxyAppearance.shape(ClientUniverse.catalog().seed(), h.id()).radius()
                * 63241.077 / distance / pixel;
            // With the telescope on and the host galaxy at least 8 pixels across, the shadow is
            // kept at least two pixels wide.
            double shadowRadius = StellarTelescope.active() && galaxyPixels >= 8
                ? Math.max(radius * 2.6, pixel * 2) : radius * 2.6;
            distantDraws++;
            // A fixed 0.2–1.0 brightness per hole from the low 16 bits of a hash. Bits 0 give 0.2
            // and 0xFFFF gives 1.0.
            double feeding = 0.2 + 0.8 * ((ProceduralUniverse.mix(h.id() + 734) & 0xFFFFL) / 65535.0);
            double[] emission = stellar ? new double[] { rs * 32, rs * 12 } : BlackHoleVisibility.emissionRadii(h.mass());
            // Batching needs both disk and shadow under a quarter pixel. Otherwise pending
            // instances are flushed first so draw order stays intact.
            boolean batched = radius * 15 < pixel * 0.25 && shadowRadius < pixel * 0.25 && NucleusInstances.available();
            if (!batched) NucleusInstances.flush(event);
            for (int i = 0; i < emission.length; i++) {
                // Clamped so that an emission radius larger than the distance fills the 128
                // sphere. For example, radius 1 at distance 10 gives 12.8.
                double projected = 128 * Math.min(1, emission[i] / distance);
                double pixels = projected * CameraMonitorClient.renderHeight()
                    * Math.abs(event.getProjectionMatrix().m11()) / 256;
                // Later layers under half a pixel are dropped; the first layer is always tried.
                if (i > 0 && pixels < 0.5) continue;
                double opacity = visibility * BlackHoleVisibility.insideFade(distance, emission[i])
                    * (i == 0 ? 1 : 0.55);
                // Written as a negation so that NaN opacity is also rejected.
                if (!(opacity > 0.01)) continue;
                if (batched) NucleusInstances.add(event, center, projected, opacity);
                else {
                    SkyBlend.additive();
                    nucleus(event, center, projected, opacity);
                }
                nucleusDraws++;
            }

            // Holes this small get no disk; their shadow is drawn only if it reaches a quarter
            // pixel.
            if (radius * 15 < pixel * 0.25) {
                // Drawn over the emitter so the black silhouette occults it.
                if (shadowRadius >= pixel * 0.25) {
                    SkyBlend.alpha();
                    circle(event, center, shadowRadius, 0, 0xFF, false);
                }
                continue;
            }
            // Large holes draw the back half of the disk, the shadow, then the front half.

            // Disk orientation is seeded from the hole ID and the catalog seed.
            Vec3 axis = GalacticModel.unit(h.id() ^ ClientUniverse.catalog().seed());
            Vec3 basis = OrbitalField.unit(axis.cross(Math.abs(axis.y) < 0.9 ? new Vec3(0, 1, 0) : new Vec3(1, 0, 0)));
            // Both disk axes are rotated into the same view frame as center.
            Vec3 right = UniverseTravel.rotate(view, basis);
            Vec3 up = UniverseTravel.rotate(view, axis.cross(basis));
            double animation = StellarRenderClock.presentationTime();
            double phase = AstralAnimation.phase(h.id());

            // Order matters: additive back half, opaque shadow over it, then additive front half
            // on top.
            SkyBlend.additive();
            disk(event, center, right, up, radius, feeding * visibility, false, animation, phase);
            SkyBlend.alpha();
            circle(event, center, shadowRadius, 0, 0xFF, false);
            SkyBlend.additive();
            disk(event, center, right, up, radius, feeding * visibility, true, animation, phase);
            // When the telescope minimum enlarged the shadow past 2.6 radii, it is redrawn over
            // the front half so that silhouette stays black.
            if (shadowRadius > radius * 2.6) {
                SkyBlend.alpha();
                circle(event, center, shadowRadius, 0, 0xFF, false);
                SkyBlend.additive();
            }
            // Thin glow ring just outside the shadow, with alpha up to 110 scaled by feeding and
            // visibility.
            circle(event, center, radius * 2.65, 0xFFF2D4, (int) (110 * feeding * visibility), true);
        }
        // Leftover batched nuclei must be drawn before blend and depth state are restored.
        NucleusInstances.flush(event);
        RenderSystem.enableCull();
        SkyBlend.alpha();
        RenderSystem.depthMask(true);
        RenderSystem.enableDepthTest();
        RenderSystem.disableBlend();
    }

    /**
     * Exact observer coordinates, time and scale are all part of the key, so any change rebuilds.
     */
    private static BlackHolePreparationKey key(List<GalacticPacket.Hole> holes, Vec3 observer) {
        return new BlackHolePreparationKey(ClientGalactic.snapshotIdentity(), holes, ClientUniverse.remote(),
            ClientUniverse.system(), observer.x, observer.y, observer.z, ClientUniverse.simulationTime(),
            ClientUniverse.timeScale());
    }

    /**
     * The sort is stable, so equal distances keep population order and a fresh run gives the same
     * order bit for bit.
     */
    private static Prepared locate(List<GalacticPacket.Hole> population, Vec3 observer) {
            ArrayList<Located> holes = new ArrayList<>();
            for (GalacticPacket.Hole h : population) {
                Vec3 delta = ClientGalactic.position(h).subtract(observer);
                holes.add(new Located(h, delta, delta.length()));
            }
            holes.sort(Comparator.comparingDouble(Located::distance).reversed());
            return new Prepared(holes, new SortedDepthRange<>(holes, Located::distance));
    }

    private static Prepared prepare(Vec3 observer) {
        long started = RenderWorkMeter.start();
        try {
            List<GalacticPacket.Hole> population = ClientGalactic.holes();
            BlackHolePreparationKey key = key(population, observer);
            // If the build count is unchanged after get, the lookup was a hit.
            long builds = PHYSICAL.builds();
            Prepared result = FRESH ? locate(population, observer)
                : PHYSICAL.get(StellarRenderClock.frameId(), key, () -> locate(population, observer));
            RenderWorkMeter.count(!FRESH && PHYSICAL.builds() == builds
                ? "Black hole preparation cache hits" : "Black hole preparation builds", 1);
            if (ORACLE) {
                oraclePreparation = locate(population, observer);
                samePreparation(result, oraclePreparation);
            }
            return result;
        } finally { RenderWorkMeter.end("Black hole physical preparation", started); }
    }

    /**
     * Holes are compared by reference and numbers by raw bits, so -0.0 against 0.0 or different
     * NaN payloads also fail.
     */
    private static void samePreparation(Prepared actual, Prepared expected) {
        if (actual.holes.size() != expected.holes.size())
            throw new IllegalStateException("Black hole preparation population differs");
        for (int i = 0; i < actual.holes.size(); i++) {
            Located a = actual.holes.get(i); Located b = expected.holes.get(i);
            if (a.hole != b.hole || bits(a.delta.x) != bits(b.delta.x)
                || bits(a.delta.y) != bits(b.delta.y) || bits(a.delta.z) != bits(b.delta.z)
                || bits(a.distance) != bits(b.distance))
                throw new IllegalStateException("Black hole preparation differs from fresh calculation at " + i);
        }
    }

    private static long bits(double value) { return Double.doubleToRawLongBits(value); }

    static void nucleus(RenderLevelStageEvent e, Vec3 center, double radius, double opacity) {
        Matrix4d inverse = StellarTelescope.view(e).invert();
        Vector3d r = inverse.transformDirection(new Vector3d(1, 0, 0));
        Vector3d u = inverse.transformDirection(new Vector3d(0, 1, 0));
        Vec3 right = new Vec3(r.x, r.y, r.z);
        Vec3 up = new Vec3(u.x, u.y, u.z);
        // Each of the 12 rings × 32 segments adds one quad, with alpha falling as 115·(1−f)³ from
        // 115 at the centre to 0 at the rim.
        if (nucleusMesh == null) {
            BufferBuilder b = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR);
            for (int ring = 0; ring < 12; ring++) for (int segment = 0; segment < 32; segment++) for (int j = 0; j < 4; j++) {
                double f = (ring + (j == 1 || j == 2 ? 1 : 0)) / 12.0;
                double angle = (segment + (j >= 2 ? 1 : 0)) * Math.PI * 2 / 32.0;
                b.addVertex((float) (Math.cos(angle) * f), (float) (Math.sin(angle) * f), 0)
                    .setColor(0xFF, 0xD5, 0xA1, (int) (115 * Math.pow(1 - f, 3)));
            }
            nucleusMesh = new VertexBuffer(VertexBuffer.Usage.STATIC);
            nucleusMesh.bind(); nucleusMesh.upload(b.buildOrThrow());
        }
        // Keep the exact 3D position, but let one billboard transform orient the cached mesh.
        Matrix4f model = TelescopeFrame.billboardView(StellarTelescope.view(e), new Vector3d(center.x, center.y, center.z), radius);
        // Opacity is applied through the shader colour because the mesh alpha is baked, then reset
        // to 1 for later draws.
        RenderSystem.setShaderColor(1, 1, 1, (float) opacity);
        nucleusMesh.bind(); nucleusMesh.drawWithShader(model, e.getProjectionMatrix(), GameRenderer.getPositionColorShader());
        VertexBuffer.unbind();
        RenderSystem.setShaderColor(1, 1, 1, 1);
    }

    /**
     * Eight rings span 3 to 15 radii (3 + 8·1.5). front keeps segments whose mid-direction points
     * against center, that is, toward the camera.
     */
    private static void disk(RenderLevelStageEvent e, Vec3 center, Vec3 right, Vec3 up, double rs, double feeding, boolean front, double seconds, double phase) {
        BufferBuilder b = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR);
        int count = 0;
        int segments = segments(e, rs * 15);
        for (int ring = 0; ring < 8; ring++) for (int segment = 0; segment < segments; segment++) {
            double a = (segment + 0.5) * Math.PI * 2 / segments;
            Vec3 direction = right.scale(Math.cos(a)).add(up.scale(Math.sin(a)));
            if ((direction.dot(center) < 0) != front) continue;
            double f = ring / 7.0;
            int color = f < 0.3 ? 0xFFFAE8 : f < 0.6 ? 0xFFC36B : 0xD85919;
            // Brightness ranges from 0.55 to 1.0 around the disk, peaking where sin(a) is 1.
            double doppler = 0.55 + 0.45 * (0.5 + 0.5 * Math.sin(a));
            for (int j = 0; j < 4; j++) {
                double angle = (segment + (j >= 2 ? 1 : 0)) * Math.PI * 2 / segments;
                double radius = rs * (3 + (ring + (j == 1 || j == 2 ? 1 : 0)) * 1.5);
                double r = (ring + (j == 1 || j == 2 ? 1 : 0)) / 8.0;
                int alpha = (int) (220 * feeding * doppler * Math.pow(1 - f * 0.94, 1.5) * AstralAnimation.diskLight(phase, seconds, angle, r));
                Vec3 p = center.add(right.scale(Math.cos(angle) * radius)).add(up.scale(Math.sin(angle) * radius));
                vertex(b, e.getModelViewMatrix(), p, color, alpha);
                count++;
            }
        }
        // An empty builder is ended with build() instead of buildOrThrow, which would throw on no
        // vertices.
        if (count > 0) BufferUploader.drawWithShader(b.buildOrThrow());
        else b.build();
    }

    /**
     * Billboard facing the view. A filled disc puts each quad's inner edge at the centre; a ring
     * uses an inner radius of 0.976.
     */
    private static void circle(RenderLevelStageEvent e, Vec3 center, double radius, int color, int alpha, boolean ring) {
        Matrix4d inverseView = StellarTelescope.view(e).invert();
        Vector3d rAxis = inverseView.transformDirection(new Vector3d(1, 0, 0));
        Vector3d uAxis = inverseView.transformDirection(new Vector3d(0, 1, 0));
        Vec3 right = new Vec3(rAxis.x, rAxis.y, rAxis.z), up = new Vec3(uAxis.x, uAxis.y, uAxis.z);
        BufferBuilder b = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR);
        int segments = segments(e, radius);
        for (int i = 0; i < segments; i++) for (int j = 0; j < 4; j++) {
            double a = (i + (j >= 2 ? 1 : 0)) * Math.PI * 2 / segments;
            double r = (j == 1 || j == 2) ? radius : ring ? radius * 0.976 : 0;
            vertex(b, e.getModelViewMatrix(), center.add(right.scale(Math.cos(a) * r)).add(up.scale(Math.sin(a) * r)), color, alpha);
        }
        BufferUploader.drawWithShader(b.buildOrThrow());
    }

    // Segment count follows the projected on-screen size, clamped to 12..96.
    private static int segments(RenderLevelStageEvent e, double radius) {
        // For example, 100 pixels give ceil(π·√200) = 45 segments, and 0 pixels clamp to 12.
        double pixels = radius * CameraMonitorClient.renderHeight()
            * Math.abs(e.getProjectionMatrix().m11()) / 256.0;
        return (int) Math.clamp(Math.ceil(Math.PI * Math.sqrt(Math.max(0, pixels) * 2)), 12, 96);
    }

    private static void vertex(BufferBuilder b, org.joml.Matrix4f matrix, Vec3 p, int color, int alpha) {
        // Unpacks 0xRRGGBB into channels.
        UniverseRenderer.vertex(b, matrix, p).setColor((color >> 16) & 255, (color >> 8) & 255, color & 255, alpha);
    }

    static void validateInstances() { NucleusInstances.validate(validationEvent); validatePreparation(); }

    /**
     * Rebuilds fresh, checks the cache against it, then calls get with a throwing supplier to
     * prove an exact-input hit returns the same instance.
     */
    private static void validatePreparation() {
        if (!Boolean.getBoolean("stellarascent.hugeClientValidation"))
            throw new IllegalStateException("Fixture only");
        RenderLevelStageEvent event = validationEvent;
        if (event == null) throw new IllegalStateException("Black hole preparation proof needs an actual render event");
        List<GalacticPacket.Hole> population = ClientGalactic.holes();
        Vec3 observer = ClientUniverse.renderObserver(event.getCamera().getPosition(),
            event.getPartialTick().getGameTimeDeltaPartialTick(false));
        BlackHolePreparationKey key = key(population, observer);
        long frame = StellarRenderClock.frameId();
        Prepared expected = locate(population, observer);
        Prepared actual = PHYSICAL.get(frame, key, () -> locate(population, observer));
        samePreparation(actual, expected);
        if (actual != PHYSICAL.get(frame, key, () -> {
            throw new IllegalStateException("Exact physical inputs did not reuse preparation");
        })) throw new IllegalStateException("Black hole cache returned another preparation");
        long intervals = 0;
        // Every ordered pair of hole distances is checked, including reversed ones, then the
        // special values NaN, ±infinity, ±0 and MAX_VALUE.
        for (Located low : expected.holes) for (Located high : expected.holes) {
            sameRange(actual, expected, low.distance, high.distance); intervals++;
        }
        for (double low : new double[] { Double.NaN, Double.NEGATIVE_INFINITY, -0.0, 0, Double.MAX_VALUE, Double.POSITIVE_INFINITY })
            for (double high : new double[] { Double.NaN, Double.NEGATIVE_INFINITY, -0.0, 0, Double.MAX_VALUE, Double.POSITIVE_INFINITY })
            { sameRange(actual, expected, low, high); intervals++; }
        if (PHYSICAL.size() > 4) throw new IllegalStateException("Unbounded black hole frame cache");
        StellarAscent.LOGGER.info("BLACK HOLE PREPARATION PARITY PASSED: {} actual snapshot entries preserve hole identity, every delta/distance bit, stable ordering and {} complete depth intervals; exact-input hit and four-view bound",
            actual.holes.size(), intervals);
    }

    private static void sameRange(Prepared actual, Prepared expected, double minimum, double maximum) {
        if (!actual.ranges.between(minimum, maximum).equals(expected.ranges.between(minimum, maximum)))
            throw new IllegalStateException("Black hole prepared range differs from fresh calculation");
    }

    private BlackHoleRenderer() {}
}
