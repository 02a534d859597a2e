/*
 * Runs an end-to-end check, switched on by the stellarascent.hugeClientBoatTravel system property,
 * that a boat ridden by the player and a pig keeps its riders, water and planet-fixed place while
 * the huge world moves it between terrain frames. The client side calls tick, which records what
 * the client sees in clientRide, steers the mounted boat back and forth, and on its first eligible
 * call schedules prepare on the integrated server thread. prepare builds a water pool and mounts
 * the riders, after which the server tick listener drives a state machine of forced handoffs, a
 * body retirement, empty-boat phases and a chest-boat round. The two threads share the static
 * fields; a throwable caught on the server is stored in failure and rethrown by the next tick, and
 * tick returns true once passed is set.
 */
package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.StellarAscent;
import com.obrolio.stellarascent.mixin.BoatWaterAccess;
import com.obrolio.stellarascent.network.HugeFramePacket;
import com.obrolio.stellarascent.physics.BoatWaterFrame;
import com.obrolio.stellarascent.world.huge.CollisionCoverage;
import com.obrolio.stellarascent.world.huge.CubeSurface;
import com.obrolio.stellarascent.world.huge.HugeSurfaceFrame;
import com.obrolio.stellarascent.world.huge.HugeWorldRuntime;
import com.obrolio.stellarascent.world.huge.NativeBoatTerrain;

import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.Arrays;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.vehicle.Boat;
import net.minecraft.world.entity.vehicle.ChestBoat;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityMountEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.joml.Vector3d;

/**
 * Both listeners are registered only on the client distribution, so they run for the integrated
 * server of a local game.
 */
@EventBusSubscriber(modid = "stellarascent", value = Dist.CLIENT)
final class BoatTravelValidation {
    private static boolean started;
    private static boolean retired;
    /**
     * Written by the server thread and read by the client thread, which rethrows it wrapped.
     */
    private static volatile Throwable failure;
    private static volatile boolean passed;
    /**
     * Stays null until prepare finds a habitat, which keeps both listeners idle before then.
     */
    private static ServerPlayer player;
    private static Boat boat;
    private static net.minecraft.world.entity.Mob passenger;
    /**
     * Boat position at start in body coordinates; tick compares the current surface u coordinate
     * against it.
     */
    private static Vector3d start;
    /**
     * Surface height at the start point; each riding server tick requires the boat to stay within
     * 1.4 of it.
     */
    private static double height;
    private static int planet;
    private static int serverTicks;
    private static int clientSamples;
    /**
     * Counts observed frame changes, while requests counts handoffs this class asked for; forced
     * handoffs wait until the two are equal.
     */
    private static int changes;
    private static int requests;
    /**
     * Server tick of the last notable event; the waits of 40, 50 and 90 ticks are measured from
     * it.
     */
    private static int lastChange;
    /**
     * 0 while the plain boat and pig ride, 1 after the switch to a chest boat with a new,
     * unmounted pig.
     */
    private static int round;
    private static UUID frame;
    /**
     * Sign of the steering velocity; tick flips it when the boat moves more than 5 units along u
     * from the start.
     */
    private static int direction = 1;
    /**
     * Summed server-side boat movement, reset across frame changes through lastBoat.
     */
    private static double travelled;
    /**
     * 0 while riding, 1 while the boat is empty and waits for a frame change, 2 after reboarding
     * while waiting for the client to agree.
     */
    private static int emptyPhase;
    private static int emptyTicks;
    private static int emptyChecks;
    private static Vector3d emptyAddress;
    private static UUID emptyFrame;
    private static Vec3 lastBoat;
    /**
     * The volatile fields below carry values between the server thread and the client thread.
     */
    private static volatile boolean driving;
    /**
     * Entity id of the current boat, used by the client to look it up in its own level; -1 until
     * prepare runs.
     */
    private static volatile int clientBoatId = -1;
    private static volatile ClientRide clientRide;

    /**
     * Snapshot of the client view: active frame session, UUID of the vehicle the player rides,
     * whether the universe is entering, whether the boat entity exists and is removed, and the
     * client game time.
     */
    private record ClientRide(UUID frame, UUID vehicle, boolean entering, boolean entityPresent, boolean removed,
                              long tick) {}

    /**
     * Logs where a mount or dismount of the watched player on a boat comes from, on whichever side
     * fires the event, along with the phase and latest client snapshot.
     */
    @SubscribeEvent
    public static void mountTrace(EntityMountEvent event) {
        if (!Boolean.getBoolean("stellarascent.hugeClientBoatTravel")
                || player == null
                || !(event.getEntityBeingMounted() instanceof Boat)
                || !event.getEntityMounting().getUUID().equals(player.getUUID())) {
            return;
        }
        Entity actor = event.getEntityMounting();
        // Drops Thread and NeoForge bus frames and keeps the first 18 remaining, so the log shows
        // the code that caused the mount.
        java.util.List<StackTraceElement> trace = Arrays.stream(Thread.currentThread().getStackTrace())
                .filter(s -> !s.getClassName().startsWith("java.lang.Thread")
                        && !s.getClassName().startsWith("net.neoforged."))
                .limit(18).toList();
        StellarAscent.LOGGER.info("BOAT MOUNT TRACE: client={} mounting={} vehicle={} phase={} serverTick={} clientState={} trace={}",
                actor.level().isClientSide, event.isMounting(), event.getEntityBeingMounted().getUUID(),
                emptyPhase, serverTicks, clientRide, trace);
    }

    /**
     * The client snapshot is taken before the failure and passed checks so the server thread
     * always sees the latest view, even on the call that throws.
     */
    static boolean tick(Minecraft mc) {
        if (mc.player != null && mc.level != null) {
            HugeFramePacket active = ClientHugeWorld.active();
            Entity vehicle = mc.player.getVehicle();
            Entity entity = mc.level.getEntity(clientBoatId);
            clientRide = new ClientRide(active == null ? null : active.session(),
                    vehicle == null ? null : vehicle.getUUID(),
                    ClientUniverse.entering(), entity != null,
                    entity != null && entity.isRemoved(), mc.level.getGameTime());
        }
        if (failure != null) {
            throw new IllegalStateException("Moving boat fixture", failure);
        }
        if (passed) return true;
        // Waits while there is no player or integrated server, the world is not local, or the
        // universe is still entering.
        if (mc.player == null || mc.getSingleplayerServer() == null
                || !ClientHugeWorld.local() || ClientUniverse.entering()) {
            return false;
        }
        // prepare runs on the server thread and may set started back to false when no habitat
        // exists yet; the next call then retries, running StructureHandoffValidation again.
        if (!started) {
            StructureHandoffValidation.run();
            started = true;
            UUID id = mc.player.getUUID();
            // The player is looked up again by UUID on the server thread because the client player
            // object cannot be passed to server code.
            mc.getSingleplayerServer().execute(() -> {
                try {
                    prepare(mc.getSingleplayerServer().getPlayerList().getPlayer(id));
                } catch (Throwable t) {
                    failure = t;
                }
            });
        }
        // Drives the client-side boat so movement arrives through the normal client vehicle path;
        // only the horizontal velocity is replaced, gravity and buoyancy keep the vertical part.
        if (driving && mc.player.getVehicle() instanceof Boat b) {
            HugeSurfaceFrame f = ClientHugeWorld.frame(1.0f);
            Vector3d point = f.sceneToBody(new Vector3d(b.getX(), b.getY(), b.getZ()));
            CubeSurface.Point local = f.patch().surface().fromBody(point);
            CubeSurface.Point origin = f.patch().surface().fromBody(start);
            // Example: at u offset 5.2 direction becomes -1 and the applied speed is -0.18 along
            // the face u axis until the offset drops below -5.0.
            if (local.u() - origin.u() > 5.0) direction = -1;
            if (local.u() - origin.u() < -5.0) direction = 1;
            Vector3d v = f.bodyToSceneRotation()
                    .transform(f.patch().face().toBody(0.18 * direction, 0.0, 0.0));
            b.setDeltaMovement(v.x, b.getDeltaMovement().y, v.z);
            clientSamples++;
        }
        return false;
    }

    /**
     * Builds a pool around the player in the body block space: for x in -12..12, z in -5..5 and y
     * in 0..7, y 0 is a stone floor, the outer ring is stone up to y 4, the inside holds water at
     * y 1 to 4, and y 5 to 7 is cleared to air.
     */
    private static void prepare(ServerPlayer p) {
        HugeWorldRuntime.Habitat h = HugeWorldRuntime.habitat(p);
        if (h == null) {
            started = false;
            return;
        }
        player = p;
        ServerSubLevel body = h.scene().body();
        BlockPos base = BlockPos.containing(
                body.logicalPose().transformPositionInverse(p.position())).offset(0, 4, 0);
        for (int x = -12; x <= 12; x++) for (int z = -5; z <= 5; z++) for (int y = 0; y <= 7; y++) {
            BlockPos at = base.offset(x, y, z);
            // Every block of the pool must be in a loaded chunk, otherwise the run fails instead
            // of writing into missing terrain.
            check(p.serverLevel().hasChunkAt(at), "Pool outside resident terrain");
            boolean wall = Math.abs(x) == 12 || Math.abs(z) == 5;
            // Flag 2 sends the change to clients without neighbour updates, so the water does not
            // start to flow while the walls are still being placed.
            p.serverLevel().setBlock(at, y == 0 || wall && y <= 4 ? Blocks.STONE.defaultBlockState()
                    : y <= 4 ? Blocks.WATER.defaultBlockState() : Blocks.AIR.defaultBlockState(), 2);
        }
        boat = new Boat(EntityType.BOAT, p.serverLevel());
        // The boat is placed at block centre, 4.7 above the base, inside the top water layer, then
        // moved back into world space.
        boat.setPos(body.logicalPose().transformPosition(
                new Vec3(base.getX() + 0.5, base.getY() + 4.7, base.getZ() + 0.5)));
        check(p.serverLevel().addFreshEntity(boat), "Boat insertion");
        // Published for the client thread, which finds the boat in its own level by this id.
        clientBoatId = boat.getId();
        // A second passenger rides along to check it is kept through terrain changes.
        passenger = net.minecraft.world.entity.EntityType.PIG.create(p.serverLevel());
        passenger.setNoAi(true);
        passenger.setPersistenceRequired();
        passenger.setPos(boat.position());
        p.serverLevel().addFreshEntity(passenger);
        // Survival mode keeps the player subject to normal riding and movement rules during the
        // run.
        p.setGameMode(GameType.SURVIVAL);
        check(p.startRiding(boat, true), "Mount rider");
        check(passenger.startRiding(boat, true), "Mount second passenger");
        start = h.frame().sceneToBody(new Vector3d(boat.getX(), boat.getY(), boat.getZ()));
        height = h.frame().patch().surface().fromBody(start).height();
        planet = h.planet();
        frame = h.id();
        // Bounding boxes are refreshed because the pool changed the body blocks.
        body.getPlot().updateBoundingBox();
        body.updateBoundingBox();
        body.forceUpdateGlobalBounds();
        // Starts the quiet-period timer at the current server tick.
        lastChange = serverTicks;
        StellarAscent.LOGGER.info("MOVING BOAT START: frame={} boat={} height={}",
                frame, boat.getUUID(), height);
    }

    @SubscribeEvent
    public static void server(ServerTickEvent.Post event) {
        // Stops doing work once the run has failed or passed.
        if (!Boolean.getBoolean("stellarascent.hugeClientBoatTravel")
                || player == null || failure != null || passed) return;
        try {
            serverTicks++;
            // The run fails when 3600 server ticks pass without success.
            check(serverTicks < 3600, "Moving boat test timed out");
            if (emptyPhase != 0) {
                emptyTicks++;
                // The same boat instance must stay registered in the level during the empty
                // phases; a removal reason is included in the message.
                check(!boat.isRemoved()
                                && player.serverLevel().getEntity(boat.getUUID()) == boat,
                        "Dismount unloaded/deleted boat: " + boat.getRemovalReason());
                HugeWorldRuntime.Habitat current = HugeWorldRuntime.habitat(player);
                // A tick without a habitat is skipped rather than treated as a failure.
                if (current == null) return;
                ClientRide visible = clientRide;
                // Only checked once the client has settled on the server's current frame, so a
                // transition in progress does not count as the boat vanishing.
                if (emptyPhase == 1
                        && visible != null
                        && !visible.entering()
                        && current.id().equals(visible.frame())) {
                    check(visible.entityPresent() && !visible.removed(),
                            "Empty native boat disappeared from the settled client view: "
                                    + visible);
                }
                // Twenty ticks after the riders leave, a handoff is requested, which should change
                // the frame while the boat is empty.
                if (emptyPhase == 1 && emptyTicks == 20) {
                    HugeWorldRuntime.validationClientHandoff(player);
                    requests++;
                }
                /*
                 * After a frame change the empty boat must keep its
                 * planet-fixed address and water frame, then accept its
                 * riders again.
                 */
                if (emptyPhase == 1 && !current.id().equals(emptyFrame) && emptyTicks > 80) {
                    Vector3d at = current.frame().sceneToBody(new Vector3d(
                            boat.getX(), boat.getY(), boat.getZ()));
                    // The boat position in the new frame's body coordinates must lie within 3
                    // blocks of the address recorded before dismounting.
                    check(at.distance(emptyAddress) < 3.0,
                            "Empty boat lost its planet-fixed position");
                    check(BoatWaterFrame.find(boat) != null,
                            "Empty boat lost its water frame");
                    frame = current.id();
                    changes++;
                    lastChange = serverTicks;
                    lastBoat = null;
                    check(player.startRiding(boat, true), "Cannot board boat after dismount/handoff");
                    // Only the first pig was mounted; in the chest round the new pig never rides,
                    // so it is not reboarded.
                    if (round == 0) check(passenger.startRiding(boat, true),
                            "Second passenger cannot board again");
                    emptyPhase = 2;
                    emptyTicks = 0;
                    return;
                }
                // Twelve ticks give the mount time to reach the client before its vehicle is
                // compared with the server boat.
                if (emptyPhase == 2 && emptyTicks > 12) {
                    ClientRide client = clientRide;
                    check(client != null && boat.getUUID().equals(client.vehicle()),
                            "Client lost boat after reboarding: expected=" + boat.getUUID()
                                    + " frame=" + frame + " serverMounted=" + (player.getVehicle() == boat)
                                    + " client=" + client);
                    emptyPhase = 0;
                    emptyChecks++;
                    driving = true;
                    lastChange = serverTicks;
                    StellarAscent.LOGGER.info("BOAT DISMOUNT PASSED: model={} UUID retained, "
                                    + "empty boat ticks through real frame change, same surface address, "
                                    + "client/server reboarding",
                            round == 0 ? "normal" : "chest");
                }
                return;
            }
            // In the riding phase both riders must still be on the boat every tick.
            check(player.getVehicle() == boat, "Rider detached during terrain transfer");
            if (round == 0) check(passenger.getVehicle() == boat, "Second passenger detached");
            HugeWorldRuntime.Habitat h = HugeWorldRuntime.habitat(player);
            if (h == null) return;
            check(h.planet() == planet, "Boat fell into another planet/layer");
            CubeSurface surface = h.frame().patch().surface();
            Vector3d point = h.frame().sceneToBody(new Vector3d(boat.getX(), boat.getY(), boat.getZ()));
            double y = surface.fromBody(point).height();
            check(Math.abs(y - height) < 1.4, "Boat left water vertically: " + y + " expected " + height);
            check(!h.frame().patch().inverted() && !h.frame().patch().end(),
                    "Boat fell into an interior layer");
            // A frame change is counted once; clearing lastBoat keeps the jump in scene
            // coordinates out of travelled.
            if (!h.id().equals(frame)) {
                frame = h.id();
                changes++;
                lastChange = serverTicks;
                lastBoat = null;
                StellarAscent.LOGGER.info("MOVING BOAT HANDOFF: count={} tick={} height={} riding={} secondPassenger={}",
                        changes, serverTicks, y, player.getVehicle() == boat,
                        passenger.getVehicle() == boat);
            }
            if (lastBoat != null) travelled += lastBoat.distanceTo(boat.position());
            lastBoat = boat.position();
            if (serverTicks % 40 == 0) {
                StellarAscent.LOGGER.info("MOVING BOAT PROGRESS: ticks={} round={} handoffs={} "
                                + "requests={} height={} distance={} clientSamples={} pending={}",
                        serverTicks, round, changes, requests, y, travelled, clientSamples,
                        NativeBoatTerrain.awaiting(boat));
            }
            // While the boat waits for terrain, a move packet is built from a point 2048 blocks
            // away and 64 below, the real position is restored, and the packet is handled; the
            // position must not move.
            if (NativeBoatTerrain.awaiting(boat)) {
                /*
                 * While the boat awaits terrain, a move packet built from a
                 * far-off position must not change where the boat is.
                 */
                Vec3 current = boat.position();
                boat.setPos(current.add(2048.0, -64.0, 0.0));
                net.minecraft.network.protocol.game.ServerboundMoveVehiclePacket stale =
                        new net.minecraft.network.protocol.game.ServerboundMoveVehiclePacket(boat);
                boat.setPos(current);
                player.connection.handleMoveVehicle(stale);
                check(boat.position().equals(current), "Old-frame packet changed new boat position");
                return;
            }
            // The client starts steering only after 60 server ticks have passed.
            if (serverTicks > 60) driving = true;
            // Once, after the first frame change and 40 quiet ticks, the client body is retired so
            // the boat rides while native palettes are missing.
            if (changes == 1 && serverTicks - lastChange > 40 && !retired) {
                HugeWorldRuntime.validationClientRetirement(player);
                retired = true;
                lastChange = serverTicks;
                StellarAscent.LOGGER.info("MOVING BOAT BODY REPLACEMENT: exercising missing native palettes while mounted");
                return;
            }
            // Forced handoffs come after 90 quiet ticks, only when every earlier request has
            // produced a frame change, until four changes are reached.
            if (serverTicks - lastChange > 90 && requests == changes && changes < 4) {
                forgetCollisionReceipt(player, h);
                // A 63-block step must be refused once the collision receipt has been cleared.
                check(!HugeWorldRuntime.acceptBoatStep(
                                player, boat, new Vec3(63.0, 0.0, 0.0)),
                        "Unloaded boat movement accepted");
                HugeWorldRuntime.validationClientHandoff(player);
                requests++;
                lastChange = serverTicks;
            }
            // After two changes the first round finishes: the first time it starts an empty-boat
            // check, and the next time it replaces the boat with a chest boat at the same
            // position.
            if (changes >= 2 && round == 0 && serverTicks - lastChange > 40) {
                if (emptyChecks == 0) {
                    startEmpty(h);
                    return;
                }
                driving = false;
                player.stopRiding();
                passenger.stopRiding();
                Vec3 position = boat.position();
                boat.discard();
                // A new boat gets a new entity id, so clientBoatId is updated for the client
                // lookup.
                boat = new ChestBoat(EntityType.CHEST_BOAT, player.serverLevel());
                boat.setPos(position);
                player.serverLevel().addFreshEntity(boat);
                clientBoatId = boat.getId();
                check(player.startRiding(boat, true), "Mount chest boat");
                passenger.discard();
                passenger = net.minecraft.world.entity.EntityType.PIG.create(player.serverLevel());
                passenger.setNoAi(true);
                passenger.setPersistenceRequired();
                passenger.setPos(position);
                player.serverLevel().addFreshEntity(passenger);
                round = 1;
                driving = true;
            }
            // Finishing needs four changes, 50 quiet ticks and two empty-boat checks, one in each
            // round.
            if (changes >= 4 && serverTicks - lastChange > 50) {
                if (emptyChecks < 2) {
                    startEmpty(h);
                    return;
                }
                check(retired && clientSamples > 200 && travelled > 20.0,
                        "Boat did not travel using real client movement");
                // The water status is read through the mixin accessor, and a water frame must
                // still be found for the boat.
                check(((BoatWaterAccess) boat).stellarAscent$status() == Boat.Status.IN_WATER
                                && BoatWaterFrame.find(boat) != null,
                        "Boat did not retain real native water");
                check(CancelledMeshWork.skipped() > 0,
                        "Cancelled compiler queue hook was not exercised");
                StellarAscent.LOGGER.info("CANCELLED MESH WORK SKIPPED: {} obsolete jobs "
                        + "avoided compiler buffers/executor dispatch",
                        CancelledMeshWork.skipped());
                driving = false;
                player.stopRiding();
                StellarAscent.LOGGER.info("MOVING BOAT PASSED: {} handoffs; {} client samples; "
                                + "{} blocks travelled; normal/chest boats; stale packet rejection; "
                                + "missing terrain rejection; native body replacement; passenger retained",
                        changes, clientSamples, travelled);
                // The world is saved before passed is set, so the save runs with the boat and its
                // state in place.
                event.getServer().saveEverything(false, true, true);
                passed = true;
            }
        } catch (Throwable t) {
            // Any failure, including from check, is stored for tick to rethrow on the client
            // thread.
            failure = t;
        }
    }

    /**
     * Records the current frame id and the boat body address, then removes both riders so the
     * empty boat goes through the next frame change.
     */
    private static void startEmpty(HugeWorldRuntime.Habitat h) {
        // The boat must already be kept as a native terrain resident, or it could not stay loaded
        // once the riders leave.
        check(NativeBoatTerrain.resident(boat), "Boat is not retained as native terrain resident");
        driving = false;
        emptyFrame = h.id();
        emptyAddress = h.frame().sceneToBody(new Vector3d(
                boat.getX(), boat.getY(), boat.getZ()));
        player.stopRiding();
        passenger.stopRiding();
        emptyPhase = 1;
        emptyTicks = 0;
    }

    /**
     * Reaches the runtime's private player record by reflection, resets its collision coverage for
     * the current body and clears its collision packet, so the server no longer counts the client
     * as having that collision data.
     */
    private static void forgetCollisionReceipt(ServerPlayer p, HugeWorldRuntime.Habitat h)
            throws Exception {
        // Refuses to run unless the stellarascent.hugeClientValidation property is set.
        if (!Boolean.getBoolean("stellarascent.hugeClientValidation")) {
            throw new IllegalStateException("Fixture only");
        }
        java.lang.reflect.Field runtime = HugeWorldRuntime.class.getDeclaredField("runtime");
        runtime.setAccessible(true);
        Object r = runtime.get(null);
        java.lang.reflect.Field players = r.getClass().getDeclaredField("players");
        players.setAccessible(true);
        // The players map is keyed by player UUID.
        Object traveller = ((java.util.Map<?, ?>) players.get(r)).get(p.getUUID());
        java.lang.reflect.Field collision = traveller.getClass().getDeclaredField("collision");
        collision.setAccessible(true);
        ((CollisionCoverage) collision.get(traveller)).reset(h.scene().body().getUniqueId());
        java.lang.reflect.Field packet = traveller.getClass().getDeclaredField("collisionPacket");
        packet.setAccessible(true);
        packet.set(traveller, null);
    }

    /**
     * Throws an IllegalStateException carrying the message when the condition is false; the server
     * listener catches it and stores it in failure.
     */
    private static void check(boolean value, String message) {
        if (!value) throw new IllegalStateException(message);
    }
    /**
     * Only static members are used, so no instance is created.
     */
    private BoatTravelValidation() {}
}
