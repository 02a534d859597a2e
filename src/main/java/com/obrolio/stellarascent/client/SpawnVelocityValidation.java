/*
 * Runs a staged in-game acceptance run for a creative builder in space. Each client tick, `tick`
 * checks client-side rendering and clock state and queues one `run` step on the integrated server
 * thread. The two threads share the static stage counter and results. The stages run in the order
 * 0, 1, 2, 3, 4, 5, 12, 6, 7, 8, 9, 10, 11. Along the way the builder is put into orbital freefall
 * and a rocket blueprint is pasted. The run then checks that the ship shares the builder's
 * velocity, that forced clock backlogs are discarded, and that controller and thruster input act
 * within the same tick. Any failed check is stored and rethrown from `tick`.
 */
package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.SpaceData;
import com.obrolio.stellarascent.StellarAscent;
import com.obrolio.stellarascent.network.LibraryActionPacket;
import com.obrolio.stellarascent.physics.OrbitalClock;
import com.obrolio.stellarascent.universe.CollisionPhysics;
import com.obrolio.stellarascent.universe.OrbitalGravity;
import com.obrolio.stellarascent.universe.UniverseRegistry;
import com.obrolio.stellarascent.universe.UniverseSavedData;
import com.obrolio.stellarascent.universe.UniverseService;
import com.obrolio.stellarascent.universe.UniverseTravel;
import com.obrolio.stellarascent.world.ModItems;
import com.obrolio.stellarascent.world.huge.HugeShipPhysics;
import com.obrolio.stellarascent.world.huge.HugeWorldRuntime;
import com.obrolio.stellarascent.world.huge.SpaceBuilderVelocity;
import com.obrolio.stellarascent.world.huge.WorldScale;
import com.obrolio.stellarascent.world.library.ContraptionBlueprint;
import com.obrolio.stellarascent.world.library.ContraptionLibraryServer;
import com.simibubi.create.content.contraptions.actors.seat.SeatBlock;
import com.simibubi.create.content.redstone.link.LinkBehaviour;
import com.simibubi.create.content.redstone.link.RedstoneLinkBlock;
import com.simibubi.create.content.redstone.link.RedstoneLinkBlockEntity;
import com.simibubi.create.content.redstone.link.RedstoneLinkNetworkHandler;
import com.simibubi.create.content.redstone.link.controller.LinkedControllerServerHandler;

import dev.propulsionteam.propulsionsimulated.content.thruster.AbstractThrusterBlockEntity;
import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import net.createmod.catnip.data.Couple;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3d;

/** Runtime acceptance for inherited creative movement. */
final class SpawnVelocityValidation {
    /**
     * Client ticks counted since the player and universe became available; used for start-up
     * delays, stall timing and the overall timeout.
     */
    private static int ticks;
    /**
     * Current step of the run, read and written on both the client and server threads, hence
     * volatile; numbers are not visited in numeric order.
     */
    private static volatile int stage;
    /**
     * True while a `run` task is queued or executing on the server, so at most one server step is
     * pending at a time.
     */
    private static volatile boolean busy;
    private static volatile boolean done;
    /**
     * First exception thrown by a server step, handed back to the client thread and rethrown on
     * the next `tick`.
     */
    private static volatile Throwable failure;

    /**
     * Server game time when the current stage began; later stages wait a fixed number of game
     * ticks past it.
     */
    private static long started;
    private static ServerSubLevel ship;
    /**
     * Unique id of the pasted ship, published by the server so the client can look up the same
     * body in its own sub-level container.
     */
    private static volatile UUID id;
    /**
     * Builder's offset from the ship's rendered position at the first sample; later samples are
     * measured against it.
     */
    private static Vec3 relative;
    /**
     * Largest distance seen between any later offset and the first one, i.e. how far the builder
     * drifted from the ship while both fall.
     */
    private static double relativeError;
    /**
     * Largest gap, in ticks, between the newest received ship frame and the local native motion
     * clock.
     */
    private static double clockLag;
    /**
     * Number of client ticks on which the ship was present and had at least one received frame.
     */
    private static int visible;

    /**
     * Client tick at which the free-flight backlog was forced; zero means it has not been forced
     * yet.
     */
    private static int stallTick;
    private static Vec3 stallPosition;
    private static boolean recovered;
    /**
     * Same pair as above, for the backlog forced while the player is seated in the ship.
     */
    private static int pilotStallTick;
    private static volatile boolean pilotRecovered;

    /**
     * Upward-facing thruster used for the latency tests; it may be replaced in stage 7 by an
     * upward-facing controller thruster.
     */
    private static AbstractThrusterBlockEntity engine;
    private static BlockPos receiver;
    private static Couple<RedstoneLinkNetworkHandler.Frequency> frequency;
    /**
     * Ship linear velocity, gravitational acceleration at its centre of mass, and world-space
     * thrust direction, all captured as the two-tick burn starts.
     */
    private static Vector3d pulseVelocity;
    private static Vector3d pulseGravity;
    private static Vector3d pulseDirection;
    /**
     * Thrust at full input, used as the reference for the fractional input check.
     */
    private static float full;
    /**
     * Creative flight flag before the paste, compared afterwards to prove pasting left it
     * unchanged.
     */
    private static boolean beforeFlying;

    /**
     * Drives the run from the client tick and returns true only once every stage has passed.
     * Client-side stages (2, 10, 11, 12 and the stage 5 sampling) are handled inline. Then, unless
     * a server step is still pending, the next `run` call is queued on the integrated server with
     * the server-side player looked up by UUID.
     */
    static boolean tick(Minecraft mc) {
        if (failure != null) throw new IllegalStateException("Spawn velocity stage " + stage, failure);
        if (done) return true;
        if (mc.player == null || !ClientUniverse.active()) return false;
        // Keeps the integrated server from pausing when the game window loses focus, which would
        // stall game-time waits.
        mc.options.pauseOnLostFocus = false;
        ticks++;
        // 1800 client ticks is about 90 seconds at 20 ticks per second; any stage that has not
        // finished by then fails with its stage number.
        if (ticks > 1800) throw new IllegalStateException("Spawn velocity timeout stage=" + stage);
        // Stage 2 is set by the server once a construction frame exists; the client then pushes
        // the builder into orbital fall and hands over to server stage 3.
        if (stage == 2 && ClientHugeWorld.local() && OrbitalFall.active(mc.player)) {
            OrbitalFall.handPush(mc.player, new Vec3(-32, -53, -40));
            stage = 3;
        }
        // Stage 10 is set by the server right after seating; once the client sees itself as a
        // passenger, it rewinds the clock to test recovery while piloting.
        if (stage == 10 && mc.player.isPassenger()) {
            backlog();
            pilotStallTick = ticks;
            stage = 11;
        }
        // Waits three client ticks after the rewind; the received lag must by then be under 6 of
        // the 120 rewound ticks, and the player must still be seated.
        if (stage == 11 && !pilotRecovered && ticks - pilotStallTick >= 3) {
            check(mc.player.isPassenger()
                    && NativeMotionClock.receivedLag() < 6,
                    "Pilot retained stale playback");
            pilotRecovered = true;
            StellarAscent.LOGGER.info(
                    "PILOT CLOCK RECOVERY PASSED: forced 120-tick backlog, remaining lag={}",
                    NativeMotionClock.receivedLag());
        }
        // Entered after the freefall check passes; the position is recorded so the recovery check
        // below can tell whether the rewind moved the builder.
        if (stage == 12 && stallTick == 0) {
            stallPosition = mc.player.position();
            stallTick = ticks;
            backlog();
        }
        // From stage 4 on, each tick that the ship exists on the client with at least one frame
        // counts as visible and updates the worst frame-to-clock lag.
        if (stage >= 4 && id != null) {
            var body = SubLevelContainer.getContainer(mc.level).getSubLevel(id);
            if (body != null && HugeShipFrames.latestTick(id) != Integer.MIN_VALUE) {
                visible++;
                clockLag = Math.max(clockLag, HugeShipFrames.latestTick(id) - NativeMotionClock.current());
                // Recovery check for the stage 12 rewind, three ticks after it: the backlog must
                // be almost gone and the builder must have moved less than 15 blocks. Setting
                // `recovered` lets server stage 12 proceed.
                if (stallTick > 0 && !recovered && ticks - stallTick >= 3) {
                    check(NativeMotionClock.receivedLag() < 6,
                            "Six-second playback backlog was not discarded");
                    check(mc.player.position().distanceTo(stallPosition) < 15,
                            "Clock recovery launched the builder");
                    recovered = true;
                    StellarAscent.LOGGER.info(
                            "SPAWN CLOCK RECOVERY PASSED: forced 120-tick backlog, no astronaut teleport; remaining lag={} displacement={}",
                            NativeMotionClock.receivedLag(),
                            mc.player.position().distanceTo(stallPosition));
                }
                // Samples start only after 20 visible frames and pause during a pending stall. The
                // first sample fixes `relative`, and each later one raises `relativeError` to its
                // distance from it. For example, offsets of (0,0,3) and then (0,0,5) give an error
                // of 2.
                if (stage == 5 && visible > 20 && (stallTick == 0 || recovered)) {
                    Vec3 offset = mc.player.position().subtract(
                            ClientHugeWorld.vec(body.logicalPose().position()));
                    if (relative == null) relative = offset;
                    else relativeError = Math.max(relativeError, offset.distanceTo(relative));
                }
            }
        }
        // Skips queueing while the previous server step is still pending, so server steps never
        // overlap or run out of order.
        if (busy) return false;
        busy = true;
        UUID playerId = mc.player.getUUID();
        mc.getSingleplayerServer().execute(() -> {
            try {
                run(mc.getSingleplayerServer().getPlayerList().getPlayer(playerId));
            } catch (Throwable t) {
                // Errors are stored rather than thrown here so that the client thread fails the
                // run on its next tick.
                failure = t;
            } finally {
                // Cleared in `finally` so the next client tick can queue another step even after a
                // failure.
                busy = false;
            }
        });
        return false;
    }

    /**
     * Rewinds the private native motion clock by 120 ticks through reflection. It also sets the
     * private `time` field to match and resynchronizes orbital fall to the same tick, so the
     * client sees a sudden 120-tick backlog of playback.
     */
    private static void backlog() {
        try {
            var field = NativeMotionClock.class.getDeclaredField("clock");
            field.setAccessible(true);
            var clock = (OrbitalClock) field.get(null);
            clock.reset(clock.tick() - 120);
            var time = NativeMotionClock.class.getDeclaredField("time");
            time.setAccessible(true);
            time.setDouble(null, clock.tick());
            OrbitalFall.resynchronizeNativeClock(clock.tick());
        } catch (ReflectiveOperationException exception) {
            throw new IllegalStateException(exception);
        }
    }

    private static void check(boolean condition, String text) {
        if (!condition) throw new IllegalStateException(text);
    }

    /**
     * One server-thread step per call. Each branch checks its own stage and, where needed, a wait
     * measured in game ticks since `started`. A branch either returns early to retry on a later
     * call or moves the stage on. Stages 2 and 10 have no branch here and wait for the client.
     */
    private static void run(ServerPlayer player) throws Exception {
        ServerLevel level = player.serverLevel();
        long now = level.getGameTime();
        if (stage == 0) {
            // Waits at least 80 client ticks and for ship physics to be active in this level
            // before setting the builder up.
            if (ticks < 80 || !HugeShipPhysics.active(level)) return;
            player.setGameMode(GameType.CREATIVE);
            UniverseTravel.depart(player);
            UniverseTravel.resetDrive(player);
            UniverseRegistry.Entry entry = UniverseRegistry.entry(0);
            OrbitalGravity.State planet = UniverseSavedData.get(level).bodyNow(entry.system(), entry.body(), now);
            // Places the builder 150,000 blocks from the first registered planet on each axis. The
            // offset is divided by blocks per AU to convert it into the planet's position units,
            // and the stored velocity is zero.
            UniverseTravel.storeAsteroidPosition(
                    player,
                    CollisionPhysics.position(planet).add(new Vec3(150_000, 150_000, 150_000)
                            .scale(1.0 / WorldScale.HUGE.blocksPerAU())),
                    Vec3.ZERO);
            SpaceData data = SpaceData.load(player);
            // Space flight and creative flight are both turned off so that only orbital freefall
            // moves the builder.
            data.spaceFlyEnabled = false;
            data.save(player);
            player.getAbilities().flying = false;
            player.onUpdateAbilities();
            UniverseService.send(player);
            player.setItemInHand(InteractionHand.MAIN_HAND,
                    new ItemStack(ModItems.CONTRAPTION_LIBRARY.get()));
            player.inventoryMenu.broadcastChanges();
            started = now;
            stage = 1;
            return;
        }
        // Waits 80 game ticks after setup, then keeps retrying until a construction frame exists
        // for the player.
        if (stage == 1 && now - started >= 80) {
            if (HugeWorldRuntime.constructionFrame(player)) stage = 2;
            return;
        }
        if (stage == 3) {
            Vec3 fallen = SpaceBuilderVelocity.spawn(player);
            // Waits until the builder's spawn velocity reaches 40 in length. Zeroing vanilla delta
            // movement must then leave that reported velocity unchanged to within 1e-6.
            if (fallen.length() < 40) return;
            player.setDeltaMovement(Vec3.ZERO);
            check(SpaceBuilderVelocity.spawn(player).distanceTo(fallen) < 1.0E-6,
                    "Zero delta erased physical freefall velocity");

            CompoundTag rocket = ContraptionBlueprint.decode(Files.readAllBytes(
                    Path.of("validation/updated-rocket.nbt")));
            byte[] payload = ContraptionBlueprint.encode(rocket);
            UUID request = UUID.randomUUID();
            // Sends the encoded blueprint in slices of 30,000 bytes under one request id; each
            // slice carries the full length and its offset. For example, 70,000 bytes go as slices
            // at offsets 0, 30000 and 60000, and the last one is 10,000 bytes long.
            for (int offset = 0; offset < payload.length; offset += 30000) {
                ContraptionLibraryServer.receive(player, new LibraryActionPacket(
                        1, request, new UUID(0L, 0L),
                        "Inherited velocity rocket", 0, payload.length, offset,
                        Arrays.copyOfRange(
                                payload, offset, Math.min(payload.length, offset + 30000))));
            }
            beforeFlying = player.getAbilities().flying;
            started = now;
            stage = 4;
            return;
        }
        if (stage == 4) {
            // Finds the pasted ship by the name given in the upload and retries on later steps
            // until it appears.
            ship = SubLevelContainer.getContainer(level).getAllSubLevels().stream()
                    .filter(s -> "Inherited velocity rocket".equals(s.getName()))
                    .map(s -> (ServerSubLevel) s).findFirst().orElse(null);
            if (ship == null) return;
            id = ship.getUniqueId();
            var handle = RigidBodyHandle.of(ship);
            Vec3 shipVelocity = ClientHugeWorld.vec(handle.getLinearVelocity(new Vector3d()));
            Vec3 playerVelocity = SpaceBuilderVelocity.velocity(player);
            // The ship must be moving faster than 40 and within 1 of the builder's velocity,
            // showing that the paste inherited the shared freefall.
            check(shipVelocity.length() > 40 && shipVelocity.distanceTo(playerVelocity) < 1,
                    "Paste lost shared velocity: ship=" + shipVelocity + " builder=" + playerVelocity);
            check(handle.getAngularVelocity(new Vector3d()).length() < 1.0E-3,
                    "Pasted ship inherited unwanted spin");
            check(player.getAbilities().flying == beforeFlying,
                    "Paste changed creative flight state");
            StellarAscent.LOGGER.info(
                    "SPACE SPAWN VELOCITY PASSED: actual updated 579-block rocket via library, ship={} builder={}, zero vanilla delta did not erase report; player flight unchanged",
                    shipVelocity, playerVelocity);
            started = now;
            stage = 5;
            return;
        }
        // After 80 game ticks of shared fall, the client must have seen more than 40 visible
        // frames and a drift under 5 blocks. The run then continues at stage 12 for the clock
        // recovery test, not at stage 6.
        if (stage == 5 && now - started >= 80) {
            StellarAscent.LOGGER.info(
                    "SPAWN FALL DIAGNOSTIC: shipPosition={} player={} shipVelocity={} builderVelocity={} relativeError={} clockLag={}",
                    ship.logicalPose().position(),
                    player.position(),
                    RigidBodyHandle.of(ship)
                            .getLinearVelocity(new Vector3d()),
                    SpaceBuilderVelocity.velocity(player),
                    relativeError,
                    clockLag);
            check(visible > 40 && relative != null && relativeError < 5,
                    "Shared freefall diverged: visible=" + visible
                            + " offsetError=" + relativeError);
            StellarAscent.LOGGER.info("SHARED SPAWN FREEFALL PASSED: relative position error={} blocks, maximum rendering delay={} ticks",
                    relativeError, clockLag);
            stage = 12;
            return;
        }
        // Proceeds only after the client has confirmed recovery from the backlog. Every thruster
        // in the ship's loaded chunks must have zero thrust; each is switched to peripheral
        // control at zero input, and the first upward-facing one is taken as the engine.
        if (stage == 12 && recovered) {
            for (var holder : ship.getPlot().getLoadedChunks()) {
                for (var entry : holder.getChunk().getBlockEntities().values()) {
                    if (!(entry instanceof AbstractThrusterBlockEntity blockEngine)) continue;
                    check(blockEngine.getCurrentThrust() == 0, "Uncommanded thrust in blueprint");
                    blockEngine.setControlMode(AbstractThrusterBlockEntity.ControlMode.PERIPHERAL);
                    blockEngine.setDigitalInput(0);
                    if (engine == null && blockEngine.getBlockState().getValue(BlockStateProperties.FACING) == Direction.UP)
                        engine = blockEngine;
                }
            }
            check(engine != null, "No lift engine in actual rocket");
            receiver = engine.getBlockPos().above();
            // Places a Create redstone link facing up directly above the engine; flag 3 updates
            // neighbours and sends the change to clients.
            level.setBlock(receiver, BuiltInRegistries.BLOCK.get(ResourceLocation.parse("create:redstone_link")).defaultBlockState()
                    .setValue(BlockStateProperties.FACING, Direction.UP), 3);
            started = now;
            stage = 6;
            return;
        }
        // After 20 ticks, the link's frequency pair is set from two items and its network key kept
        // for controller presses; the block is then switched to receiver mode.
        if (stage == 6 && now - started >= 20) {
            var receiverEntity = (RedstoneLinkBlockEntity) level.getBlockEntity(receiver);
            check(receiverEntity != null, "Receiver missing");
            var link = (LinkBehaviour) receiverEntity.getBehaviour(LinkBehaviour.TYPE);
            link.setFrequency(true, new ItemStack(Items.AMETHYST_SHARD));
            link.setFrequency(false, new ItemStack(Items.COPPER_INGOT));
            frequency = link.getNetworkKey();
            level.setBlockAndUpdate(receiver, receiverEntity.getBlockState()
                    .setValue(RedstoneLinkBlock.RECEIVER, true));
            started = now;
            stage = 7;
            return;
        }
        if (stage == 7 && now - started >= 5) {
            // If the chosen engine is not a controller, the last upward-facing controller thruster
            // found replaces it.
            if (!engine.isController()) {
                for (var holder : ship.getPlot().getLoadedChunks()) {
                    for (var entry : holder.getChunk().getBlockEntities().values()) {
                        if (entry instanceof AbstractThrusterBlockEntity blockEngine
                                && blockEngine.isController()
                                && blockEngine.getBlockState().getValue(BlockStateProperties.FACING)
                                        == Direction.UP)
                            engine = blockEngine;
                    }
                }
            }
            engine.getClass().getMethod("setThrustConfig", int.class).invoke(engine, 99);
            engine.setControlMode(AbstractThrusterBlockEntity.ControlMode.NORMAL);
            var startupReceiver = (RedstoneLinkBlockEntity) level.getBlockEntity(receiver);
            ((LinkBehaviour) startupReceiver.getBehaviour(LinkBehaviour.TYPE)).newPosition = false;
            // Simulates a linked controller press on the link's frequency. The receiver must
            // report full signal 15 in the same tick, and passing that to the engine must give
            // non-zero thrust at once.
            LinkedControllerServerHandler.receivePressed(level, player.blockPosition(), player.getUUID(),
                    List.of(frequency), true);
            var receiverEntity = (RedstoneLinkBlockEntity) level.getBlockEntity(receiver);
            check(receiverEntity.getReceivedSignal() == 15, "Controller callback delayed");
            engine.setRedstoneInput(receiverEntity.getReceivedSignal());
            full = engine.getCurrentThrust();
            StellarAscent.LOGGER.info(
                    "THRUSTER INPUT DIAGNOSTIC: controller={} power={} empty={} thrust={} class={}",
                    engine.isController(), engine.getPower(), engine.getEmptyBlocks(),
                    full, engine.getClass().getName());
            check(full > 0, "Creative force delayed until block tick");
            // Digital input checks: input 1 sets the full thrust reference, and 0.25 must give a
            // quarter of it within 1e-3. For example, with full thrust 800, input 0.25 must give
            // 200. Input 0 must give no thrust. Input 1 is then left on for the burn.
            engine.setControlMode(AbstractThrusterBlockEntity.ControlMode.PERIPHERAL);
            engine.setDigitalInput(1);
            full = engine.getCurrentThrust();
            check(full > 0, "Digital force delayed");
            engine.setDigitalInput(0.25f);
            check(Math.abs(engine.getCurrentThrust() / full - 0.25) < 1.0E-3,
                    "Fractional control delayed or changed scale");
            engine.setDigitalInput(0);
            check(engine.getCurrentThrust() == 0, "Digital release retained force");
            engine.setDigitalInput(1);
            var handle = RigidBodyHandle.of(ship);
            pulseVelocity = handle.getLinearVelocity(new Vector3d());
            // Captures the state at the start of the burn: the centre of mass is transformed to
            // world space to evaluate gravity there, and the local thrust direction is rotated
            // into world space.
            Vector3d centerOfMass = ship.logicalPose().transformPosition(
                    new Vector3d(ship.getMassTracker().getCenterOfMass()));
            pulseGravity = ClientHugeWorld.vector(HugeShipPhysics.acceleration(ship,
                    ClientHugeWorld.vec(centerOfMass), ClientHugeWorld.vec(pulseVelocity)));
            pulseDirection = ship.logicalPose().orientation().transform(engine.getThrustDirectionLocal());
            started = now;
            stage = 8;
            return;
        }
        if (stage == 8 && now - started >= 2) {
            var handle = RigidBodyHandle.of(ship);
            // Removes the expected gravity change (elapsed ticks times 0.05 times the captured
            // gravity) from the velocity change. Any leftover along the thrust direction must
            // exceed 0.001.
            Vector3d vacuum = handle.getLinearVelocity(new Vector3d()).sub(pulseVelocity)
                    .fma(-(now - started) * 0.05, pulseGravity);
            check(vacuum.dot(pulseDirection) > 0.001,
                    "Native force did not respond to two-tick burn: " + vacuum);
            engine.setDigitalInput(0);
            check(engine.getCurrentThrust() == 0, "Burn did not stop immediately");
            LinkedControllerServerHandler.receivePressed(level, player.blockPosition(), player.getUUID(),
                    List.of(frequency), false);
            var releaseReceiver = (RedstoneLinkBlockEntity) level.getBlockEntity(receiver);
            check(releaseReceiver.getReceivedSignal() == 0,
                    "Controller release callback delayed");
            StellarAscent.LOGGER.info(
                    "THRUSTER LATENCY PASSED: real controller press/release callback in same tick; creative redstone and fractional digital thrust immediate; two-tick native velocity change={} fullThrust={} units unchanged",
                    vacuum, full);

            // The controller is pressed again and then never released, so stage 9 can check that
            // the held input expires on its own.
            LinkedControllerServerHandler.receivePressed(level, player.blockPosition(), player.getUUID(),
                    List.of(frequency), true);
            started = now;
            stage = 9;
            return;
        }
        // After 36 ticks with no further press, both the receiver signal and the thrust must have
        // dropped to zero.
        if (stage == 9 && now - started >= 36) {
            var timeoutReceiver = (RedstoneLinkBlockEntity) level.getBlockEntity(receiver);
            check(timeoutReceiver.getReceivedSignal() == 0,
                    "Lost controller input did not expire");
            check(engine.getCurrentThrust() == 0, "Timeout left residual thrust");
            StellarAscent.LOGGER.info(
                    "CONTROLLER TIMEOUT PASSED: native lost-input expiry retained");
            BlockPos seat = null;
            var box = ship.getPlot().getBoundingBox();
            // Scans the whole ship plot bounding box and stops at the first seat block found.
            for (BlockPos position : BlockPos.betweenClosed(box.minX(), box.minY(), box.minZ(),
                    box.maxX(), box.maxY(), box.maxZ())) {
                if (level.getBlockState(position).getBlock() instanceof SeatBlock) {
                    seat = position.immutable();
                    break;
                }
            }
            check(seat != null, "Rocket seat missing");
            // Flight is cleared before sitting down; the player must then be a passenger, and
            // stage 10 hands control to the client for the seated rewind.
            player.getAbilities().flying = false;
            player.onUpdateAbilities();
            SeatBlock.sitDown(level, seat, player);
            check(player.isPassenger(), "Could not seat pilot");
            stage = 10;
            return;
        }
        // Finishes once the client has confirmed seated recovery, provided the player is still
        // seated and the ship has not been removed.
        if (stage == 11 && pilotRecovered) {
            check(player.isPassenger() && !ship.isRemoved(),
                    "Clock recovery lost seated ship");
            done = true;
        }
    }

    private SpawnVelocityValidation() {
    }
}
