/*
 * Keeps the client side of the staff grab. select casts a ray against black holes and asteroid
 * shards and records the nearest as the held object. tick then moves the object each frame to a
 * point along the look ray and sends that target to the server, while scroll and rotate change the
 * hold distance and orientation. lock and release end the grab with action packets 2 and 0, and a
 * change of star system also releases it.
 */
package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.network.GalacticPacket;
import com.obrolio.stellarascent.network.ImpactPacket;
import com.obrolio.stellarascent.network.ObjectStaffPacket;
import com.obrolio.stellarascent.universe.GalacticModel;
import com.obrolio.stellarascent.universe.MeteorField;
import com.obrolio.stellarascent.universe.RingAsteroids;
import com.obrolio.stellarascent.universe.StellarRemnants;
import com.obrolio.stellarascent.universe.UniverseTravel;
import com.obrolio.stellarascent.world.huge.WorldScale;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

import org.joml.Quaterniond;

/** Client grab ray/state for the astronomical manipulation staff. */
public final class ObjectStaffClient {
    /**
     * hole tells whether the held object is a black hole; id and seed identify it to the server,
     * seed being 0 for holes; system is the star system it was grabbed in.
     */
    private static boolean active, hole;
    private static long id, seed; private static int system;
    /**
     * anchor is the offset from the object's centre to the grab point on the ray; target is the
     * centre last computed.
     */
    private static Vec3 anchor = Vec3.ZERO, target = Vec3.ZERO;
    private static double distance;
    private static Quaterniond rotation = new Quaterniond();

    public static boolean active() { return active; }
    static long selectedSeed() { return seed; }

    /**
     * Picks the nearest object whose sphere the ray meets closer than limit; ties go to the
     * candidate checked first, so black holes win over asteroids.
     */
    public static boolean select(Vec3 origin, Vec3 direction, double limit) {
        if (!CreativeStaffClient.enabled()) return false;
        double nearest = limit; Vec3 selected = null;
        for (GalacticPacket.Hole candidate : ClientGalactic.holes()) {
            Vec3 center = ClientGalactic.position(candidate);
            // Stellar remnants are picked within 15 times their horizon, other holes within their
            // nucleus radius converted from light years.
            double radius = StellarRemnants.stellar(candidate.id())
                    ? GalacticModel.horizon(candidate.mass()) * 15
                    : BlackHoleVisibility.nucleusRadiusLY(candidate.mass()) * GalacticModel.LY;
            double hit = ray(origin, direction, center, radius);
            if (hit >= 0 && hit < nearest) { nearest = hit; selected = center; hole = true;
                id = candidate.id(); seed = 0; }
        }
        List<ImpactPacket.Shard> asteroids = new ArrayList<>();
        asteroids.addAll(ClientImpacts.shards());
        asteroids.addAll(ClientAsteroidBelt.shards());
        asteroids.addAll(ClientMeteors.shards(origin));
        asteroids.addAll(ClientRingAsteroids.shards(origin));
        Set<Long> seenSeeds = new HashSet<>();
        for (ImpactPacket.Shard shard : asteroids) {
            // Shards that share a terrain seed are tested once; impact shards come first in the
            // list, so they take precedence over belt, meteor or ring copies.
            if (!seenSeeds.add(shard.terrainSeed())) continue;
            // Positive ids are impact shards; other ids are sorted into ring, meteor or belt
            // rocks, and each is positioned from its own source.
            Vec3 center = shard.id() > 0 ? ClientImpacts.position(shard)
                    : RingAsteroids.contains(shard.id())
                    ? ClientRingAsteroids.position(shard, ClientImpacts.time())
                    : MeteorField.meteor(shard.id())
                    ? ClientMeteors.position(shard, ClientImpacts.time())
                    : ClientAsteroidBelt.position(shard);
            double hit = ray(origin, direction, center, shard.radius());
            if (hit >= 0 && hit < nearest) { nearest = hit; selected = center; hole = false;
                id = shard.id(); seed = shard.terrainSeed(); }
        }
        if (selected == null) return false;
        active = true; system = ClientUniverse.system(); rotation.identity();
        // The hold distance never drops below 2 blocks at the huge scale, so a ray starting inside
        // an object (hit 0) still holds it in front of the eye.
        distance = Math.max(2.0 / WorldScale.HUGE.blocksPerAU(), nearest);
        Vec3 start = origin.add(direction.scale(distance));
        // anchor lets tick keep the same point of the object under the ray instead of snapping its
        // centre there.
        anchor = start.subtract(selected); target = selected;
        Minecraft.getInstance().player.displayClientMessage(Component.literal(
                "Grabbed " + (hole ? "black hole" : "asteroid") + " — look to move, scroll distance, right-click to release"), true);
        return true;
    }

    /**
     * Ray-sphere test for a unit direction: centre (0,0,10), radius 2 and direction (0,0,1) give
     * 8; an origin inside the sphere gives 0, and a miss or a sphere wholly behind gives -1.
     */
    static double ray(Vec3 origin, Vec3 direction, Vec3 center, double radius) {
        Vec3 toCenter = center.subtract(origin);
        double projected = toCenter.dot(direction);
        double quadratic = radius * radius - toCenter.cross(direction).lengthSqr();
        if (quadratic < 0) return -1;
        double near = projected - Math.sqrt(quadratic), far = projected + Math.sqrt(quadratic);
        return near >= 0 ? near : far >= 0 ? 0 : -1;
    }

    public static void tick(Vec3 origin, Vec3 direction) {
        if (!active) return;
        if (!ClientUniverse.active() || ClientUniverse.system() != system) {
            release(); return;
        }
        // Subtracting the rotated anchor makes the grab point, not the centre, follow the ray.
        target = origin.add(direction.scale(distance)).subtract(UniverseTravel.rotate(rotation, anchor));
        // Targets that are not finite or lie beyond 1e16 (squared 1e32) are not sent, matching
        // scroll's distance cap.
        if (Double.isFinite(target.lengthSqr()) && target.lengthSqr() <= 1e32)
            PacketDistributor.sendToServer(new ObjectStaffPacket(1, system, hole, id, seed, target));
    }

    public static void scroll(double amount) {
        // Each scroll unit scales the distance by e^0.08, about 8%, kept between the 2-block
        // minimum and 1e16.
        distance = Math.clamp(distance * Math.exp(amount * 0.08),
                2.0 / WorldScale.HUGE.blocksPerAU(), 1e16);
    }

    public static void rotate(double x, double y) {
        // 0.2 degrees per input unit, yaw first and then pitch; normalising stops repeated
        // rotations from drifting off unit length.
        rotation.rotateY(java.lang.Math.toRadians(x * 0.2))
                .rotateX(java.lang.Math.toRadians(y * 0.2)).normalize();
    }

    public static void lock() {
        // The action 2 packet goes first; release then also sends action 0, because active is
        // still set.
        if (active) PacketDistributor.sendToServer(new ObjectStaffPacket(2, system, hole, id, seed, target));
        release();
    }

    public static void release() {
        // No release packet is sent when there is no server connection.
        if (active && Minecraft.getInstance().getConnection() != null)
            PacketDistributor.sendToServer(new ObjectStaffPacket(0, system, hole, id, seed, Vec3.ZERO));
        active = false;
    }

    /**
     * Drops the grab without sending anything to the server.
     */
    public static void reset() { active = false; }
    private ObjectStaffClient() {}
}
