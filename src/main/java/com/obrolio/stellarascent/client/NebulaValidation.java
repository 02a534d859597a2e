/*
 * Runs a staged visual check from the client tick: tick returns false until the check is done and
 * true from tick 160 on. The first tick with a player and an active universe queues one task on
 * the integrated server. That task checks a daylight arrival, puts the player beside a black hole
 * to discover it through the telescope, then moves the player back and discovers the first nebula
 * cloud the telescope can select. Results cross threads through the volatile ready and failure
 * fields. Once ready and in transit, the client aims the view at a nebula every tick, checks the
 * rendered wisps and takes a screenshot at tick 120, and checks that the opened record shows a
 * nebula at tick 145.
 */
package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.StellarAscent;
import com.obrolio.stellarascent.universe.CollisionPhysics;
import com.obrolio.stellarascent.universe.GalacticModel;
import com.obrolio.stellarascent.universe.GalacticState;
import com.obrolio.stellarascent.universe.NebulaField;
import com.obrolio.stellarascent.universe.OrbitalGravity;
import com.obrolio.stellarascent.universe.UniverseCatalog;
import com.obrolio.stellarascent.universe.UniverseRegistry;
import com.obrolio.stellarascent.universe.UniverseSavedData;
import com.obrolio.stellarascent.universe.UniverseService;
import com.obrolio.stellarascent.universe.UniverseTravel;
import com.obrolio.stellarascent.world.discovery.DiscoveryData;
import com.obrolio.stellarascent.world.discovery.DiscoveryService;
import com.obrolio.stellarascent.world.huge.HabitatSpawnView;
import com.obrolio.stellarascent.world.huge.HugeWorldRuntime;
import com.obrolio.stellarascent.world.huge.StellarSizes;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.Vec3;

/** Graphical test fixture: discovers a black hole and a nebula, then checks nebula rendering. */
final class NebulaValidation {
    /** Scale from system positions to galactic positions. */
    private static final double GALACTIC_SCALE = 1.581250743089021e-05;

    /**
     * Counts client ticks after the server stage and transit; 1, 120, 145 and 160 are the
     * checkpoints.
     */
    private static int ticks;
    /**
     * Set before the server task is queued so only one task is pending; the task clears it when
     * there is no habitat, so a later tick queues it again.
     */
    private static boolean started;
    private static volatile boolean ready;
    /**
     * Set on the server thread and rethrown on the client thread at the next tick, so a
     * server-side failure stops the fixture.
     */
    private static volatile Throwable failure;
    /**
     * Written by the server task before ready is set, and read at tick 120 to open the record.
     */
    private static String discoveryId;

    static boolean tick(Minecraft mc) {
        if (failure != null) throw new IllegalStateException("Nebula fixture", failure);
        if (mc.player == null || !ClientUniverse.active()) return false;
        // Hides the HUD and keeps the game running when the window loses focus while the fixture
        // aims and captures.
        mc.options.pauseOnLostFocus = false;
        mc.options.hideGui = true;
        if (!started) {
            started = true;
            UUID id = mc.player.getUUID();
            // Server state is changed on the server thread, and the player is found again there by
            // UUID.
            mc.getSingleplayerServer().execute(() -> {
                try {
                    ServerPlayer player = mc.getSingleplayerServer().getPlayerList().getPlayer(id);
                    HugeWorldRuntime.Habitat home = HugeWorldRuntime.habitat(player);
                    if (home == null) {
                        // No habitat yet; retry on a later tick.
                        started = false;
                        return;
                    }
                    if (!new HabitatSpawnView(player.serverLevel(), home).day())
                        throw new IllegalStateException("First Aster arrival was not daylight");
                    StellarAscent.LOGGER.info("STARTING DAY PASSED: Aster surface arrival in daylight");
                    player.setGameMode(GameType.CREATIVE);
                // After departure the player is placed eight body radii along +Z from body 0's
                // current position, moving with that body's velocity.
                UniverseTravel.depart(player);
                UniverseSavedData data = UniverseSavedData.get(player.serverLevel());
                UniverseRegistry.Entry zero = UniverseRegistry.entry(0);
                OrbitalGravity.State state = data.bodyNow(0, zero.body(), player.level().getGameTime());
                Vec3 local = CollisionPhysics.position(state).add(0, 0,
                        StellarSizes.radiusAU(zero.spec(), true) * 8.0);
                UniverseTravel.storeAsteroidPosition(player, local, CollisionPhysics.velocity(state));
                UniverseService.send(player);
                // Remembered so the player can be moved back after the black hole detour.
                Vec3 savedLocal = UniverseTravel.observer(player);
                GalacticState.Hole hole = data.galactic().hole(0,
                        data.seconds() + data.age(player.level().getGameTime()));
                // The hole's position is made relative to the centre of system 0; the player is
                // set 150 horizon radii along +X at rest, so a telescope pointing along -X faces
                // the hole.
                Vec3 holeLocal = hole.position().subtract(CollisionPhysics.position(data.center(0)));
                UniverseTravel.storeAsteroidPosition(player, holeLocal.add(hole.horizon() * 150.0, 0, 0), Vec3.ZERO);
                CompoundTag blackHole = DiscoveryService.telescopeTarget(player, new Vec3(-1, 0, 0));
                if (blackHole == null || !blackHole.getString("Category").equals("black_hole"))
                    throw new IllegalStateException("Black hole optical selection failed");
                DiscoveryService.celestial(player, blackHole, false);
                StellarAscent.LOGGER.info("BLACK HOLE DISCOVERY PASSED: {}", blackHole.getString("Id"));
                UniverseTravel.storeAsteroidPosition(player, savedLocal, CollisionPhysics.velocity(state));
                UniverseService.send(player);
                // The observer's galactic position is the system centre plus the observer's local
                // position, both scaled.
                Vec3 observer = CollisionPhysics.position(data.center(0)).add(UniverseTravel.observer(player))
                        .scale(GALACTIC_SCALE);
                // Elapsed time since the galactic epoch, never negative.
                double time = Math.max(0, data.seconds() + data.age(player.level().getGameTime())
                        - data.galactic().epoch());
                Vec3 galactic = GalacticModel.galaxy(data.seed(), 0).position(time)
                        .scale(GALACTIC_SCALE);
                CompoundTag target = null;
                // Each cloud's centre plus its first wisp offset is rotated by angularSpeed * time
                // and moved by the galaxy's position; the telescope aims from the observer along
                // that direction, and the first hit in the nebula category is chosen.
                for (NebulaField.Cloud cloud : NebulaField.generate(data.seed(), 0)) {
                    double angle = cloud.angularSpeed() * time;
                    Vec3 center = galactic.add(NebulaField.rotate(cloud.center().add(cloud.wisps().getFirst().offset()),
                            Math.cos(angle), Math.sin(angle)));
                    CompoundTag found = DiscoveryService.telescopeTarget(player, center.subtract(observer).normalize());
                    if (found != null && found.getString("Category").equals("nebula")) {
                        target = found;
                        break;
                    }
                }
                if (target == null) throw new IllegalStateException("Visible nebula could not be selected");
                DiscoveryService.celestial(player, target, false);
                // Checks that the discovery reached the player's stored data, and not just that
                // the call returned.
                if (!DiscoveryData.get(player).known(target.getString("Id")))
                    throw new IllegalStateException("Nebula discovery not stored");
                StellarAscent.LOGGER.info("NEBULA DISCOVERY PASSED: {}", target.getString("Id"));
                discoveryId = target.getString("Id");
                ready = true;
                } catch (Throwable t) {
                    failure = t;
                }
            });
            return false;
        }
        // The client stage waits for the server task and for transit.
        if (!ready || !ClientUniverse.transit()) return false;
        if (++ticks == 1) {
            StellarAscent.LOGGER.info("NEBULA CATALOG CHECK: revision={} bodies={} stars={}",
                    ClientUniverse.catalog().revision(),
                    ClientUniverse.catalog().system(0).bodies().size(),
                    ClientUniverse.catalog().system(0).bodies().stream()
                    .filter(body -> body.kind() == UniverseCatalog.Kind.STAR).count());
        }
        long seed = ClientUniverse.catalog().seed();
        double time = Math.max(0, ClientUniverse.simulationTime() - ClientGalactic.epoch());
        Vec3 galactic = GalacticModel.galaxy(seed, 0).position(time)
                .scale(GALACTIC_SCALE);
        // The client aims at the first cloud's centre in the galaxy, measured from the observer's
        // scaled galactic position.
        Vec3 target = galactic.add(NebulaField.generate(seed, 0).getFirst().center())
                .subtract(ClientUniverse.systemCenter(ClientUniverse.system()).add(ClientUniverse.observer())
                        .scale(GALACTIC_SCALE));
        Vec3 view = UniverseTravel.rotate(ClientUniverse.cosmicToScene(), target);
        // Yaw and pitch come from the scene-space view vector: (0, 0, 1) gives yaw 0 and pitch 0,
        // and (-1, 0, 0) gives atan2(1, 0), so yaw 90.
        float yaw = (float) Math.toDegrees(Math.atan2(-view.x, view.z));
        float pitch = (float) -Math.toDegrees(Math.atan2(view.y, Math.hypot(view.x, view.z)));
        // In free flight the camera turns instead of the player.
        if (FreeFlightCamera.active(mc.player)) FreeFlightCamera.aim(yaw, pitch);
        else {
            mc.player.setYRot(yaw);
            mc.player.setXRot(pitch);
        }
        if (ticks == 120) {
            // Fails when no wisp from another galaxy was drawn in space.
            if (UniverseRenderer.remoteNebulaWisps <= 0)
                throw new IllegalStateException("No nebula wisps rendered in space");
            Screenshot.grab(mc.gameDirectory, "dev146-nebula.png", mc.getMainRenderTarget(), message -> {});
            StellarAscent.LOGGER.info("NEBULA RENDER PASSED: wisps={} otherGalaxyWisps={}",
                    UniverseRenderer.nebulaWisps, UniverseRenderer.remoteNebulaWisps);
            UUID id = mc.player.getUUID();
            // The record is opened on the server thread; the check at tick 145 gives the screen 25
            // ticks to appear.
            mc.getSingleplayerServer().execute(() -> DiscoveryService.open(
                    mc.getSingleplayerServer().getPlayerList().getPlayer(id), discoveryId));
        }
        if (ticks == 145) {
            // The open screen must be a DiscoveryScreen whose selected scan is a nebula.
            if (!(mc.screen instanceof DiscoveryScreen screen)
                    || !screen.selectedScan().getString("Category").equals("nebula"))
                throw new IllegalStateException("Nebula record did not open");
            Screenshot.grab(mc.gameDirectory, "dev148-nebula-record.png", mc.getMainRenderTarget(), message -> {});
        }
        return ticks >= 160;
    }
}
