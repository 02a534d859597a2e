/*
 * Lets a player grab a whole celestial body with the staff, steer it while holding it, and then
 * hand it back with a short visual blend. use() ray-tests every live body in the current system
 * and records the grab distance, spin and anchor. After that, frame() rebuilds a held pose on each
 * frame, and tick() clamps that pose and sends it to the server as mode 1. release() and lock()
 * send modes 0 and 2, and either finish() or a server state packet ends the hold. Renderers call
 * preview() and previewRotation() to see the held pose, followed by a 650 ms smoothstep fade back
 * to the server's pose. All state is static, and while the other staff holder is active, input and
 * ticks go to it instead.
 */
package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.StellarAscent;
import com.obrolio.stellarascent.network.HugeSpinPacket;
import com.obrolio.stellarascent.network.HugeStaffPacket;
import com.obrolio.stellarascent.network.HugeStaffStatePacket;
import com.obrolio.stellarascent.universe.ImpactRuntime;
import com.obrolio.stellarascent.universe.UniverseRegistry;
import com.obrolio.stellarascent.universe.UniverseTravel;
import com.obrolio.stellarascent.world.huge.HugeBody;
import com.obrolio.stellarascent.world.huge.HugeEntryGeometry;
import com.obrolio.stellarascent.world.huge.WorldScale;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

import org.joml.Quaterniond;
import org.joml.Vector3d;

public final class HugeStaffClient {
    /**
     * 1024 blocks expressed in AU; finish() shortens the release offset to this length so the fade
     * never starts further than that from the actual body.
     */
    private static final double MAX_RELEASE_OFFSET_AU =
            1024.0 / WorldScale.HUGE.blocksPerAU();
    /**
     * Planet index of the held body, or -1 when nothing is held; selected() also reports true
     * while the other staff holder is active.
     */
    private static int selected = -1;
    /**
     * System the grab was made in; tick() drops the hold once the client's current system differs.
     */
    private static int system = -1;
    /**
     * Distance in AU from the eye to the grab point along the aim; scroll() scales it.
     */
    private static double distance;
    /**
     * Grab point relative to the body centre, kept in the body's unspun frame so frame() can turn
     * it by the current rotation.
     */
    private static Vec3 anchor = Vec3.ZERO;
    private static Quaterniond rotation = new Quaterniond();
    /**
     * Planet whose rendered pose preview() and previewRotation() replace; -1 turns the
     * substitution off.
     */
    private static int previewPlanet = -1;
    private static Vec3 preview;
    /**
     * Set to preview minus actual at release; preview() fades it out.
     */
    private static Vec3 releaseOffset = Vec3.ZERO;
    /**
     * Eye, camera position and scene-to-cosmic frame captured at grab time, read only while
     * ownSurface is set.
     */
    private static Vec3 referenceEye;
    private static Vec3 referenceCamera;
    private static Quaterniond previewRotation;
    private static Quaterniond releaseRotation = new Quaterniond();
    private static Quaterniond referenceFrame;
    /**
     * Set while frame() or finish() compute, making preview() and previewRotation() pass actual
     * values through unchanged, so those computations never read their own substituted output.
     */
    private static boolean computing;
    /**
     * System.nanoTime() at release; the clock for the fade.
     */
    private static long released;
    /**
     * True when the held body is the planet whose local surface the player is on.
     */
    private static boolean ownSurface;

    /**
     * While held, returns the last frame() result. After release, it adds releaseOffset scaled by
     * 1 - smoothstep(t), where t is the time since release over 0.65 s. At t=0 the weight is 1, at
     * t=0.5 it is 1 - 0.25*2 = 0.5, and from t=1 onward the substitution stops because
     * previewPlanet is cleared. Wireless camera rendering always sees the actual pose.
     */
    public static Vec3 preview(int planet, Vec3 actual) {
        if (computing || planet != previewPlanet || WirelessCameraClient.renderContext()) return actual;
        if (selected >= 0) return preview == null ? actual : preview;
        double t = (System.nanoTime() - released) / 650_000_000.0;
        if (t >= 1.0) {
            previewPlanet = -1;
            return actual;
        }
        double weight = 1.0 - t * t * (3.0 - 2.0 * t);
        return actual.add(releaseOffset.scale(weight));
    }

    /**
     * Uses the same timing as preview(). It slerps releaseRotation toward identity by the
     * smoothstep of clamped t and applies it on top of the actual spin, so t=0 gives the held
     * rotation and t=1 gives the actual one. A copy is returned, so callers cannot change the
     * stored quaternion.
     */
    public static Quaterniond previewRotation(int planet, Quaterniond actual) {
        if (computing || planet != previewPlanet || WirelessCameraClient.renderContext()) return actual;
        if (selected >= 0) return previewRotation == null ? actual : new Quaterniond(previewRotation);
        double t = Math.clamp((System.nanoTime() - released) / 650_000_000.0, 0, 1);
        return new Quaterniond(releaseRotation)
                .slerp(new Quaterniond(), t * t * (3 - 2 * t))
                .mul(actual).normalize();
    }

    /**
     * Grab point = eye + aim * distance; the centre is placed so that the anchor, turned by
     * rotation, lands on that grab point.
     */
    public static void frame() {
        if (selected < 0 || Minecraft.getInstance().player == null) return;
        computing = true;
        try {
            Minecraft mc = Minecraft.getInstance();
            // On the player's own surface, the eye is the grab-time eye plus the camera's movement
            // since then, turned by the grab-time frame and converted from blocks to AU; moving
            // the camera by blocksPerAU blocks shifts it by one AU.
            Vec3 at = ownSurface
                    ? referenceEye.add(UniverseTravel.rotate(
                            referenceFrame,
                            mc.gameRenderer.getMainCamera().getPosition()
                                    .subtract(referenceCamera))
                            .scale(1.0 / WorldScale.HUGE.blocksPerAU()))
                    : eye();
            Vec3 dir = ownSurface
                    ? UniverseTravel.rotate(referenceFrame, sceneDirection())
                    : forward();
            preview = at.add(dir.scale(distance)).subtract(UniverseTravel.rotate(rotation, anchor));
            previewRotation = new Quaterniond(rotation);
            previewPlanet = selected;
            // Reports the rendered pose to the impact check only when that JVM property is set.
            if (Boolean.getBoolean("stellarascent.hugeClientStaffImpact"))
                StaffImpactValidation.rendered(preview);
        } finally {
            computing = false;
        }
    }

    /**
     * Handles the server's held state for a body in the current system. It stores the state and
     * feeds the spin to the rotation tracker as a one-sample spin packet. When the server says
     * this player's own held body is no longer held, the hold ends locally without sending another
     * packet.
     */
    public static void accept(HugeStaffStatePacket packet) {
        if (!ClientUniverse.active()
                || packet.system() != ClientUniverse.system()
                || !UniverseRegistry.valid(packet.planet())) return;
        ClientUniverse.staffState(packet);
        if (Boolean.getBoolean("stellarascent.hugeClientStaffImpact"))
            StaffImpactValidation.acknowledged();
        HugeBodyRotations.receive(new HugeSpinPacket(
                packet.system(),
                List.of(new HugeSpinPacket.Sample(packet.planet(), packet.spin()))));
        LocalPlayer player = Minecraft.getInstance().player;
        if (!packet.held() && selected == packet.planet()
                && player != null && packet.owner().equals(player.getUUID())) finish();
    }

    /**
     * Ends the hold. With a usable preview, it records the gap between the held and actual pose so
     * preview() can fade it; a missing, non-finite or near-origin value skips the fade instead.
     * The selection fields are cleared in every case.
     */
    private static void finish() {
        if (selected() && preview != null) {
            computing = true;
            try {
                Vec3 actual = ClientUniverse.body(
                        UniverseRegistry.entry(selected).body());
                if (actual == null || !Double.isFinite(actual.x)
                        || !Double.isFinite(actual.y)
                        || !Double.isFinite(actual.z)
                        || actual.lengthSqr() <= 1e-18
                        || !Double.isFinite(preview.x)
                        || !Double.isFinite(preview.y)
                        || !Double.isFinite(preview.z)
                        || previewRotation == null) {
                    releaseOffset = Vec3.ZERO;
                    releaseRotation.identity();
                    previewPlanet = -1;
                } else {
                    releaseOffset = preview.subtract(actual);
                    double offsetLength = releaseOffset.length();
                    // An offset of 4096 blocks in AU is scaled by 1024/4096 down to exactly
                    // MAX_RELEASE_OFFSET_AU with its direction kept; the 1e-20 guard avoids
                    // dividing by a zero length.
                    if (offsetLength > MAX_RELEASE_OFFSET_AU
                            && offsetLength > 1e-20)
                        releaseOffset = releaseOffset.scale(
                                MAX_RELEASE_OFFSET_AU / offsetLength);
                    // Chosen so that releaseRotation times the current spin equals the held
                    // rotation, which makes previewRotation() start exactly at the held pose.
                    releaseRotation = new Quaterniond(previewRotation)
                            .mul(HugeBodyRotations.orientation(
                                    selected,
                                    ClientUniverse.renderTick()).conjugate());
                    released = System.nanoTime();
                }
            } finally {
                computing = false;
            }
        }
        selected = -1;
        system = -1;
        ownSurface = false;
    }

    public static boolean selected() { return selected >= 0 || ObjectStaffClient.active(); }

    private static Vec3 eye() {
        Minecraft mc = Minecraft.getInstance();
        return ClientUniverse.renderObserver(
                mc.gameRenderer.getMainCamera().getPosition(), 1f);
    }

    /**
     * Aim direction turned from scene space into cosmic space by the inverse of cosmicToScene,
     * then normalised.
     */
    private static Vec3 forward() {
        Vec3 direction = sceneDirection();
        return UniverseTravel.rotate(ClientUniverse.cosmicToScene().conjugate(),
                direction).normalize();
    }

    /**
     * Prefers the camera's planet pick ray, then the free-flight camera direction, then the
     * player's look vector; the result is in scene space.
     */
    private static Vec3 sceneDirection() {
        Minecraft mc = Minecraft.getInstance();
        PlanetPickRay ray = ((PlanetCameraRayAccess) mc.gameRenderer.getMainCamera())
                .stellarAscent$pickRay();
        return ray != null ? ray.direction()
                : FreeFlightCamera.active(mc.player)
                        ? FreeFlightCamera.direction()
                        : mc.player.getLookAngle();
    }

    /**
     * Returns true when the click is consumed, and a use while already holding releases. The
     * nearest hit body is chosen by depth in AU. The other staff holder is offered the same ray
     * and that depth first, and the body is grabbed only if it declines.
     */
    public static boolean use(HitResult hitResult) {
        if (!CreativeStaffClient.enabled()) {
            release();
            CreativeStaffClient.disabledNotice();
            return true;
        }
        if (selected()) { release(); return true; }
        if (!ClientUniverse.active()) return false;
        Minecraft mc = Minecraft.getInstance();
        Vec3 eye = eye(), direction = forward();
        // On a local huge world a plain right-click only shows a hint; Shift is needed to grab a
        // body.
        if (ClientHugeWorld.local() && !mc.options.keyShift.isDown()) {
            mc.player.displayClientMessage(Component.literal(
                    "Aim at a contraption to grab it. Hold Shift + right-click to grab a whole celestial body."),
                    true);
            return true;
        }
        double nearest = Double.POSITIVE_INFINITY;
        int planet = -1;
        Quaterniond bestSpin = null; Vec3 center = null;
        for (UniverseRegistry.Entry entry : UniverseRegistry.inSystem(ClientUniverse.system())) {
            if (!ImpactRuntime.alive(entry.system(), entry.body())) continue;
            Vec3 body = ClientUniverse.body(entry.body());
            Quaterniond spin = HugeBodyRotations.orientation(entry.planet(), ClientUniverse.renderTick());
            // The eye offset and aim are moved into the body's unspun frame so the cube test can
            // treat the body as axis-aligned.
            Quaterniond inverse = new Quaterniond(spin).conjugate();
            Vector3d from = inverse.transform(new Vector3d(eye.x - body.x, eye.y - body.y, eye.z - body.z));
            Vector3d dir = inverse.transform(new Vector3d(direction.x, direction.y, direction.z));
            double radius = HugeBody.terrain(entry.spec(), WorldScale.HUGE).halfExtent() / WorldScale.HUGE.blocksPerAU();
            // The segment covers at least 1 AU, or the eye distance plus four half-extents.
            // firstCubeEntry returns a fraction of it (negative on a miss), so depth = hit *
            // rayLength; a hit at 0.25 of an 8 AU segment gives 2 AU.
            double rayLength = Math.max(1.0, from.length() + radius * 4.0);
            double hit = HugeEntryGeometry.firstCubeEntry(from,
                    new Vector3d(dir).mul(rayLength).add(from), radius);
            if (hit < 0.0) continue;
            double depth = hit * rayLength;
            // For the planet the player stands on, a real block hit decides: it must lie in that
            // planet's own sub-level or the body is skipped, and depth becomes the player's
            // eye-to-hit distance converted from blocks to AU.
            if (entry.planet() == ClientUniverse.planet()
                    && ClientHugeWorld.local()
                    && hitResult != null
                    && hitResult.getType() != HitResult.Type.MISS) {
                ClientSubLevel nativeBody = Sable.HELPER.getContainingClient(
                        hitResult.getLocation());
                if (nativeBody != ClientHugeWorld.body()) continue;
                Vector3d world = ClientHugeWorld.body().logicalPose()
                        .transformPosition(new Vector3d(
                                hitResult.getLocation().x,
                                hitResult.getLocation().y,
                                hitResult.getLocation().z));
                depth = new Vector3d(
                        mc.player.getEyePosition().x,
                        mc.player.getEyePosition().y,
                        mc.player.getEyePosition().z)
                        .distance(world) / WorldScale.HUGE.blocksPerAU();
            }
            if (depth < nearest) {
                nearest = depth; planet = entry.planet();
                bestSpin = spin; center = body;
            }
        }
        if (ObjectStaffClient.select(eye, direction, nearest)) return true;
        // When no body was hit, a block hit on a planetary sub-level still consumes the click.
        if (planet < 0) {
            if (hitResult != null && hitResult.getType() != HitResult.Type.MISS) {
                ClientSubLevel hitBody = Sable.HELPER.getContainingClient(
                        hitResult.getLocation());
                if (hitBody != null && StaffTargeting.planetary(hitBody.getName())) return true;
            }
            return false;
        }
        previewPlanet = -1;
        preview = null;
        // Grab-time references used by frame() and rotate() while holding the body the player
        // stands on.
        ownSurface = ClientHugeWorld.local() && planet == ClientUniverse.planet();
        referenceEye = eye;
        referenceCamera = mc.gameRenderer.getMainCamera().getPosition();
        referenceFrame = ClientUniverse.cosmicToScene().conjugate();
        double leverage = HugeBody.terrain(
                UniverseRegistry.entry(planet).spec(), WorldScale.HUGE)
                .halfExtent() / WorldScale.HUGE.blocksPerAU();
        selected = planet; system = ClientUniverse.system();
        // The distance is never less than the body's half-extent in AU.
        distance = Math.max(nearest, leverage);
        rotation = bestSpin;
        // Grab point minus centre, turned into the unspun frame; frame() turns it back by rotation
        // so the grabbed spot stays under the aim.
        Vec3 offset = eye.add(direction.scale(distance)).subtract(center);
        anchor = UniverseTravel.rotate(new Quaterniond(rotation).conjugate(), offset);
        UniverseRegistry.Entry entry = UniverseRegistry.entry(planet);
        mc.player.displayClientMessage(Component.literal(
                "Grabbed " + entry.spec().name() + " — look to move, scroll distance, "
                        + "rotate-mode to turn, right-click to throw, left-click to lock"), true);
        return true;
    }

    /**
     * Runs on each client tick. It drops the hold if the staff is off, the system changed, the
     * planet became invalid or the body died. Otherwise it recomputes the pose and sends it as
     * mode 1 only if it passes the checks below, silently skipping bad frames.
     */
    public static void tick() {
        if (!CreativeStaffClient.enabled()) {
            release();
            return;
        }
        if (ObjectStaffClient.active()) {
            ObjectStaffClient.tick(eye(), forward());
            return;
        }
        if (!selected()) return;
        if (!ClientUniverse.active() || system != ClientUniverse.system()
                || !UniverseRegistry.valid(selected)) { release(); return; }
        UniverseRegistry.Entry entry = UniverseRegistry.entry(selected);
        if (!ImpactRuntime.alive(entry.system(), entry.body())) { release(); return; }
        frame();
        // Rejects a missing or non-finite position, and any rotation whose squared length is
        // non-finite, near zero, or more than 0.05 away from 1.
        if (preview == null || !Double.isFinite(preview.x)
                || !Double.isFinite(preview.y)
                || !Double.isFinite(preview.z)
                || rotation == null
                || !Double.isFinite(rotation.lengthSquared())
                || rotation.lengthSquared() < 1e-12
                || Math.abs(rotation.lengthSquared() - 1.0) > 0.05) return;
        // Clamping each component to ±1e8 still allows a length of about 1.73e8, so the vector is
        // shortened afterwards; (1e8, 1e8, 1e8) becomes length 1e8 with its direction kept, and a
        // zero-length result is skipped.
        Vec3 safe = new Vec3(
                Math.clamp(preview.x, -1e8, 1e8),
                Math.clamp(preview.y, -1e8, 1e8),
                Math.clamp(preview.z, -1e8, 1e8));
        double safeLength = safe.length();
        if (!Double.isFinite(safeLength) || safeLength < 1e-12) return;
        if (safeLength > 1e8) safe = safe.scale(1e8 / safeLength);
        Quaterniond poseRotation = new Quaterniond(rotation).normalize();
        if (!Double.isFinite(poseRotation.lengthSquared())
                || Math.abs(poseRotation.lengthSquared() - 1.0) > 1e-3) return;
        try {
            PacketDistributor.sendToServer(new HugeStaffPacket(1, selected, safe, poseRotation));
        } catch (IllegalArgumentException ignored) {
            StellarAscent.LOGGER.debug("Skipped one invalid celestial staff frame");
        }
    }

    public static void scroll(double delta) {
        if (ObjectStaffClient.active()) {
            ObjectStaffClient.scroll(delta);
            return;
        }
        // Each scroll unit multiplies the distance by e^0.08, about 1.083, and -1 divides by it;
        // the result stays between two blocks in AU and 1,000,000.
        distance = Math.clamp(distance * Math.exp(delta * 0.08),
                2.0 / WorldScale.HUGE.blocksPerAU(), 1_000_000.0);
    }

    /**
     * Turns the held body by 0.2 degrees per input unit around the camera's up and left axes
     * mapped into cosmic space; premul applies the turns in that outer frame, not the body's own.
     */
    public static void rotate(double x, double y) {
        if (ObjectStaffClient.active()) {
            ObjectStaffClient.rotate(x, y);
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        Quaterniond frame = ownSurface
                ? new Quaterniond(referenceFrame)
                : ClientUniverse.cosmicToScene().conjugate();
        Vector3d up = frame.transform(new Vector3d(
                mc.gameRenderer.getMainCamera().getUpVector()));
        Vector3d left = frame.transform(new Vector3d(
                mc.gameRenderer.getMainCamera().getLeftVector()));
        rotation.premul(new Quaterniond().rotationAxis(Math.toRadians(x * 0.2), up.x, up.y, up.z))
                .premul(new Quaterniond().rotationAxis(Math.toRadians(y * 0.2), left.x, left.y, left.z))
                .normalize();
    }

    public static void lock() {
        if (ObjectStaffClient.active()) {
            ObjectStaffClient.lock();
            return;
        }
        if (!selected()) return;
        // Mode 2 carries a zero position and identity rotation; the hold then ends locally at
        // once.
        PacketDistributor.sendToServer(new HugeStaffPacket(2, selected, Vec3.ZERO, new Quaterniond()));
        finish();
    }

    public static void release() {
        if (ObjectStaffClient.active()) {
            ObjectStaffClient.release();
            return;
        }
        // Mode 0 is sent only while connected, but the local hold ends either way.
        if (selected() && Minecraft.getInstance().getConnection() != null)
            PacketDistributor.sendToServer(new HugeStaffPacket(
                    0, selected, Vec3.ZERO, new Quaterniond()));
        finish();
    }

    /**
     * Clears this holder and the other staff holder, resetting rotation in place, without sending
     * anything or starting a fade.
     */
    public static void reset() {
        ObjectStaffClient.reset();
        previewPlanet = -1;
        preview = null;
        previewRotation = null;
        ownSurface = false;
        computing = false;
        selected = -1; system = -1; distance = 0.0; anchor = Vec3.ZERO; rotation.identity();
    }

    private HugeStaffClient() {}
}
