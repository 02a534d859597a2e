/*
 * A client-side state machine that drives the integrated server through a deep-space ship check,
 * called once per client tick, and returns true when a final stage passes. Stage 0 places the
 * player in deep space and uploads a blueprint in chunks. Stages 1 and 2 wait for the pasted
 * sub-level to appear and stay visible. From stage 3 the run branches by system property into a
 * cabin seat-release check (10, 11), a jetpack-and-distant-ship check (4, 5, 6), or an approach
 * freefall-and-telescope check (7, 8, 9). Client-thread stages read keys and positions directly,
 * while server stages are queued one at a time on the server thread. The stage, ship, contact,
 * failure and busy fields are written by that thread and read by the client, so they are volatile.
 */
package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.StellarAscent;
import com.obrolio.stellarascent.network.JetpackInputPacket;
import com.obrolio.stellarascent.network.LibraryActionPacket;
import com.obrolio.stellarascent.physics.OrientedCabinCollision;
import com.obrolio.stellarascent.physics.PlayerCollisionShape;
import com.obrolio.stellarascent.universe.CollisionPhysics;
import com.obrolio.stellarascent.universe.OrbitalGravity;
import com.obrolio.stellarascent.universe.TravelTeleport;
import com.obrolio.stellarascent.universe.UniverseRegistry;
import com.obrolio.stellarascent.universe.UniverseSavedData;
import com.obrolio.stellarascent.universe.UniverseService;
import com.obrolio.stellarascent.universe.UniverseTravel;
import com.obrolio.stellarascent.world.ModBlocks;
import com.obrolio.stellarascent.world.ModItems;
import com.obrolio.stellarascent.world.huge.HugeShipPhysics;
import com.obrolio.stellarascent.world.huge.HugeSpacewalk;
import com.obrolio.stellarascent.world.huge.HugeWorldRuntime;
import com.obrolio.stellarascent.world.huge.ShipCabin;
import com.obrolio.stellarascent.world.huge.ShipCabinForces;
import com.obrolio.stellarascent.world.huge.WorldScale;
import com.obrolio.stellarascent.world.library.ContraptionBlueprint;
import com.obrolio.stellarascent.world.library.ContraptionLibraryServer;
import com.obrolio.stellarascent.world.oxygen.JetpackThrust;
import com.obrolio.stellarascent.world.oxygen.OxygenContent;
import com.simibubi.create.content.contraptions.actors.seat.SeatBlock;

import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.BoundingBox3ic;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.UUID;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaterniond;
import org.joml.Vector3d;

/** Client-driven validation that pastes a ship into deep space and checks it stage by stage. */
final class DeepSpaceValidation {
    /**
     * Each flag is true only when its JVM system property is set to "true". APPROACH also makes
     * stage 0 call approach, and at stage 3 it picks the freefall path instead of the jetpack
     * path.
     */
    private static final boolean APPROACH = Boolean.getBoolean("stellarascent.hugeClientApproach");
    /**
     * At stage 3 CABIN is checked first, so it wins over APPROACH when both are set.
     */
    private static final boolean CABIN = Boolean.getBoolean("stellarascent.hugeClientCabinRelease");
    /**
     * Each axis gets a 35-tick slot, with its key held for the whole slot. The start position is
     * taken at phase 4 and the displacement is measured at phase 30.
     */
    private static final int JETPACK_THRUST_TICKS = 30;
    private static final int JETPACK_SETTLE_TICKS = 5;
    /**
     * Used twice: as a minimum distance in blocks and as a minimum squared length of the last
     * thrust vector.
     */
    private static final double REQUIRED_DISPLACEMENT = 0.1d;
    private static final double ZERO_FORCE_EPSILON = 0.1d;
    private static final double APPROACH_MOTION_ERROR = 1.0d;
    private static final double STATIONARY_CABIN_TOLERANCE = 0.4d;
    /**
     * Must equal the length of the key array built in stage 4.
     */
    private static final int AXES = 6;
    /**
     * Counts every active client tick across all stages and drives the 2,000-tick timeout.
     */
    private static int ticks;
    /**
     * Counts consecutive client ticks in stage 2 on which the pasted ship was found.
     */
    private static int visible;
    private static Vec3 start;
    private static int axisTicks;
    /**
     * Shared by stages 6 and 9; only one of those paths runs in a given run.
     */
    private static int distantTicks;
    private static int fallTicks;
    /**
     * The freefall reference: player offset from the ship, clock value and relative velocity, all
     * taken at the first sample.
     */
    private static Vec3 fallOffset;
    private static double fallClock;
    private static Vec3 fallVelocity;
    private static double fallError;
    /**
     * Cabin check state: the first feet position, the largest drift over the first 160 cabin
     * ticks, the server-side cabin tick counter, the position at the push, and whether the push
     * moved the occupant.
     */
    private static Vec3 cabinStart;
    private static double cabinDrift;
    private static int cabinTicks;
    private static Vec3 pushedStart;
    private static boolean cabinMoved;
    /**
     * The ship position in AU, written on the server thread in stage 5 and read by the client in
     * stage 6.
     */
    private static volatile Vec3 contact;
    private static volatile UUID ship;
    private static volatile int stage;
    /**
     * Holds a throwable caught on the server thread until the client thread rethrows it.
     */
    private static volatile Throwable failure;
    private static volatile boolean busy;

    static boolean tick(Minecraft mc) {
        // Rethrows a server-side failure on the client thread, wrapped so the fixture stops at
        // once.
        if (failure != null) {
            throw new IllegalStateException("Deep-space fixture", failure);
        }
        // Until a player exists and the client universe is active, nothing advances and the
        // timeout does not count.
        if (mc.player == null || !ClientUniverse.active()) {
            return false;
        }
        // Keeps the game running without window focus and holds the use key released on every
        // tick.
        mc.options.pauseOnLostFocus = false;
        mc.options.keyUse.setDown(false);
        if (mc.screen instanceof ContraptionLibraryScreen) {
            mc.setScreen(null);
        }
        // 2,000 active ticks is about 100 seconds at 20 ticks per second; the message names the
        // stage that stalled.
        if (++ticks > 2_000) {
            throw new IllegalStateException("Deep-space fixture timed out stage=" + stage);
        }
        // While the ship has never been seen, a missing sub-level just waits and skips the server
        // task. Once it has been seen, losing it fails the run. After 200 visible ticks the run
        // moves on to stage 3.
        if (stage == 2 && ship != null) {
            SubLevel current = SubLevelContainer.getContainer(mc.level).getSubLevel(ship);
            if (current == null) {
                if (visible > 0) {
                    throw new IllegalStateException("Pasted ship disappeared after " + visible + " ticks");
                }
                return false;
            }
            visible++;
            if (visible == 200) {
                stage = 3;
            }
        }
        // Runs only while the client reports the player in a ship cabin, and checks the occupant
        // against the hull on every tick.
        if (stage == 10 && ClientSpacewalk.cabin(mc.player)) {
            Vec3 feet = ClientSpacewalk.cabinFeet();
            if (feet != null) {
                // The first feet sample is the reference, and drift is the largest distance from
                // it while cabinTicks is below 160; cabinTicks is advanced by the server task.
                if (cabinStart == null) {
                    cabinStart = feet;
                } else if (cabinTicks < 160) {
                    cabinDrift = Math.max(cabinDrift, feet.distanceTo(cabinStart));
                }
                // Sends a single push along +Y at cabin tick 165; pushedStart makes sure it is
                // sent only once. Any later feet movement over 0.02 counts as moved.
                if (cabinTicks >= 165 && pushedStart == null) {
                    pushedStart = feet;
                    ClientSpacewalk.handPush(new Vec3(0d, 3d, 0d));
                }
                if (pushedStart != null && feet.distanceTo(pushedStart) > 0.02d) {
                    cabinMoved = true;
                }
                // The default occupant is a 0.9-wide standing box aligned to the cabin down
                // direction. When floating, it is replaced by a rotated shape centred half the
                // height above the feet, with the body rotation expressed in the ship frame
                // (conjugated ship orientation times body rotation).
                double height = mc.player.getDimensions(Pose.STANDING).height();
                AABB occupant = OrientedCabinCollision.box(
                        feet, 0.9d, height, ClientSpacewalk.cabinDown());
                if (ClientSpacewalk.floating(mc.player)) {
                    Vec3 centre = feet.add(Vec3.atLowerCornerOf(ClientSpacewalk.cabinDown().getOpposite().getNormal())
                            .scale(height * 0.5));
                    Quaterniond rotation = new Quaterniond(ClientSpacewalk.ship().logicalPose().orientation())
                            .conjugate().mul(FreeFlightCamera.bodyRotation(1f));
                    occupant = PlayerCollisionShape.centered(
                            centre, 0.9d, height, rotation);
                }
                var shapes = new ShipCabin.Geometry()
                        .at(ClientSpacewalk.ship(), feet, feet,
                                0.9d, height);
                // Any overlap between the occupant shape and the hull geometry near the feet fails
                // the run at once.
                if (!PlayerCollisionShape.clear(occupant, shapes)) {
                    throw new IllegalStateException("Cabin occupant overlaps hull after seat exit");
                }
            }
        }
        if (stage == 11) {
            // Passes only with a recorded start, drift of at most 0.4 and a push that moved the
            // occupant. For example, a drift of 0.3 with movement passes, but a drift of 0.5
            // fails.
            if (cabinStart == null || cabinDrift > STATIONARY_CABIN_TOLERANCE || !cabinMoved) {
                throw new IllegalStateException("Brake-release cabin drift=" + cabinDrift + " start=" + cabinStart);
            }
            StellarAscent.LOGGER.info("BRAKE RELEASE CABIN PASSED: drift={}", cabinDrift);
            return true;
        }
        if (stage == 4) {
            // The array order fixes the axis index: 0 forward, 1 back, 2 left, 3 right, 4 jump, 5
            // the mod's down key.
            KeyMapping[] input = {mc.options.keyUp, mc.options.keyDown, mc.options.keyLeft,
                    mc.options.keyRight, mc.options.keyJump, SpaceEquipmentClient.DOWN};
            // Example: axisTicks 74 gives axis 74/35 = 2 (left) and phase 74%35 = 4, so the start
            // position is sampled. At axisTicks 210, axis 6 releases every key and moves on to
            // stage 5.
            int axis = axisTicks / (JETPACK_THRUST_TICKS + JETPACK_SETTLE_TICKS);
            int phase = axisTicks % (JETPACK_THRUST_TICKS + JETPACK_SETTLE_TICKS);
            if (axis >= AXES) {
                for (KeyMapping key : input) key.setDown(false);
                stage = 5;
            } else {
                for (int i = 0; i < AXES; i++) input[i].setDown(i == axis);
                if (phase == JETPACK_SETTLE_TICKS - 1) {
                    start = mc.player.position();
                }
                if (phase == JETPACK_THRUST_TICKS) {
                    double displacement = mc.player.position().distanceTo(start);
                    // Fails if the player moved less than 0.1 blocks, or if the last thrust's
                    // squared length is under 0.1 (a length of about 0.32).
                    if (displacement < REQUIRED_DISPLACEMENT
                            || SpaceEquipmentClient.lastThrust().lengthSqr() < REQUIRED_DISPLACEMENT) {
                        throw new IllegalStateException(
                                "Deep-space jetpack axis " + axis + " stuck, distance=" + displacement);
                    }
                    StellarAscent.LOGGER.info("DEEP SPACE JETPACK: axis={} displacement={}", axis, displacement);
                }
                axisTicks++;
            }
        }
        if (stage == 7) {
            // Flying is forced off on every tick so the player falls freely. The first 40 ticks
            // with the ship visible are skipped before sampling starts.
            mc.player.getAbilities().flying = false;
            SubLevel current = SubLevelContainer.getContainer(mc.level).getSubLevel(ship);
            if (current != null && ++fallTicks > 40) {
                Vec3 offset = mc.player.position().subtract(ClientHugeWorld.vec(current.logicalPose().position()));
                double clock = NativeMotionClock.current();
                if (fallOffset == null) {
                    fallOffset = offset;
                    fallClock = clock;
                    Vector3d shipVelocity = HugeShipFrames.pointVelocity(
                            ship, current.logicalPose().rotationPoint(), clock);
                    // Spacewalk velocity is used as it is, while OrbitalFall velocity is scaled by
                    // 20. The ship's point velocity at its rotation point is subtracted to get the
                    // motion relative to the ship.
                    Vec3 playerVelocity = ClientSpacewalk.active(mc.player)
                            ? ClientSpacewalk.velocity() : OrbitalFall.velocity().scale(20d);
                    fallVelocity = playerVelocity.subtract(ClientHugeWorld.vec(shipVelocity));
                }
                // Linear prediction from the first sample. For example, a relative velocity of
                // (2,0,0) with the clock 100 ahead gives 100*0.05 = 5, so the expected offset
                // moves by (10,0,0).
                Vec3 expected = fallOffset.add(fallVelocity.scale((clock - fallClock) * 0.05d));
                fallError = Math.max(fallError, offset.distanceTo(expected));
                // After fallTicks passes 300, about 260 samples, the largest error must stay
                // within 1.0.
                if (fallTicks > 300) {
                    if (fallError > APPROACH_MOTION_ERROR) {
                        throw new IllegalStateException("Approach real-ship fall diverged: " + fallError
                                + " relative=" + fallVelocity);
                    }
                    StellarAscent.LOGGER.info("APPROACH REAL SHIP FREEFALL PASSED: error={} relativeVelocity={}",
                            fallError, fallVelocity);
                    stage = 8;
                }
            }
        }
        if (stage == 9) {
            mc.player.getAbilities().flying = true;
            SubLevel current = SubLevelContainer.getContainer(mc.level).getSubLevel(ship);
            if (current != null) {
                BoundingBox3ic box = current.getPlot().getBoundingBox();
                // Adding 1 to the inclusive max block coordinate gives the geometric centre. For
                // example, minX 0 and maxX 9 give 5.0. The centre is then moved into world space
                // through the ship pose.
                Vector3d center = current.logicalPose().transformPosition(new Vector3d(
                        (box.minX() + box.maxX() + 1) * 0.5d,
                        (box.minY() + box.maxY() + 1) * 0.5d,
                        (box.minZ() + box.maxZ() + 1) * 0.5d));
                Vec3 toShip = ClientHugeWorld.vec(center).subtract(mc.player.getEyePosition());
                // Yaw uses atan2(-x, z), and pitch is the negated elevation angle, so the eyes
                // look straight at the hull centre.
                mc.player.setYRot((float) Math.toDegrees(Math.atan2(-toShip.x, toShip.z)));
                mc.player.setXRot((float) -Math.toDegrees(Math.atan2(
                        toShip.y, Math.hypot(toShip.x, toShip.z))));
                // The telescope is used from tick 31 onward. A screenshot is taken after tick 65
                // and the check ends successfully.
                if (++distantTicks > 30 && mc.player.getMainHandItem().is(ModItems.TELESCOPE.get())) {
                    mc.player.startUsingItem(InteractionHand.MAIN_HAND);
                }
                if (distantTicks > 65) {
                    Screenshot.grab(mc.gameDirectory, "dev268-distant-hull.png",
                            mc.getMainRenderTarget(), message -> {});
                    return true;
                }
            }
        }
        if (stage == 6) {
            distantTicks++;
            // The ship's AU position relative to the observer is rotated into scene axes so the
            // camera can aim at it.
            Vec3 toShip = UniverseTravel.rotate(ClientUniverse.cosmicToScene(),
                    contact.subtract(ClientUniverse.observer()));
            mc.player.setYRot((float) Math.toDegrees(Math.atan2(-toShip.x, toShip.z)));
            mc.player.setXRot((float) -Math.toDegrees(Math.atan2(toShip.y,
                    Math.hypot(toShip.x, toShip.z))));
            if (distantTicks > 60) {
                int contacts = DistantShips.count();
                int drawn = DistantShips.drawn();
                // After 60 ticks of aiming there must be at least one distant contact and at least
                // one drawn.
                if (contacts == 0 || drawn == 0) {
                    throw new IllegalStateException("No distant ship contact after departure: " + contacts
                            + " drawn=" + drawn);
                }
                StellarAscent.LOGGER.info(
                        "DISTANT SHIP PASSED: visible contact at five million blocks after leaving native chart");
                Screenshot.grab(mc.gameDirectory, "dev267-distant-ship.png",
                        mc.getMainRenderTarget(), message -> {});
                return true;
            }
        }
        // Only one server task is queued at a time; busy is cleared in the task's finally block.
        if (busy) {
            return false;
        }
        busy = true;
        UUID id = mc.player.getUUID();
        mc.getSingleplayerServer().execute(() -> {
            try {
                ServerPlayer player = mc.getSingleplayerServer().getPlayerList().getPlayer(id);
                // The stage is read again on the server thread, so each task runs the branch for
                // the stage current when it executes.
                if (stage == 0) {
                    player.setGameMode(GameType.CREATIVE);
                    UniverseTravel.depart(player);
                    UniverseTravel.resetDrive(player);
                    UniverseRegistry.Entry earth = UniverseRegistry.entry(0);
                    OrbitalGravity.State earthState = UniverseSavedData.get(player.serverLevel())
                            .bodyNow(earth.system(), earth.body(), player.serverLevel().getGameTime());
                    // The start point is Earth's current position plus a fixed block offset,
                    // converted to AU by dividing by blocks per AU.
                    Vec3 earthPosition = CollisionPhysics.position(earthState);
                    UniverseTravel.storeAsteroidPosition(player, earthPosition.add(new Vec3(
                            2.21214250e8, -2.44144479e8, 1.206274389e9).scale(
                            1d / WorldScale.HUGE.blocksPerAU())),
                            Vec3.ZERO);
                    if (APPROACH) {
                        UniverseTravel.approach(player, 0);
                    }
                    player.getAbilities().flying = true;
                    player.onUpdateAbilities();
                    UniverseService.send(player);
                    player.setItemInHand(InteractionHand.MAIN_HAND,
                            new ItemStack(ModItems.CONTRAPTION_LIBRARY.get()));
                    // The blueprint file is decoded and then re-encoded, so the bytes sent are in
                    // the encoder's output form.
                    CompoundTag tag = ContraptionBlueprint.decode(
                            Files.readAllBytes(Path.of("validation", "user-test-1.nbt")));
                    byte[] bytes = ContraptionBlueprint.encode(tag);
                    UUID transfer = UUID.randomUUID();
                    // Chunks are 30,000 bytes and share one transfer id and the total length. For
                    // example, 70,000 bytes are sent at offsets 0, 30,000 and 60,000, with the
                    // last chunk 10,000 bytes long.
                    for (int offset = 0; offset < bytes.length; offset += 30_000) {
                        ContraptionLibraryServer.receive(player, new LibraryActionPacket(
                                1, transfer, new UUID(0L, 0L),
                                "Deep space regression", 0, bytes.length, offset,
                                Arrays.copyOfRange(bytes, offset,
                                        Math.min(bytes.length, offset + 30_000))));
                    }
                    stage = 1;
                } else if (stage == 1) {
                    // The ship is found by the name given in the upload, and stage 1 repeats until
                    // it appears.
                    for (SubLevel current : SubLevelContainer.getContainer(player.level()).getAllSubLevels()) {
                        if ("Deep space regression".equals(current.getName())) {
                            ship = current.getUniqueId();
                            stage = 2;
                            break;
                        }
                    }
                } else if (stage == 3) {
                    if (CABIN) {
                        ServerSubLevel current = (ServerSubLevel) SubLevelContainer.getContainer(player.level())
                                .getSubLevel(ship);
                        BoundingBox3ic box = current.getPlot().getBoundingBox();
                        BlockPos seat = null;
                        // Scans the whole plot box and sits the player on the first seat block
                        // found.
                        for (BlockPos pos : BlockPos.betweenClosed(box.minX(), box.minY(), box.minZ(),
                                box.maxX(), box.maxY(), box.maxZ())) {
                            if (player.level().getBlockState(pos).getBlock() instanceof SeatBlock) {
                                seat = pos.immutable();
                                break;
                            }
                        }
                        if (seat == null) {
                            throw new IllegalStateException("Real ship has no seat");
                        }
                        player.getAbilities().flying = false;
                        player.onUpdateAbilities();
                        SeatBlock.sitDown(player.serverLevel(), seat, player);
                        stage = 10;
                    } else if (!APPROACH) {
                        // The deep-space frame must have a remote patch, and the acceleration at
                        // rest at the player's position must not exceed 0.1.
                        var window = HugeWorldRuntime.portalWindow(HugeWorldRuntime.frameId(player));
                        if (window == null || !window.frame().patch().remote()) {
                            throw new IllegalStateException("Billion-block scene still rotates with planet");
                        }
                        Vec3 force = HugeShipPhysics.acceleration(player.level(), player.position(), Vec3.ZERO,
                                HugeWorldRuntime.frameId(player));
                        if (force.length() > ZERO_FORCE_EPSILON) {
                            throw new IllegalStateException("Artificial deep-space force " + force);
                        }
                        StellarAscent.LOGGER.info(
                                "DEEP SPACE PASTE STABLE: visibleTicks={} force={}", visible, force);
                        player.setItemSlot(EquipmentSlot.CHEST, new ItemStack(OxygenContent.CREATIVE_JETPACK.get()));
                        // After the creative jetpack is equipped, jetpack input is sent as true
                        // with a zero vector, and flying is switched off for the axis test.
                        JetpackThrust.input(player, new JetpackInputPacket(true, Vec3.ZERO));
                        player.getAbilities().flying = false;
                        player.onUpdateAbilities();
                        stage = 4;
                    } else {
                        ServerSubLevel current = (ServerSubLevel) SubLevelContainer.getContainer(player.level())
                                .getSubLevel(ship);
                        RigidBodyHandle body = RigidBodyHandle.of(current);
                        // Adding the negated linear and angular velocities brings the ship to rest
                        // before the freefall sample.
                        body.addLinearAndAngularVelocity(
                                body.getLinearVelocity(new Vector3d()).negate(),
                                body.getAngularVelocity(new Vector3d()).negate());
                        BoundingBox3ic box = current.getPlot().getBoundingBox();
                        // Places the player 12 blocks past the hull's max X face, at the middle of
                        // its Y and Z span, in ship space transformed to world.
                        Vector3d target = current.logicalPose().transformPosition(new Vector3d(
                                box.maxX() + 12, (box.minY() + box.maxY()) * 0.5d,
                                (box.minZ() + box.maxZ()) * 0.5d));
                        TravelTeleport.move(player, target.x, target.y, target.z);
                        player.setDeltaMovement(Vec3.ZERO);
                        player.getAbilities().flying = false;
                        player.onUpdateAbilities();
                        stage = 7;
                    }
                } else if (stage == 10) {
                    ServerSubLevel current = (ServerSubLevel) SubLevelContainer.getContainer(player.level())
                            .getSubLevel(ship);
                    // Advances once per server task, so at most once per client tick; the client
                    // cabin checks read this counter.
                    cabinTicks++;
                    // At tick 30 every flight brake in the plot becomes iron with update flag 2.
                    // The player dismounts at tick 40, and the run moves to stage 11 after tick
                    // 240.
                    if (cabinTicks == 30) {
                        // Replace every flight brake on the hull so the ship is no longer held.
                        BoundingBox3ic box = current.getPlot().getBoundingBox();
                        for (BlockPos pos : BlockPos.betweenClosed(box.minX(), box.minY(), box.minZ(),
                                box.maxX(), box.maxY(), box.maxZ())) {
                            if (player.level().getBlockState(pos).is(ModBlocks.FLIGHT_BRAKE.get())) {
                                player.level().setBlock(pos, Blocks.IRON_BLOCK.defaultBlockState(), 2);
                            }
                        }
                    }
                    if (cabinTicks == 40) {
                        player.stopRiding();
                    }
                    // Logs a force, velocity and cabin sample every 20 cabin ticks.
                    if (cabinTicks % 20 == 0) {
                        StellarAscent.LOGGER.info(
                                "CABIN RELEASE SAMPLE: tick={} force={} velocity={} cabin={} player={}",
                                cabinTicks, ShipCabinForces.sample(current, new Vector3d()),
                                current.latestLinearVelocity, HugeSpacewalk.cabin(player),
                                HugeSpacewalk.velocity(player));
                    }
                    if (cabinTicks > 240) {
                        stage = 11;
                    }
                } else if (stage == 8) {
                    ServerSubLevel original = (ServerSubLevel) SubLevelContainer.getContainer(player.level())
                            .getSubLevel(ship);
                    CompoundTag tag = original.getUserDataTag();
                    // Sets a boolean in the ship's user data tag and writes the tag back.
                    tag.putBoolean("StellarStaffLocked", true);
                    original.setUserDataTag(tag);
                    // The viewing point is offset (900, 400, 1000) from the ship pose position,
                    // with the telescope placed in hand.
                    Vector3d origin = new Vector3d(original.logicalPose().position()).add(900d, 400d, 1_000d);
                    TravelTeleport.move(player, origin.x, origin.y, origin.z);
                    player.getAbilities().flying = true;
                    player.onUpdateAbilities();
                    player.setItemInHand(InteractionHand.MAIN_HAND,
                            new ItemStack(ModItems.TELESCOPE.get()));
                    stage = 9;
                } else if (stage == 5) {
                    SubLevel current = SubLevelContainer.getContainer(player.level()).getSubLevel(ship);
                    if (current == null) {
                        throw new IllegalStateException("Pasted ship removed");
                    }
                    var window = HugeWorldRuntime.portalWindow(HugeWorldRuntime.frameId(player));
                    // Converts the ship's scene position to AU through the current frame and
                    // stores it as the contact.
                    Vector3d au = window.frame().sceneToAU(current.logicalPose().position());
                    contact = new Vec3(au.x, au.y, au.z);
                    player.setItemSlot(EquipmentSlot.CHEST, ItemStack.EMPTY);
                    // Depart, then place the player five million blocks from the ship.
                    UniverseTravel.depart(player);
                    // After departure the player is stored 5,000,000 blocks along +X from the
                    // contact, converted to AU.
                    UniverseTravel.storeAsteroidPosition(player,
                            contact.add(5_000_000d / WorldScale.HUGE.blocksPerAU(), 0d, 0d), Vec3.ZERO);
                    player.getAbilities().flying = true;
                    player.onUpdateAbilities();
                    UniverseService.send(player);
                    stage = 6;
                }
            } catch (Throwable error) {
                failure = error;
            } finally {
                busy = false;
            }
        });
        // False means the fixture is still running.
        return false;
    }
}
