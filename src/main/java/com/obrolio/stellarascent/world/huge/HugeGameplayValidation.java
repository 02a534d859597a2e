/*
 * Drives a scripted, tick-by-tick check of the Huge world runtime, enabled only by JVM system
 * properties, using a fake player whose outgoing packets are dropped. Each server tick advances a
 * small state machine held in static fields: spawn ticket acknowledgement, dry-floor and radius
 * checks, frame settling, two frame handovers that must carry a chest edit and a scheduled fluid
 * tick, twelve procedural moon and star arrivals, and seven saved-core rejoins. Any thrown
 * problem, or running past 240 seconds, logs a failure and halts the server. Passing every stage
 * logs success and also halts it.
 */
package com.obrolio.stellarascent.world.huge;

import com.obrolio.stellarascent.StellarAscent;
import com.obrolio.stellarascent.network.HugeFrameAckPacket;
import com.obrolio.stellarascent.physics.PlanetBodyFrame;
import com.obrolio.stellarascent.universe.UniverseCatalog;
import com.obrolio.stellarascent.universe.UniverseRegistry;
import com.obrolio.stellarascent.universe.UniverseSavedData;
import com.obrolio.stellarascent.universe.UniverseTravel;
import com.mojang.authlib.GameProfile;

import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.physics.config.dimension_physics.DimensionPhysicsData;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.Connection;
import net.minecraft.network.PacketSendListener;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.ticks.ScheduledTick;
import net.minecraft.world.ticks.TickPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.joml.Vector3d;

/** Exercises a fresh Huge surface through actual player and validated-acknowledgement gameplay. */
@EventBusSubscriber(modid = "stellarascent")
public final class HugeGameplayValidation {
    /**
     * Runs only when this property is true and neither of the other two validation properties is
     * set, so at most this one of the three runs in a given launch.
     */
    private static final boolean ENABLED = Boolean.getBoolean("stellarascent.hugeGameplayValidation")
            && !Boolean.getBoolean("stellarascent.interactionStressValidation")
            && !Boolean.getBoolean("stellarascent.respawnPlanetValidation");
    /**
     * Shared by every stage: the fake player whose runtime state is being driven and inspected.
     */
    private static ServerPlayer player;
    /**
     * System.nanoTime() of the first enabled tick; zero means setup has not run yet.
     */
    private static long started;
    /**
     * Current step of the state machine, 0 through 6, advanced only from inside tick.
     */
    private static int stage;
    /**
     * Ticks counted while in stage 2; the frame must hold still for 40 of them.
     */
    private static int settled;
    private static boolean finished;
    /**
     * Native frame origin recorded at stage 1, compared after settling to detect drift.
     */
    private static Vec3 origin;
    /**
     * Player position in body coordinates after settling; both rebases are measured from it.
     */
    private static Vector3d spawnPoint;
    /**
     * Body-space chest position; plotPosition converts it against whichever body is current.
     */
    private static Vector3d chestPoint;
    /**
     * Unique id of the body before a rebase; handover checks wait for a body with a different id.
     */
    private static UUID previousBody;
    /**
     * Case counters for the procedural and core stages, and the planet ids found for the Luna
     * entry and the first star in system 0.
     */
    private static int proceduralCase, coreCase, moon, star;

    @SubscribeEvent
    public static void tick(ServerTickEvent.Post event) {
        // Once finished is set, by success or failure, later ticks do nothing.
        if (!ENABLED || finished) return;
        var server = event.getServer();
        var level = server.overworld();
        if (level == null) return;
        try {
            // First enabled tick only: checks the world format, builds the fake player and
            // requests its spawn.
            if (started == 0L) {
                started = System.nanoTime();
                if (!HugeWorldFormat.enabled(server))
                    throw new IllegalStateException("Fresh huge format was not selected before physics initialization");
                player = new FakePlayer(level,
                        new GameProfile(UUID.randomUUID(), "HugeTerrainTest"));
                // A real listener is attached so runtime code can use player.connection, but both
                // send overloads are emptied, so nothing reaches the network.
                player.connection = new ServerGamePacketListenerImpl(server,
                        new Connection(PacketFlow.SERVERBOUND),
                        player,
                        CommonListenerCookie.createInitial(player.getGameProfile(), false)) {
                    @Override public void send(Packet<?> packet) {}
                    @Override public void send(Packet<?> packet,
                                               PacketSendListener listener) {}
                };
                // Places the player above the origin before asking the runtime for a spawn on
                // planet 0.
                player.setPos(0.5, 512.0, 0.5);
                HugeWorldRuntime.spawn(player, 0);
                StellarAscent.LOGGER.info("HUGE GAMEPLAY VALIDATION: generating a dry spawn through the actual gameplay runtime");
            }
            // 240_000_000_000 nanoseconds is 240 seconds from the first tick; the message names
            // the stuck stage.
            if (System.nanoTime() - started > 240_000_000_000L)
                throw new IllegalStateException("Gameplay validation timed out at stage " + stage);

            // Bumps the tick counter that paces the every-100-ticks progress logs, then runs the
            // runtime's per-player work before any stage inspects it.
            player.tickCount++;
            HugeWorldRuntime.playerTick(player);
            // Stage 0, the ticket gate: waits for a prepared frame, then proves a wrong session id
            // is refused before sending the correct one.
            if (stage == 0) {
                var prepare = HugeWorldRuntime.validationPreparation(player);
                // Null means the runtime has not yet prepared a frame; retry next tick.
                if (prepare == null) return;
                if (prepare.patch().surface().halfExtent() != 88487L)
                    throw new IllegalStateException("Not a full-size Earth-scale surface");
                // No body may exist before any acknowledgement has been sent.
                if (HugeWorldRuntime.validationBody(player) != null)
                    throw new IllegalStateException("Released without client acknowledgement");
                // Sends the right sequence and body but a fresh random session id; after another
                // runtime tick the body must still be absent.
                HugeWorldRuntime.acknowledge(player,
                        new HugeFrameAckPacket(
                                UUID.randomUUID(), prepare.sequence(), prepare.body()));
                HugeWorldRuntime.playerTick(player);
                if (HugeWorldRuntime.validationBody(player) != null)
                    throw new IllegalStateException("Accepted stale/wrong client ticket");
                // Only now is the acknowledgement sent with the prepared session, sequence and
                // body.
                HugeWorldRuntime.acknowledge(player,
                        new HugeFrameAckPacket(
                                prepare.session(), prepare.sequence(), prepare.body()));
                stage = 1;
                return;
            }
            // Stage 1: waits for the acknowledged body, then checks the floor under the player and
            // the distance to the planet's centre.
            if (stage == 1) {
                var body = HugeWorldRuntime.validationBody(player);
                if (body == null) {
                    // While waiting, the player must still be on the surface; being in transit
                    // here throws.
                    if (UniverseTravel.transit(player))
                        throw new IllegalStateException("Spawn unexpectedly departed before floor verification");
                    // A later preparation may replace the first, so each pending one is
                    // acknowledged until a body appears.
                    var current = HugeWorldRuntime.validationPreparation(player);
                    if (current != null)
                        HugeWorldRuntime.acknowledge(player,
                                new HugeFrameAckPacket(
                                        current.session(), current.sequence(), current.body()));
                    if (player.tickCount % 100 == 0)
                        StellarAscent.LOGGER.info(
                                "HUGE GAMEPLAY VALIDATION waiting: {}",
                                HugeWorldRuntime.validationState(player));
                    return;
                }
                // Samples 0.05 below the feet and maps that scene position into the body's plot
                // space to find the block stood on.
                Vector3d plot = body.logicalPose().transformPositionInverse(
                        new Vector3d(player.getX(), player.getY() - 0.05, player.getZ()));
                BlockPos floor = BlockPos.containing(plot.x, plot.y, plot.z);
                var chunk = body.getPlot().getChunk(body.getPlot().toLocal(new ChunkPos(floor)));
                // Fails if the chunk is missing, the block is air, or it holds any fluid.
                if (chunk == null || chunk.getBlockState(floor).isAir()
                        || !chunk.getBlockState(floor).getFluidState().isEmpty())
                    throw new IllegalStateException("Committed spawn does not stand on real dry native collision");
                var entry = UniverseRegistry.entry(0);
                var state = UniverseSavedData.get(level)
                        .bodyNow(entry.system(), entry.body(), level.getGameTime());
                // Observer-to-body distance times blocks per AU gives blocks; it must fall within
                // 88487 to 89000.
                double distance = UniverseTravel.observer(player).distanceTo(new Vec3(
                        state.x(),
                        state.y(),
                        state.z())) * WorldScale.HUGE.blocksPerAU();
                if (distance < 88487.0
                        || distance > 89000.0)
                    throw new IllegalStateException("Player is still in a compact surface scene: radius " + distance);
                origin = PlanetBodyFrame.origin(body);
                stage = 2;
                StellarAscent.LOGGER.info("HUGE GAMEPLAY VALIDATION: exact ticket gate and actual 88,487-block-radius dry spawn passed");
                return;
            }
            // ++settled runs only while stage is 2, so it counts stage 2 ticks. On the 40th tick,
            // if the frame origin has moved by more than 0.1 (squared distance over 0.01), it
            // throws with gravity and velocity for diagnosis.
            if (stage == 2 && ++settled >= 40) {
                var body = HugeWorldRuntime.validationBody(player);
                if (body == null || PlanetBodyFrame.origin(body).distanceToSqr(origin) > 0.01)
                    throw new IllegalStateException("Gameplay native frame drifted: from " + origin
                            + " to " + (body == null ? null : PlanetBodyFrame.origin(body))
                            + "; gravity=" + DimensionPhysicsData.getGravity(level)
                            + "; velocity=" + (body == null ? null
                                    : RigidBodyHandle.of(body).getLinearVelocity(new Vector3d())));
                // Reads the settled position in body coordinates, then runs the other validations
                // and the flight restore check against the same player.
                spawnPoint = HugeWorldRuntime.validationFrame(player).sceneToBody(
                        new Vector3d(player.getX(), player.getY(), player.getZ()));
                HugeDynamicsValidation.verify(player);
                HugeAtmosphereValidation.verify(player);
                HugeAssemblerValidation.verify(player);
                UnseatedLandingValidation.verify(player);
                verifyFlightRestore();
                // Chest goes 2 along x and 1 up from the spawn point in body space, then is placed
                // in the level at its plot position.
                chestPoint = new Vector3d(spawnPoint).add(2.0, 1.0, 0.0);
                BlockPos plot = plotPosition(chestPoint);
                level.setBlock(plot, Blocks.CHEST.defaultBlockState(), 2, 0);
                var chunk = body.getPlot().getChunk(body.getPlot().toLocal(new ChunkPos(plot)));
                // The cast assumes the block placed just above yields a chest block entity; a null
                // entity throws.
                var chest = (ChestBlockEntity) chunk.getBlockEntity(plot);
                if (chest == null) throw new IllegalStateException("Handoff fixture chest not registered");
                chest.setItem(0, new ItemStack(Items.DIAMOND, 17));
                chest.setChanged();
                // Schedules a water tick under the chest 10,000 ticks ahead, far beyond this run,
                // so it stays pending and must be carried over by the handover.
                chunk.getFluidTicks().schedule(new ScheduledTick<>(Fluids.WATER, plot.below(),
                        level.getGameTime() + 10_000L, TickPriority.NORMAL, level.nextSubTickCount()));
                // Records the current body, asks for a rebase 32 blocks along x, then changes the
                // count from 17 to 23. The later check wants 23, so the edit made after the rebase
                // request must survive.
                previousBody = body.getUniqueId();
                HugeWorldRuntime.validationRebase(player, new Vector3d(spawnPoint).add(32.0, 0.0, 0.0));
                chest.setItem(0, new ItemStack(Items.DIAMOND, 23));
                chest.setChanged();
                stage = 3;
                return;
            } else if (stage == 2 && settled % 10 == 0) {
                var body = HugeWorldRuntime.validationBody(player);
                StellarAscent.LOGGER.info("HUGE GAMEPLAY settling: origin={} pose={} pivot={} velocity={} gravity={}",
                        PlanetBodyFrame.origin(body), body.logicalPose().position(),
                        body.logicalPose().rotationPoint(),
                        RigidBodyHandle.of(body)
                                .getLinearVelocity(new Vector3d()),
                        DimensionPhysicsData
                                .getGravity(level));
                return;
            }
            // Stages 3 and 4 wait for a handover. Both check the chest and the fluid tick; stage 3
            // then rebases back to spawn, and stage 4 moves on to procedural arrivals.
            if (stage == 3 || stage == 4) {
                if (player.tickCount % 100 == 0)
                    StellarAscent.LOGGER.info("HUGE GAMEPLAY HANDOVER: stage={} {}",
                            stage, HugeWorldRuntime.validationState(player));
                var pending = HugeWorldRuntime.validationPreparation(player);
                if (pending != null)
                    HugeWorldRuntime.acknowledge(player,
                            new HugeFrameAckPacket(
                                    pending.session(), pending.sequence(), pending.body()));
                var body = HugeWorldRuntime.validationBody(player);
                // Returns until a body with a new id is present and the chest position in it is
                // not air.
                if (body == null || body.getUniqueId().equals(previousBody)) return;
                BlockPos plot = plotPosition(chestPoint);
                var chunk = body.getPlot().getChunk(body.getPlot().toLocal(new ChunkPos(plot)));
                if (chunk == null || chunk.getBlockState(plot).isAir()) return;
                var current = chunk.getBlockEntity(plot);
                if (!(current instanceof ChestBlockEntity inventory)
                        || !inventory.getItem(0).is(Items.DIAMOND)
                        || inventory.getItem(0).getCount() != 23)
                    throw new IllegalStateException("Latest inventory edit lost across native frame handover");
                // The water tick scheduled under the chest must be pending in the new body's chunk
                // as well.
                if (!chunk.getFluidTicks().hasScheduledTick(plot.below(), Fluids.WATER))
                    throw new IllegalStateException("Scheduled fluid work lost across native frame handover");
                if (stage == 3) {
                    previousBody = body.getUniqueId();
                    HugeWorldRuntime.validationRebase(player, new Vector3d(spawnPoint));
                    stage = 4;
                    StellarAscent.LOGGER.info("HUGE GAMEPLAY VALIDATION: outward handover preserved final chest edit and scheduled fluid work");
                    return;
                }
                // Picks the planet ids for arrivals: the entry named Luna and the first STAR entry
                // in system 0; orElseThrow fails the run if either is missing.
                moon = UniverseRegistry.inSystem(0).stream()
                        .filter(e -> e.spec().name().equals("Luna")).findFirst().orElseThrow().planet();
                star = UniverseRegistry.inSystem(0).stream()
                        .filter(e -> e.spec().kind() == UniverseCatalog.Kind.STAR).findFirst().orElseThrow().planet();
                stage = 5; proceduralCase = 0; nextProceduralSpawn();
            } else if (stage == 5) {
                var pending = HugeWorldRuntime.validationPreparation(player);
                if (pending != null)
                    HugeWorldRuntime.acknowledge(player,
                            new HugeFrameAckPacket(
                                    pending.session(), pending.sequence(), pending.body()));
                var body = HugeWorldRuntime.validationBody(player);
                if (body == null) return;
                var frame = HugeWorldRuntime.validationFrame(player);
                var face = CubeSurface.Face.values()[proceduralCase % 6];
                if (frame.patch().face() != face)
                    throw new IllegalStateException("Arrival selected the wrong cube face");
                Vector3d plot = body.logicalPose().transformPositionInverse(
                        new Vector3d(player.getX(), player.getY() - 0.05, player.getZ()));
                BlockPos floor = BlockPos.containing(plot.x, plot.y, plot.z);
                var chunk = body.getPlot().getChunk(body.getPlot().toLocal(new ChunkPos(floor)));
                if (chunk == null || chunk.getBlockState(floor).isAir())
                    throw new IllegalStateException("Procedural spawn missed its actual native crust");
                // The floor must be lava exactly for the star cases and not lava for the moon
                // cases.
                boolean lava = chunk.getBlockState(floor).is(Blocks.LAVA);
                if (lava != (proceduralCase >= 6))
                    throw new IllegalStateException("Airless/star spawn used the wrong terrain recipe");
                // The surface size must equal the Huge terrain size computed from the chosen
                // body's catalogue spec.
                if (frame.patch().surface().halfExtent() != HugeBody.terrain(
                        UniverseRegistry.entry(proceduralCase < 6 ? moon : star).spec(),
                        WorldScale.HUGE).halfExtent())
                    throw new IllegalStateException("Procedural arrival used compact terrain size");
                StellarAscent.LOGGER.info("HUGE GAMEPLAY VALIDATION: real {} crust on {} face, radius {} blocks",
                        proceduralCase < 6 ? "moon" : "star", face,
                        frame.patch().surface().halfExtent());
                HugeDynamicsValidation.verify(player);
                HugeAtmosphereValidation.verify(player);
                // After case 11, moves on to core rejoins starting with coreCase 0.
                if (++proceduralCase < 12) nextProceduralSpawn();
                else { stage = 6; nextCoreRejoin(); }
            } else if (stage == 6) {
                var pending = HugeWorldRuntime.validationPreparation(player);
                if (pending != null)
                    HugeWorldRuntime.acknowledge(player,
                            new HugeFrameAckPacket(
                                    pending.session(), pending.sequence(), pending.body()));
                var body = HugeWorldRuntime.validationBody(player);
                if (body == null) return;
                var frame = HugeWorldRuntime.validationFrame(player);
                Vector3d point = frame.sceneToBody(new Vector3d(player.getX(), player.getY(), player.getZ()));
                // Cases 0 to 5 use the moon's core, case 6 the core of planet 0.
                double core = CoreNetwork.radius(coreCase < 6 ? moon : 0);
                if (point.length() < core + 3.0 || point.length() > core + 5.0)
                    throw new IllegalStateException("Saved core rejoin remained embedded: " + point + " core=" + core);
                // Moon cases must keep the face they were saved on; case 6 must arrive on TOP.
                if (frame.patch().face() != (coreCase < 6
                        ? CubeSurface.Face.values()[coreCase] : CubeSurface.Face.TOP))
                    throw new IllegalStateException("Core recovery changed the arrival face");
                StellarAscent.LOGGER.info("CORE REJOIN PASSED: face={} saved embedded feet recovered outside solid sphere with acknowledged native collision",
                        frame.patch().face());
                // Seven cases in all (0 to 6). Then the player leaves the runtime, the run is
                // marked finished and the server halts.
                if (++coreCase >= 7) {
                    HugeWorldRuntime.leave(player);
                    finished = true;
                    StellarAscent.LOGGER.info("HUGE GAMEPLAY VALIDATION PASSED: run={} dry full-size spawn, exact acknowledgement, native settling, two persisted handovers, unseated spinning landing, native moon/star arrivals and embedded core recovery on all six faces; elapsed {} ms",
                            System.getProperty("stellarascent.hugeValidationRun", "manual"),
                            (System.nanoTime() - started) / 1_000_000L);
                    server.halt(false);
                } else nextCoreRejoin();
            }
        } catch (Throwable e) {
            // VirtualMachineError is rethrown rather than treated as a validation failure;
            // everything else is logged and halts the server.
            if (e instanceof VirtualMachineError fatal) throw fatal;
            finished = true;
            StellarAscent.LOGGER.error("HUGE GAMEPLAY VALIDATION FAILED", e);
            server.halt(false);
        }
    }

    /**
     * Asks the runtime for a surface spawn on the moon or the star, on the face selected by
     * proceduralCase.
     */
    private static void nextProceduralSpawn() {
        HugeWorldRuntime.validationSurfaceSpawn(player, proceduralCase < 6 ? moon : star,
                CubeSurface.Face.values()[proceduralCase % 6]);
    }

    /**
     * Fakes a saved logout inside a core: leaves the runtime, rewrites the player's saved travel
     * and location data, then logs back in so the runtime has to recover from that saved state.
     */
    private static void nextCoreRejoin() {
        HugeWorldRuntime.leave(player);
        var travel = player.getPersistentData().getCompound("StellarAscentUniverseTravel");
        travel.putInt("Planet", coreCase < 6 ? moon : 0);
        travel.putBoolean("Transit", false);
        // Moon cases save a point 2 blocks below the core radius on the case's face; case 6 saves
        // a fixed body-space point on planet 0.
        Vector3d point = coreCase < 6
                ? CubeSurface.Face.values()[coreCase].toBody(
                        0.0, CoreNetwork.radius(moon) - 2.0, 0.0)
                : new Vector3d(-1180.3, 2342.0, -1925.3);
        var location = new CompoundTag();
        // The location is written with InertialAxes false, then movement is cleared before login.
        location.putBoolean("InertialAxes", false);
        location.putDouble("X", point.x);
        location.putDouble("Y", point.y);
        location.putDouble("Z", point.z);
        player.getPersistentData().put("StellarHugeLocation", location);
        player.setDeltaMovement(Vec3.ZERO);
        HugeWorldRuntime.login(player);
    }

    /**
     * Checks all four creative/survival and was-flying pairs. With mayfly and flying forced on,
     * restoreSurfaceFlight must leave mayfly equal to creative and flying only for creative
     * players who were flying, and must remove both saved keys.
     */
    private static void verifyFlightRestore() {
        var originalMode = player.gameMode.getGameModeForPlayer();
        // Copied so the finally block can put back the exact travel tag and game mode after the
        // checks.
        var originalTravel = player.getPersistentData()
                .getCompound("StellarAscentUniverseTravel").copy();
        try {
            for (boolean creative : new boolean[] { false, true }) {
                for (boolean wasFlying : new boolean[] { false, true }) {
                    player.setGameMode(creative ? GameType.CREATIVE : GameType.SURVIVAL);
                    var travel = player.getPersistentData()
                            .getCompound("StellarAscentUniverseTravel");
                    travel.putBoolean("SurfaceMayFly", creative);
                    travel.putBoolean("SurfaceFlying", wasFlying);
                    player.getAbilities().mayfly = true;
                    player.getAbilities().flying = true;
                    UniverseTravel.restoreSurfaceFlight(player);
                    // E.g. survival with wasFlying true must end with both mayfly and flying
                    // false.
                    if (player.getAbilities().mayfly != creative
                            || player.getAbilities().flying != (creative && wasFlying)
                            || travel.contains("SurfaceFlying")
                            || travel.contains("SurfaceMayFly"))
                        throw new IllegalStateException(
                                "Transit flight leaked into surface controls");
                }
            }
            StellarAscent.LOGGER.info(
                    "HUGE FLIGHT RESTORE PASSED: falling players resume falling; intentional Creative flight retained");
        } finally {
            player.setGameMode(originalMode);
            player.getPersistentData().put(
                    "StellarAscentUniverseTravel", originalTravel);
        }
    }

    /**
     * Maps a body-space point to the current frame's scene position, then through the inverse body
     * pose to a plot block position. Both runtime lookups must succeed.
     */
    private static BlockPos plotPosition(Vector3d point) {
        Vector3d position = HugeWorldRuntime.validationFrame(player).bodyToScene(point);
        Vector3d plot = HugeWorldRuntime.validationBody(player)
                .logicalPose().transformPositionInverse(position);
        return BlockPos.containing(plot.x, plot.y, plot.z);
    }

    private HugeGameplayValidation() {}
}
