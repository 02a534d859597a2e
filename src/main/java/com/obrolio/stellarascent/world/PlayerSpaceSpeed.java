/*
 * Computes the speed a pocket speedometer shows and sends it to each carrier on every server
 * player tick. sample starts from the player's frame-relative velocity and then picks a path.
 * Outside the overworld, or with no universe catalog, it reports that relative speed. During
 * transit or local asteroid travel it scales the AU-per-second velocity. Otherwise, in both the
 * huge-world path and the ordinary one, it adds any ship carriage, converts to AU per second and
 * lets OrbitalField add frame rotation and the host body's orbit before scaling back to blocks per
 * second.
 */
package com.obrolio.stellarascent.world;

import com.obrolio.stellarascent.SpaceData;
import com.obrolio.stellarascent.network.PocketSpeedPacket;
import com.obrolio.stellarascent.universe.AsteroidTravel;
import com.obrolio.stellarascent.universe.CollisionPhysics;
import com.obrolio.stellarascent.universe.OrbitalField;
import com.obrolio.stellarascent.universe.OrbitalGravity;
import com.obrolio.stellarascent.universe.UniverseFrames;
import com.obrolio.stellarascent.universe.UniverseRegistry;
import com.obrolio.stellarascent.universe.UniverseSavedData;
import com.obrolio.stellarascent.universe.UniverseTravel;
import com.obrolio.stellarascent.world.huge.HugeShipPhysics;
import com.obrolio.stellarascent.world.huge.HugeSpacewalk;
import com.obrolio.stellarascent.world.huge.HugeSurfaceFrame;
import com.obrolio.stellarascent.world.huge.HugeWorldRuntime;
import com.obrolio.stellarascent.world.huge.SpaceBuilderVelocity;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.joml.Vector3d;

/** Inertial speed of a player, in blocks per second. */
@EventBusSubscriber(modid = "stellarascent")
public final class PlayerSpaceSpeed {
    /** Each tick a player who carries a pocket speedometer is sent its reading. */
    @SubscribeEvent
    public static void send(PlayerTickEvent.Post event) {
        // Only server-side players holding a pocket speedometer are sampled; the packet pairs
        // their UUID with the reading.
        if (event.getEntity() instanceof ServerPlayer player
            && player.getInventory().contains(stack -> stack.is(ModItems.POCKET_SPEEDOMETER.get()))) {
            PacketDistributor.sendToPlayer(player, new PocketSpeedPacket(player.getUUID(), sample(player)));
        }
    }

    public static double sample(ServerPlayer player) {
        // Delta movement is blocks per tick, and at 20 ticks per second scaling by 20.0 gives
        // blocks per second. PlayerSpeedMotion.relative replaces it with its own measured sample
        // while that sample is fresh.
        Vec3 relative = PlayerSpeedMotion.relative(player, player.getDeltaMovement().scale(20.0));
        if (!player.level().dimension().equals(Level.OVERWORLD)
            || UniverseRegistry.catalog() == null) {
            return magnitude(relative);
        }
        double blocksPerAU = UniverseTravel.blocksPerAU(player);
        // Transit and asteroid velocities are in AU per second, and scaling by blocksPerAU
        // turns them into blocks per second.
        if (UniverseTravel.transit(player)) {
            return magnitude(UniverseTravel.velocity(player).scale(blocksPerAU));
        }
        if (AsteroidTravel.local(player)) {
            return magnitude(AsteroidTravel.velocity(player).scale(blocksPerAU));
        }
        if (HugeWorldRuntime.enabled(player)) {
            HugeWorldRuntime.Habitat window =
                HugeWorldRuntime.portalWindow(HugeWorldRuntime.frameId(player));
            // Without a portal window for the player's frame, the huge-world path falls back to
            // the plain relative speed.
            if (window == null) return magnitude(relative);
            if (!HugeSpacewalk.active(player) && !SpaceData.load(player).spaceFlyEnabled) {
                ServerSubLevel ship = HugeShipPhysics.occupied(player);
                // On a ship, the ship's velocity at the player's point is added to their walking
                // speed. A passenger's own motion is dropped, because the vehicle's motion is
                // already in the carried velocity.
                if (ship != null) relative = carried(player, ship).add(player.isPassenger()
                    ? Vec3.ZERO : relative);
                else if (window.frame().patch().remote()) {
                    relative = SpaceBuilderVelocity.velocity(player, relative);
                }
            } else {
                // During a spacewalk or space flight SpaceBuilderVelocity supplies the whole
                // velocity, and the measured relative value is discarded.
                relative = SpaceBuilderVelocity.velocity(player);
            }
            UniverseRegistry.Entry planet = UniverseRegistry.entry(window.planet());
            // The host body's orbital state is taken at the current game time, so position and
            // velocity match this tick.
            OrbitalGravity.State body = UniverseSavedData.get(player.serverLevel()).bodyNow(
                planet.system(), planet.body(), player.level().getGameTime()
            );
            HugeSurfaceFrame frame = window.frame();
            Vector3d position = frame.sceneToAU(new Vector3d(
                player.getX(), player.getY(), player.getZ()
            ));
            // The relative velocity is converted into AU per second, and the position is taken
            // relative to the host body as the anchor. The runtime's frame spin and transport
            // velocity are added, and the total is scaled back to blocks per second.
            return magnitude(inertial(
                vec(frame.relativeVelocityToAU(vector(relative))),
                HugeWorldRuntime.frameAngularVelocity(player),
                vec(position).subtract(CollisionPhysics.position(body)),
                CollisionPhysics.velocity(body),
                HugeWorldRuntime.transportVelocity(player)
            ).scale(blocksPerAU));
        }
        // Outside huge-world mode, carriage comes from whatever sub-level Sable reports the player
        // tracking or riding.
        SubLevel ship = Sable.HELPER.getTrackingOrVehicleSubLevel(player);
        if (ship != null) {
            relative = carried(player, ship).add(player.isPassenger() ? Vec3.ZERO : relative);
        }
        UniverseRegistry.Entry planet = UniverseRegistry.entry(UniverseTravel.planet(player));
        OrbitalGravity.State body = UniverseSavedData.get(player.serverLevel()).bodyNow(
            planet.system(), planet.body(), player.level().getGameTime()
        );
        // Scene-space velocity is rotated into cosmic axes and scaled by flightSceneScale /
        // blocksPerAU into AU per second. For example, with a scale of 1 and 1000 blocks per AU,
        // 10 blocks per second becomes 0.01 AU per second. No transport velocity applies here.
        return magnitude(inertial(
            UniverseTravel.rotate(
                UniverseTravel.sceneToCosmic(player), relative
            ).scale(UniverseTravel.flightSceneScale(player) / blocksPerAU),
            UniverseFrames.angularVelocity(planet.planet()),
            UniverseTravel.observer(player).subtract(CollisionPhysics.position(body)),
            CollisionPhysics.velocity(body),
            Vec3.ZERO
        ).scale(blocksPerAU));
    }

    /**
     * Asks Sable for the ship's velocity at a point in ship-local coordinates. A passenger passes
     * the vehicle position directly, while a walker's world position is mapped in through the
     * inverse logical pose.
     */
    private static Vec3 carried(ServerPlayer player, SubLevel ship) {
        Vec3 local = player.isPassenger()
            ? player.getVehicle().position()
            : ship.logicalPose().transformPositionInverse(player.position());
        return vec(Sable.HELPER.getVelocity(
            player.level(), ship, vector(local), new Vector3d()
        ));
    }

    public static Vec3 inertial(
        Vec3 motion, Vec3 frameVelocity, Vec3 anchor, Vec3 host, Vec3 transport
    ) {
        // OrbitalField combines frame motion, rotation about the anchor and host velocity;
        // transport is added afterwards as a plain offset.
        return OrbitalField.inertialVelocity(motion, frameVelocity, anchor, host).add(transport);
    }

    private static double magnitude(Vec3 velocity) {
        // Nested hypot gives the 3D length without intermediate overflow; for example (3, 4, 12)
        // gives hypot(3, 4) = 5, then hypot(5, 12) = 13.
        double speed = Math.hypot(Math.hypot(velocity.x, velocity.y), velocity.z);
        // A NaN or infinite result is reported as 0.0, so the display never shows a non-number.
        return Double.isFinite(speed) ? speed : 0.0;
    }

    private static Vector3d vector(Vec3 value) {
        return new Vector3d(value.x, value.y, value.z);
    }

    private static Vec3 vec(Vector3d value) {
        return new Vec3(value.x, value.y, value.z);
    }

    private PlayerSpaceSpeed() {}
}
