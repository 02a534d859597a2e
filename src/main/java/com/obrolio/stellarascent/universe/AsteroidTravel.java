/*
 * Moves a server player between orbital flight and a block-built asteroid scene, and keeps the two
 * coordinate systems in step while they are there. A preparation is recorded while the scene
 * loads. `tick` enters the scene once it is ready, holds the player until the client acknowledges
 * the body's chunks, then applies cube-face gravity until the player passes the departure radius.
 * State is split between two in-memory maps keyed by player UUID and an NBT tag in the player's
 * persistent data. The tag lets `tick` rebuild a lost session, and `leave` tears both down and
 * stores a cosmic position outside the asteroid.
 */
package com.obrolio.stellarascent.universe;

import com.obrolio.stellarascent.SpaceData;
import com.obrolio.stellarascent.network.AsteroidScenePacket;
import com.obrolio.stellarascent.network.PlanetFramePacket;
import com.obrolio.stellarascent.network.SpaceNetwork;
import com.obrolio.stellarascent.physics.PlanetBodyFrame;
import com.obrolio.stellarascent.physics.PlanetPlayerFrame;
import com.obrolio.stellarascent.world.PhysicalCube;
import com.obrolio.stellarascent.world.huge.HugeWorldFormat;
import com.obrolio.stellarascent.world.huge.WorldScale;

import gravitychanger.api.GravityChangerAPI;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.joml.Vector3dc;

@EventBusSubscriber(modid = "stellarascent")
public final class AsteroidTravel {
    /**
     * Key of the persistent-data compound holding the asteroid's system, source id and seed, plus
     * the player's last body-local offset. Its presence alone is what `active` tests.
     */
    public static final String TAG = "StellarAscentMiningFrame";
    /**
     * In-memory sessions, one per player, that exist only while the player is in a scene. They are
     * cleared by `leave`, `forget`, `reset` and server stop.
     */
    private static final Map<UUID, Session> SESSIONS = new HashMap<>();
    /**
     * A pending entry. `center` is the target's cosmic position when last checked, and `started`
     * is the player's tickCount when preparation began. That start tick is never refreshed, so the
     * timeouts in `followPreparation` and `tick` count from the first request.
     */
    private record Preparation(AsteroidCatalog.Target target, Vec3 center, int started) {}
    private static final Map<UUID, Preparation> PREPARING = new HashMap<>();

    /**
     * Uses putIfAbsent, so repeated calls while the scene loads keep the first target, center and
     * start tick.
     */
    public static void prepare(ServerPlayer player, AsteroidCatalog.Target target) {
        UniverseSavedData saved = UniverseSavedData.get(player.serverLevel());
        PREPARING.putIfAbsent(player.getUUID(), new Preparation(target,
                target.position(saved.age(player.serverLevel().getGameTime())), player.tickCount));
    }

    /**
     * Shifts a cosmic point by how far the prepared target has moved since the last call, so the
     * player drifts with the asteroid while terrain loads. The result for one call is point +
     * (newCenter - oldCenter), and the stored center is then updated.
     */
    public static Vec3 followPreparation(ServerPlayer player, Vec3 point) {
        Preparation pending = PREPARING.get(player.getUUID());
        if (pending == null) return point;
        UniverseSavedData saved = UniverseSavedData.get(player.serverLevel());
        AsteroidCatalog.Target target = AsteroidCatalog.find(saved, pending.target.system(),
                pending.target.id(), pending.target.seed());
        // The point may stray up to 15% past the entry radius. For example, an entry radius of 100
        // gives a limit of 115, compared as 13225 against the squared distance.
        double limit = pending.target.entryRadius() * 1.15;
        // The preparation is dropped and the point returned unchanged in any of these cases: the
        // target is gone, the player is in another system, more than 200 ticks have passed, or the
        // point has left the limit.
        if (target == null || UniverseTravel.system(player) != target.system()
                || player.tickCount - pending.started > 200
                || point.distanceToSqr(pending.center) > limit * limit) {
            PREPARING.remove(player.getUUID());
            return point;
        }
        Vec3 center = target.position(saved.age(player.serverLevel().getGameTime()));
        PREPARING.put(player.getUUID(), new Preparation(target, center, pending.started));
        return point.add(center.subtract(pending.center));
    }
    /**
     * Per-player link to a loaded scene. `anchor` is the scene centre at entry, and `held` is the
     * world position the player is pinned to until release. `acknowledged` stays -1 until the
     * client confirms the chunks.
     */
    private static final class Session {
        AsteroidCatalog.Target target;
        final AsteroidScenes.Scene scene;
        final Vec3 anchor, held;
        final double departureRadius;
        final int started;
        int acknowledged = -1;
        boolean released;

        Session(AsteroidCatalog.Target target, AsteroidScenes.Scene scene, Vec3 anchor,
                Vec3 held, int started) {
            this.target = target;
            this.scene = scene;
            this.anchor = anchor;
            this.held = held;
            this.started = started;
            // Computed once from the scene radius and the entry distance, so a player placed
            // further out gets a correspondingly derived exit threshold.
            this.departureRadius = AsteroidTerrain.departureRadius(
                    scene.radius, held.distanceTo(anchor));
        }
    }

    /**
     * Reads the persistent tag rather than the session map, so it stays true when the in-memory
     * session is gone and `tick` can rebuild it.
     */
    public static boolean active(ServerPlayer player) {
        return player.getPersistentData().contains(TAG);
    }

    public static boolean local(ServerPlayer player) {
        return SESSIONS.containsKey(player.getUUID());
    }

    /**
     * Matches when the scene body's logical position lies within 0.001 blocks of origin, since
     * 1.0e-6 is that distance squared.
     */
    public static boolean tracks(ServerPlayer player, Vector3dc origin) {
        Session session = SESSIONS.get(player.getUUID());
        return session != null && !session.scene.body.isRemoved()
                && session.scene.body.logicalPose().position().distanceSquared(origin) < 1.0e-6;
    }
    public static AsteroidCatalog.Target current(ServerPlayer player) {
        Session session = SESSIONS.get(player.getUUID());
        return session == null ? null : session.target;
    }
    public static boolean ready(ServerPlayer player) {
        Session session = SESSIONS.get(player.getUUID());
        return session != null && session.released;
    }
    public static double sceneScale(ServerPlayer player) {
        Session session = SESSIONS.get(player.getUUID());
        return session == null ? 1 : session.scene.scale;
    }
    public static Vec3 sceneRelative(ServerPlayer player) {
        Session session = SESSIONS.get(player.getUUID());
        return session == null ? Vec3.ZERO : player.position().subtract(session.scene.center());
    }
    public static double departureRadius(ServerPlayer player) {
        Session session = SESSIONS.get(player.getUUID());
        return session == null ? 1 : session.departureRadius;
    }

    /**
     * Converts the block offset from the anchor back to cosmic units and adds it to the target's
     * current position. An offset of blocksPerAU / scale blocks maps to one unit. Returns null
     * without a session, which callers such as `leave` check.
     */
    public static Vec3 observer(ServerPlayer player) {
        Session session = SESSIONS.get(player.getUUID());
        if (session == null) return null;
        UniverseSavedData saved = UniverseSavedData.get(player.serverLevel());
        return session.target.position(saved.age(player.serverLevel().getGameTime()))
                .add(player.position().subtract(session.anchor).scale(session.scene.scale
                        / UniverseTravel.blocksPerAU(player)));
    }

    /**
     * deltaMovement is per tick, so it is multiplied by 20 to get a per-second rate before the
     * same block-to-cosmic scaling; the result is added to the asteroid's own velocity.
     */
    public static Vec3 velocity(ServerPlayer player) {
        Session session = SESSIONS.get(player.getUUID());
        return session == null ? Vec3.ZERO : session.target.velocity(UniverseSavedData
                .get(player.serverLevel()).age(player.serverLevel().getGameTime()))
                .add(player.getDeltaMovement().scale(20.0 * session.scene.scale
                        / UniverseTravel.blocksPerAU(player)));
    }

    /**
     * Returns false and records a preparation while the scene is missing, loading or failed. It
     * returns true only after the player has been tagged, attached, teleported and synced.
     */
    public static boolean enter(ServerPlayer player, AsteroidCatalog.Target target, Vec3 position) {
        // The target radius is converted to scene blocks with a factor that is also used in
        // reverse when a fragment is promoted below.
        AsteroidScenes.Scene scene = AsteroidScenes.acquire(player.serverLevel(),
                target.seed(), target.radius() * UniverseTravel.blocksPerAU(player)
                                / 4.508364648312666E06,
                target.material());
        if (scene == null || !scene.ready || scene.failed) {
            prepare(player, target);
            // The message repeats every 40 ticks rather than every tick.
            if (player.tickCount % 40 == 0) player.displayClientMessage(
                    Component.literal("Preparing solid asteroid terrain — you can turn away while it loads"), true);
            return false;
        }
        PREPARING.remove(player.getUUID());
        // A negative id marks a catalog target that is promoted to a stored fragment. The target
        // is rebuilt from the fragment so the session and tag refer to the persistent id.
        if (target.id() < 0) {
            CelestialImpacts.Fragment f = UniverseSavedData.get(player.serverLevel()).promoteAsteroid(
                    target, UniverseSavedData.get(player.serverLevel()).age(player.serverLevel().getGameTime()));
            if (f != null) target = new AsteroidCatalog.Target(target.system(), f.id(), f.terrainSeed(),
                    f.radius() * 4.508364648312666E06, f.material(), f.state());
        }
        UniverseSavedData data = UniverseSavedData.get(player.serverLevel());
        Vec3 center = target.position(data.age(player.serverLevel().getGameTime()));
        // This is the inverse of `observer`: the cosmic offset from the asteroid centre is
        // converted into scene blocks.
        Vec3 relative = position.subtract(center).scale(UniverseTravel.blocksPerAU(player) / scene.scale);
        // Keep the arrival direction but place the player clear of the terrain surface.
        relative = AsteroidTerrain.outward(relative, Math.max(relative.length(), scene.radius + 6));
        // Yaw and pitch below follow Minecraft's convention. A look vector of (0,0,1) gives yaw 0
        // and pitch 0, while (0,1,0) gives pitch -90.
        Vec3 look = UniverseTravel.rotate(UniverseTravel.sceneToCosmic(player), player.getLookAngle());
        Vec3 anchor = scene.center();
        Vec3 world = anchor.add(relative);
        UniverseTravel.asteroidFrame(player, target.system(), position,
                target.velocity(data.age(player.serverLevel().getGameTime())));

        // The tag is written before `attach` and the teleport, so `active` is already true when
        // `tick` next runs.
        CompoundTag t = new CompoundTag();
        t.putLong("Seed", target.seed());
        t.putLong("Source", target.id());
        t.putInt("System", target.system());
        player.getPersistentData().put(TAG, t);
        attach(player, target, scene, anchor, world);
        TravelTeleport.move(player, world.x, world.y, world.z,
                (float) Math.toDegrees(Math.atan2(-look.x, look.z)),
                (float) Math.toDegrees(-Math.asin(Math.clamp(look.y, -1.0, 1.0))));
        // Reads the session back from the map because `attach` created it.
        sync(player, SESSIONS.get(player.getUUID()));
        return true;
    }

    /**
     * Binds the player to the scene and resets motion and gravity to zero strength, so nothing
     * pulls the player before release. It also clears the planet frame and surface spawn hold.
     */
    private static void attach(ServerPlayer player, AsteroidCatalog.Target target,
                               AsteroidScenes.Scene scene, Vec3 anchor, Vec3 world) {
        // The scene takes the target's mass, which `gravity` later uses for strength.
        scene.mass = target.state().mass();  scene.target = target;
        scene.occupants.add(player.getUUID());
        scene.used = player.serverLevel().getGameTime();
        SESSIONS.put(player.getUUID(), new Session(target, scene, anchor, world, player.tickCount));
        player.getPersistentData().remove("StellarAscentSurfaceSpawnHold");
        PlanetPlayerFrame.forget(player);
        GravityChangerAPI.setBaseGravityDirection(player, Direction.DOWN);
        GravityChangerAPI.setBaseGravityStrength(player, 0);
        player.setDeltaMovement(Vec3.ZERO);  player.setNoGravity(false);
        player.fallDistance = 0;
    }

    /**
     * Only the first acknowledgement counts. It is ignored unless the body id matches, the body
     * tracks this player, and the player is within 4 blocks of `held` (16 squared).
     */
    public static void acknowledge(ServerPlayer player, UUID body) {
        Session session = SESSIONS.get(player.getUUID());
        if (session == null || !session.scene.ready || session.acknowledged >= 0
                || !session.scene.body.getUniqueId().equals(body)
                || !session.scene.body.getTrackingPlayers().contains(player.getUUID())
                || player.position().distanceToSqr(session.held) >= 16) return;
        session.acknowledged = player.tickCount;
    }

    /**
     * Returns true when asteroid handling owns this tick, including the hold and leave paths. It
     * returns false only when no asteroid state applies or a pending scene is not ready yet.
     */
    public static boolean tick(ServerPlayer player) {
        if (!active(player)) {
            Preparation pending = PREPARING.get(player.getUUID());
            if (pending == null) return false;
            UniverseSavedData saved = UniverseSavedData.get(player.serverLevel());
            AsteroidCatalog.Target target = AsteroidCatalog.find(saved, pending.target.system(),
                    pending.target.id(), pending.target.seed());
            // The preparation gives up after 1200 ticks here, longer than the 200-tick limit on
            // following the target's motion.
            if (target == null || player.tickCount - pending.started > 1200) {
                PREPARING.remove(player.getUUID());
                return false;
            }
            AsteroidScenes.Scene scene = AsteroidScenes.acquire(player.serverLevel(),
                    target.seed(), target.radius() * UniverseTravel.blocksPerAU(player)
                                    / 4.508364648312666E06, target.material());
            if (scene == null || !scene.ready || scene.failed) return false;
            // Enters at the player's current cosmic position once the scene is ready.
            return enter(player, target, UniverseTravel.observer(player));
        }
        UniverseSavedData saved = UniverseSavedData.get(player.serverLevel());
        CompoundTag tag = player.getPersistentData().getCompound(TAG);
        Session session = SESSIONS.get(player.getUUID());
        // The tag is present but no session exists, so the session is rebuilt from the saved seed,
        // source and system.
        if (session == null) {
            AsteroidCatalog.Target target = AsteroidCatalog.find(saved,
                    tag.getInt("System"), tag.getLong("Source"), tag.getLong("Seed"));
            if (target == null) {
                leave(player, "This asteroid no longer exists; returning to orbital flight.");
                return true;
            }
            AsteroidScenes.Scene scene = AsteroidScenes.acquire(player.serverLevel(),
                    target.seed(), target.radius() * UniverseTravel.blocksPerAU(player)
                                    / 4.508364648312666E06, target.material());
            if (scene == null || scene.failed || !scene.ready) {
                // Hold the player while the saved terrain loads, but do not wait forever.
                GravityChangerAPI.setBaseGravityStrength(player, 0);
                player.setDeltaMovement(Vec3.ZERO);
                // This uses the player's total tickCount, not a count since loading began, so a
                // player already past 200 ticks leaves on the first failed or unready check.
                if (player.tickCount > 200) leave(player,
                        "Saved asteroid terrain could not be loaded. It was not replaced; returning to space.");
                return true;
            }
            Vec3 local = new Vec3(tag.getDouble("LocalX"), tag.getDouble("LocalY"),
                    tag.getDouble("LocalZ"));
            // An offset under one block long, including a missing one that reads as zeros, puts
            // the player 8 blocks above the top of the scene instead.
            if (local.lengthSqr() < 1) local = new Vec3(0, scene.radius + 8, 0);
            Vec3 world = PlanetBodyFrame.toWorld(scene.body, local);
            attach(player, target, scene, scene.center(), world);
            TravelTeleport.move(player, world.x, world.y, world.z);
            session = SESSIONS.get(player.getUUID());
        }
        AsteroidCatalog.Target current = AsteroidCatalog.find(saved, session.target.system(),
                session.target.id(), session.target.seed());
        if (current == null || session.scene.body.isRemoved()) {
            leave(player, "The asteroid was disrupted. Returning to orbital flight.");
            return true;
        }
        // The target is refreshed each tick, and its id and system are written back to both tags
        // so a rebuild after restart finds the current entry.
        session.target = current;
        tag.putInt("System", current.system());
        tag.putLong("Source", current.id());
        session.scene.target = current;
        player.getPersistentData().getCompound("StellarAscentUniverseTravel").putInt("System", current.system());
        session.scene.used = player.serverLevel().getGameTime();
        if (!session.released) {
            // Release waits for an acknowledgement and then 4 further ticks. Until then the player
            // is pinned, and 1200 ticks after the session began they are sent back to space.
            if (session.acknowledged < 0 || player.tickCount - session.acknowledged < 4) {
                if (player.tickCount - session.started > 1200) {
                    // The client never acknowledged the chunks; return the player to space.
                    leave(player, "Asteroid chunks were not acknowledged. Returned safely to space; your mining save was retained.");
                    return true;
                }
                // Hold the player in place until the client has acknowledged the body's chunks.
                if (player.position().distanceToSqr(session.held) > .01)
                    TravelTeleport.move(player, session.held.x, session.held.y, session.held.z);
                player.setDeltaMovement(Vec3.ZERO);
                GravityChangerAPI.setBaseGravityStrength(player, 0);
            } else {
                // On release, flight is allowed only in creative, and flying turns on only if
                // space flight is also enabled.
                session.released = true;
                boolean drive = SpaceData.load(player).spaceFlyEnabled;
                player.getAbilities().mayfly = player.isCreative();
                player.getAbilities().flying = drive && player.isCreative();
                player.onUpdateAbilities();
            }
        }
        if (session.released) {
            // Leaving past the departure radius returns to flight without a message.
            if (player.position().distanceToSqr(session.scene.center())
                    > session.departureRadius * session.departureRadius) {
                leave(player, null);
                return true;
            }
            gravity(player, session.scene);
        }
        // The body-local offset is saved every tick so the rebuild path above can restore the
        // position.
        Vec3 local = PlanetBodyFrame.toLocal(session.scene.body, player.position());
        tag.putDouble("LocalX", local.x); tag.putDouble("LocalY", local.y);
        tag.putDouble("LocalZ", local.z);
        Vec3 cosmic = observer(player);
        UniverseTravel.storeAsteroidPosition(player, cosmic, velocity(player));
        player.fallDistance = 0;
        // The full sync is sent on even ticks only, so it runs every other tick.
        if ((player.tickCount & 1) == 0) sync(player, session);
        return true;
    }

    /**
     * Creative players with space flight get zero gravity. For anyone else, the cube face nearest
     * their offset from the centre picks the gravity direction, and the strength comes from mass,
     * radius, scale and distance.
     */
    private static void gravity(Entity entity, AsteroidScenes.Scene scene) {
        if (!GravityChangerAPI.canChangeGravity(entity)) return;
        if (entity instanceof ServerPlayer player && player.isCreative()
                && SpaceData.load(player).spaceFlyEnabled) {
            GravityChangerAPI.setBaseGravityStrength(entity, 0);
            GravityChangerAPI.setBaseGravityDirection(entity, Direction.DOWN);
            return;
        }
        Vec3 delta = entity.position().subtract(scene.center());
        Direction direction = PhysicalCube.faceLocal(delta.x, delta.y, delta.z).gravity();
        double g = AsteroidGravity.strength(scene.mass, scene.radius,
                scene.scale / (HugeWorldFormat.enabled(entity.level()) ? WorldScale.HUGE
                        .fromCompactBlocks(1.0) : 1.0), delta.length());
        GravityChangerAPI.setBaseGravityDirection(entity, direction);
        GravityChangerAPI.setBaseGravityStrength(entity, g);
    }

    /**
     * Server side only, it applies gravity from the first ready scene in the same level whose
     * reach contains the entity. For radius 40 the reach is 40*3+48 = 168 blocks. Returns whether
     * any scene applied.
     */
    public static boolean gravity(Entity entity) {
        if (entity.level().isClientSide) return false;
        for (AsteroidScenes.Scene scene : AsteroidScenes.active()) {
            if (!scene.ready || scene.body.isRemoved() || entity.level() != scene.body.getLevel()) continue;
            if (entity.position().distanceToSqr(scene.center()) < Math.pow(scene.radius * 3 + 48, 2)) {
                gravity(entity, scene);
                return true;
            }
        }
        return false;
    }

    /**
     * Sends the scene state to the client with the current game time and universe clock. It then
     * syncs the space view, where the altitude is the distance from the scene centre minus its
     * radius.
     */
    private static void sync(ServerPlayer player, Session session) {
        UniverseSavedData saved = UniverseSavedData.get(player.serverLevel());
        PacketDistributor.sendToPlayer(player, new AsteroidScenePacket(true,
                session.scene.body.getUniqueId(), session.target.seed(), session.target.system(),
                session.target.id(),
                player.serverLevel().getGameTime(), session.scene.scale,
                session.scene.radius, session.target.position(saved.age(player.serverLevel().getGameTime())),
                session.target.velocity(UniverseSavedData.get(player.serverLevel()).age(player.serverLevel().getGameTime())),
                session.anchor, session.released, session.scene.chunks(),
                session.departureRadius, saved.seconds() + saved.age(player.serverLevel().getGameTime())));
        UniverseService.send(player);
        SpaceNetwork.sync(player, player.getX(), player.getY(), player.getZ(),
                player.getX(), player.getZ(), player.position()
                        .distanceTo(session.scene.center()) - session.scene.radius,
                true, true, 0, session.released);
    }

    /**
     * When no asteroid tag is present, only a pending preparation is settled by storing a cosmic
     * position out at 1.5 entry radii from the target. In that case nothing is teleported.
     */
    public static void leave(ServerPlayer player, String message) {
        Preparation preparation = PREPARING.remove(player.getUUID());
        if (!active(player)) {
            if (preparation != null) {
                UniverseSavedData saved = UniverseSavedData.get(player.serverLevel());
                AsteroidCatalog.Target t = preparation.target;
                Vec3 center = t.position(saved.age(player.serverLevel().getGameTime()));
                UniverseTravel.storeAsteroidPosition(player, center.add(AsteroidTerrain
                        .outward(UniverseTravel.observer(player).subtract(center),
                                t.entryRadius() * 1.5)),
                        t.velocity(saved.age(player.serverLevel().getGameTime())));
            }
            return;
        }
        // Read before the session is removed, because both depend on it and would otherwise give
        // null and zero.
        Vec3 position = observer(player), v = velocity(player);
        Session session = SESSIONS.remove(player.getUUID());
        if (session != null) session.scene.occupants.remove(player.getUUID());
        UniverseSavedData saved = UniverseSavedData.get(player.serverLevel());
        CompoundTag tag = player.getPersistentData().getCompound(TAG);
        // If the session was lost, the target is looked up from the tag so the clearance push
        // still applies.
        AsteroidCatalog.Target target = session == null ? AsteroidCatalog.find(saved,
                tag.getInt("System"), tag.getLong("Source"), tag.getLong("Seed")) : session.target;
        if (target != null) {
            Vec3 center = target.position(saved.age(player.serverLevel().getGameTime()));
            if (position == null) position = UniverseTravel.observer(player);
            double clearance = target.entryRadius() * 1.5;
            // Positions closer than 1.5 entry radii are moved outward to that distance along their
            // current direction, so flight resumes outside the asteroid.
            if (position.distanceToSqr(center) < clearance * clearance)
                position = center.add(AsteroidTerrain.outward(
                        position.subtract(center), clearance));
        }
        player.getPersistentData().remove(TAG);
        PlanetPlayerFrame.forget(player);
        if (position != null) UniverseTravel.storeAsteroidPosition(player, position, v);
        PacketDistributor.sendToPlayer(player, AsteroidScenePacket.clear());
        PacketDistributor.sendToPlayer(player, new PlanetFramePacket(new UUID(0, 0), false));
        // After clearing the tag and client scene, the player is moved to one fixed point with
        // motion stopped, gravity zeroed and flight enabled.
        TravelTeleport.move(player, 2.0000005E06,
                512, .5);
        player.setDeltaMovement(Vec3.ZERO);  player.setNoGravity(false);  player.fallDistance = 0;
        GravityChangerAPI.setBaseGravityDirection(player, Direction.DOWN);
        GravityChangerAPI.setBaseGravityStrength(player, 0);
        player.getAbilities().mayfly = true;  player.getAbilities().flying = true;  player.onUpdateAbilities();
        if (message != null) player.sendSystemMessage(Component.literal(message));
        UniverseService.send(player);
    }

    /**
     * Drops only in-memory state. The persistent tag stays, so `active` remains true and a later
     * `tick` rebuilds the session.
     */
    public static void forget(ServerPlayer player) {
        PREPARING.remove(player.getUUID());
        Session session = SESSIONS.remove(player.getUUID());
        if (session != null) session.scene.occupants.remove(player.getUUID());
    }

    @SubscribeEvent
    public static void stopping(ServerStoppingEvent event) {
        ServerLevel level = event.getServer().overworld();
        if (level != null) AsteroidScenes.shutdown(level);
        else AsteroidScenes.reset();
        SESSIONS.clear();  PREPARING.clear();  AsteroidCatalog.reset();
    }

    /**
     * Clears the same static state as server stop but resets scenes instead of shutting them down.
     */
    public static void reset() { SESSIONS.clear(); PREPARING.clear(); AsteroidScenes.reset();
        AsteroidCatalog.reset(); }
    private AsteroidTravel() {}
}
