/*
 * Pushes the local player with the surface wind taken from the weather sample at the eyes.
 * acceleration() turns wind, gale, pressure and a gust cycle into a capped surface-local force.
 * apply() maps that force through the face's body-to-scene frame and skips it when a block upwind
 * shelters the player. It then rotates the force into the player's gravity frame and adds it to
 * the velocity.
 */
package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.universe.PlanetWeather;
import com.obrolio.stellarascent.world.huge.CubeSurface;

import gravitychanger.api.GravityChangerAPI;
import gravitychanger.util.RotationUtil;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3d;

/** Pushes the local player with the planet's surface wind. */
public final class PlayerWind {
    /** Wind acceleration in surface-local axes, capped at 0.025 per tick. */
    public static Vec3 acceleration(double windX, double windZ, double gale,
                                    double pressure, boolean grounded, double time) {
        // The gust factor ranges from 0.4 to 1.0 and repeats about every 90 ticks, since 2π / 0.07
        // ≈ 90.
        double gust = 0.7 + 0.3 * Math.sin(time * 0.07);
        // A grounded player feels one tenth of the airborne push.
        double base = grounded ? 0.00008 : 0.0008;
        double strength = Math.clamp(gale, 0, 1)
                * Math.clamp(pressure, 0, 1) * gust * base;
        Vec3 force = new Vec3(windX, 0, windZ).scale(strength);
        // Longer forces keep their direction but are cut to length 0.025. For example, an airborne
        // push at full gale and pressure with wind length 50 and gust 1 gives 0.04, which is cut
        // to 0.025.
        return force.length() > 0.025 ? force.normalize().scale(0.025) : force;
    }

    public static void apply(Player p) {
        Minecraft mc = Minecraft.getInstance();
        if (p != mc.player || p.isSpectator() || p.isPassenger()
                || p.isSleeping() || ClientSpacewalk.cabin(p)) return;
        PlanetWeatherRenderer.Sample sample =
                PlanetWeatherRenderer.sample(p.getEyePosition(), 1.0F);
        // A missing sample or a gale at or below 0.01 means no push.
        if (sample == null || sample.weather().gale() <= 0.01) return;

        PlanetWeather.State w = sample.weather();
        Vec3 local = acceleration(w.windX(), w.windZ(), w.gale(),
                PlanetAtmosphere.pressure(p.position()), p.onGround(),
                mc.level.getGameTime());
        // Skipping near-zero forces also keeps normalize() below from working on a zero vector.
        if (local.lengthSqr() < 1.0E-12) return;

        CubeSurface.Face face = sample.frame().patch().face();
        // Transforming both the origin and the offset, then subtracting, removes the frame's
        // translation and leaves only a direction.
        Vector3d origin = sample.frame().bodyToScene(face.toBody(0, 0, 0));
        Vector3d end = sample.frame().bodyToScene(face.toBody(local.x, 0, local.z));
        Vec3 world = new Vec3(end.x - origin.x, end.y - origin.y, end.z - origin.z);

        // A block within 12 blocks upwind of the eyes shelters the player.
        Vec3 eye = p.getEyePosition();
        // The ray runs from the eyes against the wind direction. Any collider hit, including
        // leaves or walls, cancels the push.
        if (mc.level.clip(new ClipContext(eye, eye.subtract(world.normalize().scale(12)),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, p))
                .getType() != HitResult.Type.MISS) return;

        // The push is converted into the player's gravity-relative axes before it is added to the
        // velocity.
        Vec3 applied = RotationUtil.vecWorldToPlayer(world,
                GravityChangerAPI.getGravityDirection(p));
        p.setDeltaMovement(p.getDeltaMovement().add(applied));
    }

    private PlayerWind() {}
}
