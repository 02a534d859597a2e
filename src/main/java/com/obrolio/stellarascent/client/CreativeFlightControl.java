/*
 * Decides each tick whether the local creative player's flight is driven by the mod's own movement
 * or left to vanilla. When the mod drives it, movement input becomes a world-space velocity that
 * is sent to the server. active covers flying or parked-transit creative players who are not
 * riding, not in ship flight and not using a jetpack. vanillaPlanet covers flying near a planet,
 * and custom is active without vanillaPlanet. capture keeps flags across calls: it resets the
 * spacewalk state when flight begins or switches mode, and it hands the player a fraction of its
 * last velocity when custom flight ends.
 */
package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.StellarAscent;
import com.obrolio.stellarascent.network.CreativeFlightPacket;
import com.obrolio.stellarascent.universe.FreeAttitude;
import com.obrolio.stellarascent.world.huge.HugeSurfaceFrame;
import com.obrolio.stellarascent.world.oxygen.SpaceJetpack;

import dev.ryanhcode.sable.mixinterface.entity.entity_sublevel_collision.LivingEntityMovementExtension;

import gravitychanger.api.GravityChangerAPI;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

import org.joml.Quaterniond;
import org.joml.Vector3d;

public final class CreativeFlightControl {
    /**
     * Only the local player qualifies; a parked transit view counts even when the flying ability
     * is off.
     */
    public static boolean active(Player p) {
        return p == Minecraft.getInstance().player && p.isCreative()
                && (p.getAbilities().flying || TransitPlayerView.parked(p))
                && !p.isPassenger() && !ClientSpaceState.flight().enabled()
                && !SpaceJetpack.active(p);
    }

    /**
     * Planet-relative flight applies when no universe is active, or when planetRelative reports
     * the player near terrain.
     */
    public static boolean vanillaPlanet(Player p) {
        return p == Minecraft.getInstance().player && p.isCreative()
                && p.getAbilities().flying && !p.isPassenger()
                && !ClientSpaceState.flight().enabled()
                && (!ClientUniverse.active() || planetRelative());
    }

    public static boolean custom(Player p) {
        return active(p) && !vanillaPlanet(p);
    }

    /**
     * The last commanded velocity, read by the validations; zeroed on every capture where custom
     * flight is not in effect.
     */
    public static Vec3 motion = Vec3.ZERO;
    private static Player lastPlayer;
    private static boolean wasFlying;
    private static boolean wasCustom;
    private static int releaseProbe;

    public static void capture(Player p, Vec3 input) {
        if (p != Minecraft.getInstance().player) {
            return;
        }
        // A new player object resets the tracking, so flags left from an earlier entity cannot
        // trigger a false release.
        if (lastPlayer != p) {
            lastPlayer = p;
            wasCustom = false;
            wasFlying = false;
            releaseProbe = 0;
        }
        // Counts down one capture call at a time after a release and logs a second sample when it
        // reaches zero.
        if (releaseProbe > 0 && --releaseProbe == 0) {
            logRelease(p, "one-second");
        }
        boolean flying = active(p) || vanillaPlanet(p);
        // Switching from custom to vanilla planet flight while still flying also resets the
        // spacewalk state.
        boolean customVanilla = wasCustom && vanillaPlanet(p);
        if (flying && (!wasFlying || customVanilla)) {
            ClientSpacewalk.reset();
        }
        // A release is leaving custom flight for neither flight mode while not riding and not in
        // ship flight.
        if (wasCustom && !flying && !vanillaPlanet(p)
                && !p.isPassenger() && !ClientSpaceState.flight().enabled()) {
            logRelease(p, "release");
            releaseProbe = 20;
            // On release, the orbital fall velocity is used if orbital fall is active; otherwise
            // 5% of the last motion, for example a motion of 20 becomes 1.0.
            p.setDeltaMovement(OrbitalFall.active(p)
                    ? OrbitalFall.velocity()
                    : motion.scale(0.05));
            ((LivingEntityMovementExtension) p).sable$getInheritedVelocity().zero();
        }
        wasFlying = flying;
        wasCustom = custom(p);
        if (!wasCustom) {
            motion = Vec3.ZERO;
            return;
        }
        // Suppress the walking animation while custom flight drives movement.
        p.walkAnimation.setSpeed(0);
        p.walkAnimation.update(0, 1);
        Minecraft mc = Minecraft.getInstance();
        // Jump gives +1 and sneak gives -1, so both together cancel to 0; with any screen open,
        // all input is zero.
        double y = mc.screen == null
                ? (mc.options.keyJump.isDown() ? 1 : 0)
                - (mc.options.keyShift.isDown() ? 1 : 0)
                : 0;
        Vec3 v = mc.screen == null ? new Vec3(input.x, y, input.z) : Vec3.ZERO;
        // Only vectors longer than 1 are normalized, so the diagonal (1, 1, 1) of length about
        // 1.73 becomes a unit vector while smaller inputs keep their size.
        if (v.lengthSqr() > 1) {
            v = v.normalize();
        }

        // The attitude comes from the look direction with up opposite to gravity; a parked transit
        // view uses the free-flight camera rotation instead.
        Vec3 look = p.getLookAngle();
        Vec3 up = Vec3.atLowerCornerOf(GravityChangerAPI
                .getGravityDirection(p).getOpposite().getNormal());
        Quaterniond q = FreeAttitude.fromLook(
                new Vector3d(look.x, look.y, look.z),
                new Vector3d(up.x, up.y, up.z));
        if (TransitPlayerView.parked(p)) {
            q = FreeFlightCamera.rotation(1);
        }
        Vector3d w = q.transform(FreeAttitude.movement(v.x, v.y, v.z));
        // Speed is flying speed times 200, doubled while sprinting; at the default creative flying
        // speed of 0.05 that gives 10, or 20 when sprinting.
        motion = new Vec3(w.x, w.y, w.z).scale(p.getAbilities()
                .getFlyingSpeed() * 200 * (p.isSprinting() ? 2 : 1));
        // Outside a local huge world, zero input also clears the entity's own delta movement so it
        // stops at once.
        if (motion.lengthSqr() == 0 && !ClientHugeWorld.local()) {
            p.setDeltaMovement(Vec3.ZERO);
        }
        // Sent on every custom-flight capture, including zero motion, so the server also learns
        // when input stops.
        PacketDistributor.sendToServer(new CreativeFlightPacket(motion));
    }

    /**
     * Near the planet means not in transit and, in a local huge world, at an altitude of 384 or
     * less; otherwise it depends on whether space terrain is ready.
     */
    public static boolean planetRelative() {
        LocalPlayer p = Minecraft.getInstance().player;
        return p != null && !ClientUniverse.transit()
                && (ClientHugeWorld.local()
                ? ClientHugeWorld.altitude(p.position(), 1) <= 384
                : ClientSpaceState.terrainReady());
    }

    /**
     * Logs only in a local huge world with a frame, recording the inward direction to the body
     * center, gravity, its inward component and the current velocity.
     */
    private static void logRelease(Player p, String phase) {
        if (!ClientHugeWorld.local()) {
            return;
        }
        HugeSurfaceFrame f = ClientHugeWorld.frame(1);
        if (f == null) {
            return;
        }
        Vector3d c = f.bodyCenterInScene();
        Vec3 inward = new Vec3(c.x, c.y, c.z)
                .subtract(p.position()).normalize();
        Vec3 a = OrbitalFall.acceleration(p);
        Vec3 v = ClientSpacewalk.active(p)
                ? ClientSpacewalk.velocity()
                : OrbitalFall.velocity().scale(20.0);
        StellarAscent.LOGGER.info("""
                        CREATIVE RELEASE: phase={} frame={} inward={} gravity={} \
                        inwardGravity={} velocity={} commanded={} entityDelta={} \
                        gravityAxis={} eva={}""",
                phase, ClientHugeWorld.active().session(), inward, a, a.dot(inward),
                v, motion, p.getDeltaMovement(),
                GravityChangerAPI.getGravityDirection(p),
                ClientSpacewalk.active(p));
    }

    private CreativeFlightControl() {
    }
}
