/*
 * Sends the player to a planet in system 0 whose seed and pressure give it an aurora, then holds
 * the view on the polar sky until enough curtains have rendered. A server task picks the planet,
 * grants creative flight and places the player above the pole facing away from the sun, publishing
 * the planet index through the volatile target field. Each later client tick waits for that
 * planet's terrain, re-aims the view and grabs a screenshot every 80 ticks. It passes only after
 * 400 ticks, once PlanetAurora.curtains exceeds 60.
 */
package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.StellarAscent;
import com.obrolio.stellarascent.universe.CollisionPhysics;
import com.obrolio.stellarascent.universe.DebrisShape;
import com.obrolio.stellarascent.universe.PlanetEnvironment;
import com.obrolio.stellarascent.universe.UniverseCatalog;
import com.obrolio.stellarascent.universe.UniverseRegistry;
import com.obrolio.stellarascent.universe.UniverseSavedData;
import com.obrolio.stellarascent.universe.UniverseTravel;
import com.obrolio.stellarascent.world.huge.HugeBody;
import com.obrolio.stellarascent.world.huge.HugePlanetDynamics;
import com.obrolio.stellarascent.world.huge.HugeWorldRuntime;
import com.obrolio.stellarascent.world.huge.StellarSizes;
import com.obrolio.stellarascent.world.huge.WorldScale;

import gravitychanger.api.GravityChangerAPI;
import gravitychanger.util.RotationUtil;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaterniond;
import org.joml.Vector3d;

final class AuroraValidation {
    private static boolean started;
    /**
     * Stays -1 until the server task picks a planet, and the client check below keeps waiting
     * until the planets match.
     */
    private static volatile int target = -1;
    private static volatile Throwable failure;
    /**
     * Counts active client ticks; it drives the 1600-tick timeout, the screenshot cadence and the
     * 400-tick minimum.
     */
    private static int ticks;

    static boolean tick(Minecraft mc) {
        if (failure != null) throw new IllegalStateException("Aurora fixture", failure);
        if (mc.player == null || mc.level == null || !ClientUniverse.active()) return false;
        if (!started) {
            started = true;
            UUID id = mc.player.getUUID();
            mc.getSingleplayerServer().execute(() -> {
                try {
                    ServerPlayer p = mc.getSingleplayerServer().getPlayerList().getPlayer(id);
                    // Takes the first non-star body of system 0, in registry order, for which
                    // PlanetAurora.present is true; orElseThrow fails the run if there is none.
                    UniverseRegistry.Entry entry = UniverseRegistry.inSystem(0).stream()
                        .filter(e -> e.spec().kind() != UniverseCatalog.Kind.STAR
                            && PlanetAurora.present(e.spec().terrainSeed(),
                                PlanetEnvironment.of(e.spec()).pressure())).findFirst().orElseThrow();
                    target = entry.planet();
                    p.setGameMode(GameType.CREATIVE);
                    p.getAbilities().flying = true;
                    p.onUpdateAbilities();
                    UniverseSavedData data = UniverseSavedData.get(p.serverLevel());
                    // Vector from the chosen planet to body 0 of the system, used as the sun
                    // direction.
                    Vec3 sun = CollisionPhysics.position(data.body(0, 0))
                        .subtract(CollisionPhysics.position(data.body(0, entry.body())));
                    // The conjugated orientation turns the world-space sun vector into the
                    // planet's local frame, where the y sign picks the pole.
                    Quaterniond q = HugePlanetDynamics.orientation(p.serverLevel(), target,
                        p.level().getGameTime()).conjugate();
                    Vector3d local = q.transform(new Vector3d(sun.x, sun.y, sun.z));
                    // Arrive above the pole that faces away from the sun.
                    double pole = local.y > 0 ? -1 : 1;
                    double radius = HugeBody.terrain(entry.spec(), WorldScale.HUGE).halfExtent();
                    // The arrival point is 0.35 radius off the axis and 300 blocks beyond the
                    // terrain's half extent along the chosen pole.
                    HugeWorldRuntime.validationImpactArrival(p, target,
                        new Vector3d(radius * .35, pole * (radius + 300), 0));
                } catch (Throwable t) {
                    failure = t;
                }
            });
        }
        if (++ticks > 1600) throw new IllegalStateException("Aurora fixture timeout");
        if (ClientUniverse.planet() != target || !ClientSpaceState.terrainReady()) return false;
        // No pause on lost focus and a hidden GUI keep the run going and keep the HUD out of the
        // screenshots.
        mc.options.pauseOnLostFocus = false;
        mc.options.hideGui = true;
        UniverseRegistry.Entry entry = UniverseRegistry.entry(target);
        UniverseCatalog.BodySpec spec = entry.spec();
        // The aim point is computed in AU, from the body orientation at the current render tick.
        double r = StellarSizes.radiusAU(spec, true);
        Quaterniond q = HugeBodyRotations.orientation(ClientUniverse.catalog().system(entry.system()),
            entry.body(), ClientUniverse.renderTick());
        Vec3 eye = ClientUniverse.renderObserver(mc.gameRenderer.getMainCamera().getPosition(), 1);
        Vec3 localEye = UniverseTravel.rotate(new Quaterniond(q).conjugate(), eye.subtract(ClientUniverse.body(entry.body())));
        // The pole comes from which side of the equator the camera actually is; if localEye.y is
        // exactly 0, signum gives 0 and the point lies in the equatorial plane. The seed phase
        // comes from the planet's terrain seed.
        double pole = Math.signum(localEye.y), seed = DebrisShape.random(spec.terrainSeed() ^ 0x47) * Math.PI * 2;
        double animation = StellarRenderClock.seconds();
        // Drift stays within ±1.35 and sway within 0.016–0.034, so the point moves between 0.303 r
        // and 0.397 r off the axis and 1.012 r to 1.021 r along it.
        double drift = Math.sin(seed + animation * .12) + .35 * Math.sin(-animation * .17);
        double sway = 0.025 + .009 * Math.sin(seed + animation * .09);
        Vec3 local = new Vec3(r * (.35 + .035 * drift), pole * r * (1.004 + .5 * sway), 0);
        // The local point is rotated into the body's orientation, offset from the eye and rotated
        // into scene space to give the look direction.
        Vec3 look = UniverseTravel.rotate(ClientUniverse.cosmicToScene(1),
            ClientUniverse.body(entry.body()).add(UniverseTravel.rotate(q, local)).subtract(eye));
        // With the free-flight camera, the scene direction aims the camera directly; otherwise the
        // direction is first converted into the player's gravity-relative frame.
        if (FreeFlightCamera.active(mc.player))
            FreeFlightCamera.aim((float) Math.toDegrees(Math.atan2(-look.x, look.z)),
                (float) -Math.toDegrees(Math.atan2(look.y, Math.hypot(look.x, look.z))));
        else look = RotationUtil.vecWorldToPlayer(look, GravityChangerAPI.getGravityDirection(mc.player));
        // Minecraft pitch is positive when looking down and yaw 0 faces +z, hence the negated
        // elevation and atan2(-x, z).
        mc.player.setXRot((float) -Math.toDegrees(Math.atan2(look.y, Math.hypot(look.x, look.z))));
        mc.player.setYRot((float) Math.toDegrees(Math.atan2(-look.x, look.z)));
        if (ticks % 80 == 0) Screenshot.grab(mc.gameDirectory, "dev259-aurora-" + ticks + ".png",
            mc.getMainRenderTarget(), m -> {});
        // Passes only once more than 400 ticks have run and more than 60 curtains were counted.
        if (ticks <= 400 || PlanetAurora.curtains <= 60) return false;
        StellarAscent.LOGGER.info("AURORA PASSED: seeded polar atmosphere rendered {} frames", PlanetAurora.curtains);
        return true;
    }
}
