/*
 * Runs a scripted test of spinning and accelerating ships, one step per tick, with the server
 * advancing a shared tick counter and the client reading it to press keys, sample positions and
 * check collisions. The server calls tick once per tick. It builds a hollow iron cabin on the
 * ship, checks that the hull and the player feel the same orbital gravity, then runs zero-G,
 * jetpack, spin, creative hover and paired freefall phases, returning true at the end and throwing
 * on the first failed check. client runs on the client and fills the static sample fields that the
 * server later judges, so both sides must share this class's statics in one process. When the
 * acceleration property is set, accelerationTest and the client's matching branch replace every
 * phase from tick 135 on.
 */
package com.obrolio.stellarascent.world.huge;

import com.obrolio.stellarascent.FlightSettings;
import com.obrolio.stellarascent.SpaceData;
import com.obrolio.stellarascent.StellarAscent;
import com.obrolio.stellarascent.client.ClientSpaceState;
import com.obrolio.stellarascent.client.ClientSpacewalk;
import com.obrolio.stellarascent.client.CreativeFlightControl;
import com.obrolio.stellarascent.client.FreeFlightCamera;
import com.obrolio.stellarascent.client.HugeShipFrames;
import com.obrolio.stellarascent.client.NativeMotionClock;
import com.obrolio.stellarascent.client.OrbitalFall;
import com.obrolio.stellarascent.client.SpaceEquipmentClient;
import com.obrolio.stellarascent.network.SpaceFlightSettingsPacket;
import com.obrolio.stellarascent.physics.GravityReadout;
import com.obrolio.stellarascent.physics.OrientedCabinCollision;
import com.obrolio.stellarascent.physics.PlayerCollisionShape;
import com.obrolio.stellarascent.physics.SpinGravity;
import com.obrolio.stellarascent.universe.TravelTeleport;
import com.obrolio.stellarascent.universe.UniverseService;
import com.obrolio.stellarascent.world.FurnitureValidation;
import com.obrolio.stellarascent.world.GravimeterBlockEntity;
import com.obrolio.stellarascent.world.ModBlocks;
import com.obrolio.stellarascent.world.oxygen.OxygenContent;
import com.obrolio.stellarascent.world.oxygen.RopeEntityValidation;
import com.obrolio.stellarascent.world.oxygen.SpaceJetpack;

import dev.ryanhcode.sable.api.math.LevelReusedVectors;
import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.ryanhcode.sable.sublevel.entity_collision.SubLevelEntityCollision;
import dev.simulated_team.simulated.content.physics_staff.PhysicsStaffServerHandler;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.neoforge.network.PacketDistributor;

import org.joml.Quaterniond;
import org.joml.Vector3d;

/**
 * All state is static and nothing here resets it, so the counters, samples and latches carry one
 * pass through the script.
 */
public final class HugeSpinValidation {
    /**
     * With this property set, the spin is cut to a tenth, the astronaut must stay floating, and
     * the run ends once the spin checks pass.
     */
    private static final boolean WEAK = Boolean.getBoolean("stellarascent.hugeClientWeakSpin");
    /**
     * Latched true by the client once the walk animation plays while standing in the spinning
     * cabin, and checked by the server at tick 410.
     */
    private static volatile boolean animated;
    /**
     * Makes the client's moving-hull landing probe run once; it stays false until that probe
     * passes.
     */
    private static boolean landingChecked;
    /**
     * Selects the thrust scenario in accelerationTest in place of the jetpack, spin, hover and
     * freefall script.
     */
    private static final boolean ACCELERATION = Boolean.getBoolean(
            "stellarascent.hugeClientAcceleration");
    /**
     * The force last passed to burn(Vec3); the gravimeter expectations are built from its
     * negation, the reaction a passenger should feel.
     */
    private static volatile Vec3 burn = Vec3.ZERO;
    /**
     * The client's cabin-local centre at tick 140, used as the reference for how far the passenger
     * slides back under the first burn.
     */
    private static Vec3 burnStart;
    /**
     * Largest distance the passenger's centre moved toward −x and −z from burnStart before tick
     * 175, written by the client and checked by the server.
     */
    private static volatile double backX, backZ;
    /**
     * Client counts of ticks spent standing under upward thrust (310–340) and under pulsed thrust
     * (370–420); each must reach 10 by tick 560.
     */
    private static volatile int upwardSamples, featherSamples;
    /**
     * Latches set by the client when the passenger is seen standing early in the coast, or
     * floating later in it.
     */
    private static volatile boolean coastStanding, coastFloating;
    /**
     * Gates ladderBurn, so that force can only be applied when the ladder property is set.
     */
    private static final boolean LADDERS = Boolean.getBoolean(
            "stellarascent.hugeClientLadders");
    /**
     * Incremented only at the top of the server tick method; the client picks its phase from it,
     * and volatile makes the server's writes visible to the client thread.
     */
    private static volatile int tick;
    private static boolean capturedHover;
    /**
     * Gravitational acceleration predicted at the ship's centre of mass at tick 40, compared
     * against the measured change in hull velocity at tick 80.
     */
    private static Vec3 gravityStart;
    /**
     * Hull velocity at tick 40, the cabin's centre block, and the position of the wall gravimeter
     * inside the cabin.
     */
    private static Vector3d vStart; private static BlockPos centre, meter;
    /**
     * First cabin-local position seen in the zero-G idle window, and first world position seen
     * during creative hover; drift is measured from each.
     */
    private static Vec3 idle, hover;
    private static ServerSubLevel testedShip;
    /**
     * Set at tick 490 to tell the client to drop creative flight; releaseTick records the tick
     * when the server saw flight end and unlocked the ship.
     */
    private static volatile boolean release; private static int releaseTick;
    private static Vec3 relativeStart;
    /**
     * Largest distance from the player's ship-relative start after release, and largest distance
     * from the straight-line prediction made with relativeVelocity.
     */
    private static volatile double freeDrift, freeError;
    private static Vec3 relativeVelocity;
    /**
     * Clock value when the client took relativeStart; the elapsed time in the freefall prediction
     * is measured from it.
     */
    private static double releaseClock;
    private static Vec3 jetStart, jumpStart;
    /**
     * Largest distance from jetStart reached while the jump key drives the cabin jetpack; it must
     * be at least 0.5 by tick 170.
     */
    private static double jetDistance;
    /**
     * Counts jumps in which the feet moved more than 0.1 from where the jump key went down;
     * previousJump makes only rising key edges start a jump.
     */
    private static int jumps; private static boolean previousJump;
    /**
     * local is the client's latest cabin-local sample and samples counts idle zero-G readings; the
     * server holds at tick 135 until samples reaches 20.
     */
    private static volatile Vec3 local; private static volatile int samples;
    private static volatile double drift, hoverDrift;

    /**
     * Applies a constant force to any ship through the shared validation force holder, and throws
     * unless the ladder property is set.
     */
    public static void ladderBurn(ServerSubLevel ship, Vec3 load) {
        if (!LADDERS) throw new IllegalStateException("Not a ladder fixture");
        ShipValidationForces.set(ship, load);
    }

    /**
     * Keeps the recorded burn and the force applied to the tested ship in step, so the gravimeter
     * expectations always use the force actually applied.
     */
    private static void burn(Vec3 value) {
        burn = value;
        ShipValidationForces.set(testedShip, value);
    }

    /**
     * Runs the server half of the script for one tick and returns true only when the last phase
     * passes. Most phases fire on an exact tick value, so changing a threshold can skip a phase;
     * two hold points decrement the counter to wait for the client.
     */
    public static boolean tick(ServerPlayer player, ServerSubLevel ship, Object engine,
            BlockPos seat) throws Exception {
        // The ship is kept so that burn and the client's freefall check can reach it by id.
        tick++; testedShip = ship;
        ServerLevel level = player.serverLevel();
        RigidBodyHandle rigidBody = RigidBodyHandle.of(ship);
        if (tick == 1) {
            // Both fixtures are placed 5 blocks east and 3 up from the seat, outside the cabin
            // shell built below.
            RopeEntityValidation.run(level, seat.offset(5, 3, 0));
            FurnitureValidation.run(level, seat.offset(5, 3, 0));
            // The engine type is reached by reflection; setting its digital input to 0 leaves the
            // ship coasting under gravity alone.
            engine.getClass().getMethod("setDigitalInput", float.class).invoke(engine, 0f);
            ship.setName("Renamed gravity regression ship");
            // A north-facing meter on the surface, powered and sampled once, must read at least
            // 0.10 G before it is removed again.
            BlockPos surfaceMeter = seat.above(3);
            level.setBlock(surfaceMeter, ModBlocks.GRAVIMETER.get().defaultBlockState()
                    .setValue(BlockStateProperties.FACING, Direction.NORTH), 3);
            WirePowerFixture.attach(level, surfaceMeter);
            GravimeterBlockEntity surfaceG = (GravimeterBlockEntity)
                    level.getBlockEntity(surfaceMeter);
            surfaceG.power.receiveEnergy(1, false); surfaceG.sample();
            if (surfaceG.gs() < .10) {
                throw new IllegalStateException("Side-facing surface gravimeter reads zero: "
                        + surfaceG.gs());
            }
            StellarAscent.LOGGER.info("SURFACE GRAVIMETER PASSED: {} G", surfaceG.gs());
            level.setBlock(surfaceMeter, Blocks.AIR.defaultBlockState(), 3);
            // The ship is lifted 250,000 blocks. The rigid body, logical pose, last pose and
            // bounding box are all updated, so physics and rendering agree on the jump.
            Vector3d at = new Vector3d(ship.logicalPose().position()).add(0, 250_000, 0);
            rigidBody.teleport(at, ship.logicalPose().orientation());
            ship.logicalPose().position().set(at); ship.updateLastPose();
            ship.updateBoundingBox();
            centre = seat.offset(0, 5, 0);
            // Only cells with some coordinate at ±3 are filled, which gives a 7×7×7 iron shell
            // around centre with a 5×5×5 air interior.
            for (int x = -3; x <= 3; x++) for (int y = -3; y <= 3; y++)
                for (int z = -3; z <= 3; z++)
                    if (Math.abs(x) == 3 || Math.abs(y) == 3 || Math.abs(z) == 3)
                        level.setBlock(centre.offset(x, y, z),
                                Blocks.IRON_BLOCK.defaultBlockState(), 3);
            // The meter sits in the +x wall facing west into the cabin and is powered the same way
            // as the surface one.
            meter = centre.offset(3, 0, 0);
            level.setBlock(meter, ModBlocks.GRAVIMETER.get().defaultBlockState()
                    .setValue(BlockStateProperties.FACING, Direction.WEST), 3);
            WirePowerFixture.attach(level, meter);
        }
        // For ticks 2–39 the current linear and angular velocity are subtracted each tick, so the
        // ship starts the measurement at rest.
        if (tick < 40) {
            rigidBody.addLinearAndAngularVelocity(
                    rigidBody.getLinearVelocity(new Vector3d()).negate(),
                    rigidBody.getAngularVelocity(new Vector3d()).negate());
            return false;
        }
        if (tick == 40) {
            StellarAscent.LOGGER.info("SPIN DIAGNOSTIC: seat={} centre={} block={} bounds={} tag={} frame={} shipframe={} mass={}",
                    seat, centre, level.getBlockState(meter), ship.getPlot().getBoundingBox(),
                    ship.getUserDataTag(), HugeWorldRuntime.frameId(player),
                    HugeShipPhysics.solarFrame(level, player.position(), ship),
                    ship.getMassTracker().getMass());
            // The expected field is taken at the world position of the centre of mass, using the
            // player's frame id, so hull and player are judged by the same field.
            vStart = rigidBody.getLinearVelocity(new Vector3d());
            Vector3d c = ship.logicalPose().transformPosition(
                    new Vector3d(ship.getMassTracker().getCenterOfMass()));
            gravityStart = HugeShipPhysics.acceleration(level,
                    new Vec3(c.x, c.y, c.z), new Vec3(vStart.x, vStart.y, vStart.z),
                    HugeWorldRuntime.frameId(player));
        }
        if (tick == 80) {
            // The velocity change over ticks 40–80 is divided by 2 so it can be compared with
            // gravityStart, and must match within 0.12 in its vector distance.
            Vector3d measured = rigidBody.getLinearVelocity(new Vector3d()).sub(vStart).div(2);
            if (gravityStart.length() < .5)
                throw new IllegalStateException("Orbital frame lost its gravitational field");
            if (new Vec3(measured.x, measured.y, measured.z)
                    .distanceTo(gravityStart) > .12) {
                throw new IllegalStateException("Native hull/player field mismatch: "
                        + measured + " expected " + gravityStart);
            }
            StellarAscent.LOGGER.info("EQUAL GRAVITY PASSED: native ship mass={} acceleration={} player field={}",
                    ship.getMassTracker().getMass(), measured, gravityStart);
            // The player leaves any seat and spacewalk, goes to the floor centre of the cabin, and
            // resumes spacewalking carrying the hull's velocity.
            player.setGameMode(GameType.SURVIVAL);
            player.stopRiding(); HugeSpacewalk.end(player);
            Vec3 point = ship.logicalPose().transformPosition(
                    Vec3.atLowerCornerOf(centre).add(.5, 0, .5));
            TravelTeleport.move(player, point.x, point.y, point.z);
            Vector3d v = rigidBody.getLinearVelocity(new Vector3d());
            // The motion is set to 1/20 of the hull velocity, matching the ×20 the client applies
            // to orbital fall velocity.
            player.setDeltaMovement(new Vec3(v.x, v.y, v.z).scale(.05));
            HugeSpacewalk.begin(player, ship, new Vec3(v.x, v.y, v.z));
        }
        // Waits for 20 idle samples. Decrementing makes the next call land on 135 again, so
        // between calls the counter reads 134 and the client keeps sampling.
        if (tick == 135 && samples < 20) { tick--; return false; }
        if (ACCELERATION && tick >= 135) return accelerationTest(player, ship);
        if (tick == 135) {
            // A chest jetpack with 6000 air is equipped and switched on; the client then holds
            // jump from tick 140 to 155 to drive it.
            ItemStack pack = new ItemStack(OxygenContent.JETPACK.get());
            SpaceJetpack.air(pack, 6000);
            player.setItemSlot(EquipmentSlot.CHEST, pack);
            SpaceJetpack.toggle(player);
            player.inventoryMenu.broadcastChanges();
            StellarAscent.LOGGER.info("CABIN SERVER PACK: {} active={} air={}",
                    player.getItemBySlot(EquipmentSlot.CHEST), SpaceJetpack.active(player),
                    SpaceJetpack.air(pack));
        }
        if (tick == 170) {
            if (jetDistance < .5) {
                throw new IllegalStateException("Sealed cabin jetpack failed to move astronaut: "
                        + jetDistance);
            }
            StellarAscent.LOGGER.info("SEALED JETPACK PASSED: moved {} blocks", jetDistance);
            player.setItemSlot(EquipmentSlot.CHEST, ItemStack.EMPTY);
            player.inventoryMenu.broadcastChanges();
            // Besides staying in the cabin, the player must have at least 20 idle samples and no
            // more than 0.30 of local drift.
            if (!HugeSpacewalk.cabin(player) || samples < 20 || drift > .30) {
                throw new IllegalStateException("Sealed zero-G drift: " + drift
                        + " samples=" + samples);
            }
            StellarAscent.LOGGER.info("SEALED ZERO G PASSED: idle local drift={}", drift);
            // A 20-block sweep along +x from the cabin centre must be cut to at most 10, since the
            // shell wall is 3 blocks away; the player's position is restored afterwards.
            Vec3 savedPoint = player.position();
            player.setPos(ship.logicalPose().transformPosition(
                    Vec3.atLowerCornerOf(centre).add(.5, 0, .5)));
            Vec3 clipped = NativePlayerSweep.constrain(player, new Vec3(20, 0, 0));
            player.setPos(savedPoint);
            if (clipped.length() > 10) {
                throw new IllegalStateException("Renamed hull allowed tunnelling: " + clipped);
            }
            StellarAscent.LOGGER.info("RENAMED HULL COLLISION PASSED: 20 block step -> {}",
                    clipped);
            // Iron bars replace the centre block of the top face, so the spin phase runs in a hull
            // that is no longer sealed.
            level.setBlock(centre.offset(0, 3, 0), Blocks.IRON_BARS.defaultBlockState()
                    .setValue(BlockStateProperties.NORTH, true)
                    .setValue(BlockStateProperties.SOUTH, true)
                    .setValue(BlockStateProperties.EAST, true)
                    .setValue(BlockStateProperties.WEST, true), 3);
            HugeSpacewalk.end(player);
            // Adding the target minus the current angular velocity sets the spin to (2.65, 1.99,
            // 3.32), or a tenth of it under WEAK.
            rigidBody.addLinearAndAngularVelocity(new Vector3d(),
                    new Vector3d(2.65, 1.99, 3.32).mul(WEAK ? .1 : 1)
                            .sub(rigidBody.getAngularVelocity(new Vector3d())));
            // The point is 2.1 past the block corner in x, i.e. 1.6 off the centre column and 0.9
            // short of the inner face of the +x wall at +3.
            Vec3 point = ship.logicalPose().transformPosition(
                    Vec3.atLowerCornerOf(centre).add(2.1, 0, .5));
            TravelTeleport.move(player, point.x, point.y, point.z);
            Vector3d radius = new Vector3d(point.x, point.y, point.z)
                    .sub(ship.logicalPose().position());
            // The player is started with the hull's velocity at that point: ω × r plus the linear
            // velocity, with r measured from the ship's pose position.
            Vector3d v = rigidBody.getAngularVelocity(new Vector3d()).cross(radius)
                    .add(rigidBody.getLinearVelocity(new Vector3d()));
            HugeSpacewalk.begin(player, ship, new Vec3(v.x, v.y, v.z));
            Vec3 c = ship.logicalPose().transformPositionInverse(
                    player.position().add(0, player.getBbHeight() * .5, 0));
            StellarAscent.LOGGER.info("SPIN CONTACT DIAGNOSTIC: centre={} force={} contact={}",
                    c, RotatingCabin.force(ship, c), RotatingCabin.contact(ship, c,
                            player.getBbWidth(), player.getBbHeight()));
        }
        if (tick > 170 && tick < 410 && tick % 5 == 0) {
            StellarAscent.LOGGER.info("SPIN OCCUPANT: tick={} active={} cabin={} local={}",
                    tick, HugeSpacewalk.active(player), HugeSpacewalk.cabin(player),
                    ship.logicalPose().transformPositionInverse(player.position()));
        }
        // Probes the hull's entity collision with zero motion. Any resulting motion, inherited
        // motion or tracked sub-level means the spinning hull is pushing the player, and the saved
        // motion is put back after the probe.
        if (tick > 180 && tick < 400) {
            Vec3 saved = player.getDeltaMovement();
            SubLevelEntityCollision.CollisionInfo contact =
                    SubLevelEntityCollision.collide(
                            player, Vec3.ZERO, Vec3.ZERO, new LevelReusedVectors());
            player.setDeltaMovement(saved);
            if (contact.motion.lengthSqr() > 1.0e-12 || contact.inheritedMotion != null
                    || contact.trackingSubLevel != null) {
                throw new IllegalStateException("Idle rotating hull injected player displacement: "
                        + contact.motion);
            }
        }
        if (tick == 410) {
            GravimeterBlockEntity g = (GravimeterBlockEntity) level.getBlockEntity(meter);
            g.sample();
            // The expected reading is the live spin force's x component at the meter divided by 32
            // and clamped at 0, and the meter's redstone power must equal SpinGravity.signal of
            // that value.
            double expected = Math.max(0, RotatingCabin.force(
                    ship, Vec3.atCenterOf(meter)).x / 32.0);
            if (Math.abs(g.gs() - expected) > 1.0e-6
                    || g.getBlockState().getValue(BlockStateProperties.POWER)
                    != SpinGravity.signal(expected)) {
                throw new IllegalStateException("Gravimeter disagrees with live spin");
            }
            if (expected <= 0) {
                throw new IllegalStateException("Fixture has no outward G");
            }
            // Outside WEAK, the client must also have recorded at least two distinct jumps and a
            // walk animation.
            if (!HugeSpacewalk.cabin(player) || !WEAK && (jumps < 2 || !animated)) {
                throw new IllegalStateException("Open rotating hull locomotion failed: distinct jumps="
                        + jumps + " animated=" + animated);
            }
            if (WEAK) {
                StellarAscent.LOGGER.info("WEAK SPIN PASSED: free attitude maintained under {} G",
                        g.gs());
                return true;
            }
            StellarAscent.LOGGER.info("OPEN SPIN AND GRAVIMETER PASSED: G={} signal={} feet={}",
                    g.gs(), g.getBlockState().getValue(BlockStateProperties.POWER),
                    HugeSpacewalk.cabinFeet(player));
            if (Boolean.getBoolean("stellarascent.hugeClientSpinLocomotionOnly")) return true;
            // Creative mode, space flight off and a flight-settings packet leave the player
            // hovering in vanilla flight for the drift check up to tick 460.
            player.setGameMode(GameType.CREATIVE);
            SpaceData flight = SpaceData.load(player); flight.spaceFlyEnabled = false; flight.save(player);
            UniverseService.send(player);
            PacketDistributor.sendToPlayer(player,
                    new SpaceFlightSettingsPacket(FlightSettings.OFF, true));
            player.getAbilities().flying = true; player.onUpdateAbilities();
        }
        if (tick == 460) {
            if (hoverDrift > .03) {
                throw new IllegalStateException("Creative orbital hover drifted: " + hoverDrift);
            }
            StellarAscent.LOGGER.info("CREATIVE ORBIT HOVER PASSED: drift={}", hoverDrift);
            HugeSpacewalk.end(player);
            // The physics staff lock is toggled on, and the player is moved 15 blocks out from the
            // cabin centre, well outside the ±3 shell.
            PhysicsStaffServerHandler staff = PhysicsStaffServerHandler.get(level);
            staff.toggleLock(ship.getUniqueId());
            Vec3 point = ship.logicalPose().transformPosition(
                    Vec3.atCenterOf(centre).add(15, 0, 0));
            TravelTeleport.move(player, point.x, point.y, point.z);
        }
        if (tick == 470) HugeSpacewalk.begin(player, ship, Vec3.ZERO);
        // From here on the client turns flight off; the first server tick that sees the player not
        // flying toggles the lock off and records releaseTick.
        if (tick == 490) release = true;
        if (tick > 490 && releaseTick == 0 && !player.getAbilities().flying) {
            PhysicsStaffServerHandler.get(level).toggleLock(ship.getUniqueId());
            Vector3d v = rigidBody.getLinearVelocity(new Vector3d());
            // The just-unlocked hull must have a linear speed of 0.01 or less.
            if (v.length() > .01) {
                throw new IllegalStateException("Unlock retained motion: " + v);
            }
            releaseTick = tick;
            StellarAscent.LOGGER.info("STAFF RELEASE PASSED: velocity={}", v);
        }
        if (releaseTick > 0 && tick % 20 == 0) StellarAscent.LOGGER.info(
                "LONG FALL: elapsed={} shipV={} playerV={} playerRate={} eva={} acceleration={} drift={} error={} clock={}",
                tick - releaseTick, rigidBody.getLinearVelocity(new Vector3d()),
                OrbitalFall.velocity().scale(20), OrbitalFall.rate(),
                ClientSpacewalk.velocity(), gravityStart, freeDrift, freeError, releaseClock);
        // After 400 ticks of freefall, relativeVelocity must exist and have magnitude 1 or less,
        // and freeError must stay within 0.65.
        if (releaseTick > 0 && tick > releaseTick + 400) {
            StellarAscent.LOGGER.info("PAIRED FREEFALL: relative drift={} trajectory error={} player={} hull={}",
                    freeDrift, freeError, player.position(), ship.logicalPose().position());
            if (relativeVelocity == null || relativeVelocity.length() > 1 || freeError > .65) {
                throw new IllegalStateException("Player and hull gain different freefall momentum: "
                        + freeError);
            }
            StellarAscent.LOGGER.info("INITIAL RELATIVE RELEASE VELOCITY: {}",
                    relativeVelocity);
            return true;
        }
        // No phase after release ends the script, so this guard stops a run in which the release
        // or freefall never finished.
        if (tick > 1100) throw new IllegalStateException("Paired freefall timeout");
        return false;
    }

    /**
     * Thrust scenario from tick 135, checked against gravimeter readings and the passenger states
     * the client records. The hold at 171 decrements the counter like the one at 135. Returns true
     * at tick 560, or at 146 when only the drop is requested.
     */
    private static boolean accelerationTest(ServerPlayer player, ServerSubLevel ship) {
        GravimeterBlockEntity g = (GravimeterBlockEntity) player.level().getBlockEntity(meter);
        if (tick == 140) {
            burnStart = local;
            // A (12, 0, 8) force: the passenger should slide toward −x and −z, which backX and
            // backZ measure.
            burn(new Vec3(12, 0, 8));
        }
        if (tick == 146) {
            LooseCabinValidation.fastDrop(ship, centre);
            if (Boolean.getBoolean("stellarascent.hugeClientDropOnly")) return true;
            LooseCabinValidation.start(ship, centre);
        }
        if (tick == 171) {
            if (!LooseCabinValidation.ready()) { tick--; return false; }
            LooseCabinValidation.finish();
        }
        if (tick == 175) {
            g.sample();
            // With the meter facing west and up as its reference, the reading must equal the
            // components of −burn within 0.015; the burn is then reversed for the braking check.
            Vec3 expected = GravityReadout.components(
                    burn.scale(-1), Direction.WEST, Direction.UP);
            if (g.directionalGs().distanceTo(expected) > .015) {
                throw new IllegalStateException("Thrust G mismatch: "
                        + g.directionalGs() + " expected " + expected);
            }
            if (backX < .10 || backZ < .10 || !HugeSpacewalk.cabin(player)) {
                throw new IllegalStateException("Sealed passenger did not fall opposite thrust: "
                        + backX + ", " + backZ);
            }
            StellarAscent.LOGGER.info(
                    "ACCELERATION G PASSED: sealed passenger moved back x={} z={}, meter={}",
                    backX, backZ, g.directionalGs());
            burn(burn.scale(-1));
        }
        if (tick == 200) {
            g.sample();
            Vec3 expected = GravityReadout.components(
                    burn.scale(-1), Direction.WEST, Direction.UP);
            if (g.directionalGs().distanceTo(expected) > .015) {
                throw new IllegalStateException("Braking G did not reverse: " + g.directionalGs());
            }
            StellarAscent.LOGGER.info("BRAKING G PASSED: reversed meter components {}",
                    g.directionalGs());
            burn(Vec3.ZERO);
        }
        if (tick == 225) {
            g.sample();
            if (g.directionalGs().length() > .015) {
                throw new IllegalStateException("Coasting retained artificial G: "
                        + g.directionalGs());
            }
            StellarAscent.LOGGER.info("COASTING G PASSED: moving native hull has {} G",
                    g.directionalGs().length());
            RigidBodyHandle handle = RigidBodyHandle.of(ship);
            // Sets the angular velocity to 1.5 about y by adding the difference, giving the
            // loose-cabin spin check a known rate.
            handle.addLinearAndAngularVelocity(new Vector3d(),
                    new Vector3d(0, 1.5, 0).sub(handle.getAngularVelocity(new Vector3d())));
        }
        if (tick == 235) LooseCabinValidation.startSpin(ship, centre);
        if (tick == 260) {
            LooseCabinValidation.finishSpin();
            RigidBodyHandle handle = RigidBodyHandle.of(ship);
            // The spin is cancelled before the upward 48 burn so the cabin's down is set by thrust
            // alone.
            handle.addLinearAndAngularVelocity(new Vector3d(),
                    handle.getAngularVelocity(new Vector3d()).negate());
            burn(new Vec3(0, 48, 0));
        }
        if (tick == 280) {
            HugeSpacewalk.end(player);
            Vec3 point = ship.logicalPose().transformPosition(
                    Vec3.atLowerCornerOf(centre).add(.5, 0, .5));
            TravelTeleport.move(player, point.x, point.y, point.z);
            Vector3d v = RigidBodyHandle.of(ship).getLinearVelocity(new Vector3d());
            HugeSpacewalk.begin(player, ship, new Vec3(v.x, v.y, v.z));
        }
        if (tick >= 340 && tick < 420) {
            // Pulses 48 upward for 10 ticks and then nothing for 10 ticks, the feathered thrust
            // the client requires to never read as floating.
            burn(tick % 20 < 10 ? new Vec3(0, 48, 0) : Vec3.ZERO);
        }
        if (tick == 420) burn(Vec3.ZERO);
        if (tick == 560) {
            if (upwardSamples < 10 || featherSamples < 10 || !coastStanding || !coastFloating) {
                throw new IllegalStateException("Upward/feather/coast cabin mode failed: "
                        + upwardSamples + " / " + featherSamples + " / " + coastStanding + " / "
                        + coastFloating);
            }
            StellarAscent.LOGGER.info("UPWARD CABIN AND FEATHERED THRUST PASSED: deck stays down, wall jumps rejected; standing through short thrust gaps, free attitude only after five continuous seconds of coast");
            return true;
        }
        return false;
    }

    /**
     * Client half of the script, called each client tick. It drives keys and samples from the
     * shared tick value, and throws on any check that fails on the client.
     */
    public static void client(Minecraft mc) {
        if (ACCELERATION && tick >= 135) {
            LooseCabinValidation.client(mc);
            // Each call first releases forward, right and jump, so keys are only held inside the
            // windows below.
            mc.options.keyUp.setDown(false);
            mc.options.keyRight.setDown(false);
            mc.options.keyJump.setDown(false);
            if (tick >= 310 && tick < 340 && ClientSpacewalk.cabin(mc.player)) {
                if (ClientSpacewalk.cabinDown() != Direction.DOWN) {
                    throw new IllegalStateException(
                            "Upward acceleration selected a side wall");
                }
                mc.options.keyRight.setDown(true);
                // Jump is pressed only on ticks divisible by 20; with the cabin's down required to
                // stay DOWN, this checks that jumping cannot pick a side wall.
                mc.options.keyJump.setDown(tick % 20 == 0);
                if (!ClientSpacewalk.floating(mc.player)) upwardSamples++;
            }
            if (tick >= 370 && tick < 420 && ClientSpacewalk.cabin(mc.player)) {
                if (ClientSpacewalk.floating(mc.player)) {
                    throw new IllegalStateException("Feathered thrust entered 0g early");
                }
                featherSamples++;
            }
            // The burn stops at 420, so standing is sampled 70–80 ticks into the coast and
            // floating 115–135 ticks in.
            if (tick >= 490 && tick <= 500 && ClientSpacewalk.cabin(mc.player)) {
                coastStanding |= !ClientSpacewalk.floating(mc.player);
            }
            if (tick >= 535 && tick < 555 && ClientSpacewalk.cabin(mc.player)) {
                coastFloating |= ClientSpacewalk.floating(mc.player);
            }
            // Feet are moved half the player's height toward the cabin's up, which gives the body
            // centre that backX and backZ compare.
            local = ClientSpacewalk.cabinFeet();
            if (local != null) {
                local = local.add(Vec3.atLowerCornerOf(
                        ClientSpacewalk.cabinDown().getOpposite().getNormal())
                        .scale(mc.player.getBbHeight() * .5));
            }
            if (local != null && burnStart != null && tick < 175) {
                backX = Math.max(backX, burnStart.x - local.x);
                backZ = Math.max(backZ, burnStart.z - local.z);
            }
            return;
        }
        if (tick > 100 && tick < 135 && ClientSpacewalk.cabin(mc.player)) {
            local = ClientSpacewalk.cabinFeet();
            if (idle == null) idle = local;
            drift = Math.max(drift, local.distanceTo(idle)); samples++;
        }
        // Puts the player at the cabin centre and sweeps 20 blocks along the ship's local x.
        // Arriving 10 faster than the surface, the landing velocity must equal the surface point
        // velocity within 0.01; the finally block restores the position.
        if (tick > 115 && tick < 135 && ClientSpacewalk.cabin(mc.player) && !landingChecked) {
            SubLevel body = ClientSpacewalk.ship();
            Vec3 saved = mc.player.position();
            Vec3 inside = Vec3.atLowerCornerOf(centre).add(.5, 0, .5);
            mc.player.setPos(body.logicalPose().transformPosition(inside));
            try {
                Vector3d axis = body.logicalPose().transformNormal(new Vector3d(1, 0, 0));
                Vec3 direction = new Vec3(axis.x, axis.y, axis.z);
                Vector3d v = HugeShipFrames.pointVelocity(body.getUniqueId(),
                        new Vector3d(inside.x, inside.y, inside.z), NativeMotionClock.current());
                Vec3 carried = new Vec3(v.x, v.y, v.z);
                Vec3 requested = direction.scale(20);
                Vec3 actual = NativePlayerSweep.constrain(mc.player, requested);
                Vec3 landed = NativePlayerSweep.landingVelocity(
                        mc.player, carried.add(direction.scale(10)), requested, actual);
                if (actual.length() > 10 || landed.distanceTo(carried) > .01) {
                    throw new IllegalStateException("Moving-hull landing bounced: "
                            + landed + " surface=" + carried);
                }
                landingChecked = true;
                StellarAscent.LOGGER.info(
                        "INELASTIC LANDING PASSED: impact speed removed, moving surface momentum retained");
            } finally {
                mc.player.setPos(saved);
            }
        }
        if (tick >= 140 && tick < 168 && tick % 5 == 0) {
            StellarAscent.LOGGER.info(
                    "CABIN JET INPUT: tick={} cabin={} active={} key={} command={} pos={} screen={}",
                    tick, ClientSpacewalk.cabin(mc.player), SpaceJetpack.active(mc.player),
                    mc.options.keyJump.isDown(), SpaceEquipmentClient.lastCommand(),
                    ClientSpacewalk.cabinFeet(), mc.screen);
        }
        if (tick >= 140 && tick < 168 && ClientSpacewalk.cabin(mc.player)) {
            if (jetStart == null) jetStart = ClientSpacewalk.cabinFeet();
            // Jump is held from tick 140 to 155 to fire the cabin jetpack, and the largest feet
            // displacement is kept.
            mc.options.keyJump.setDown(tick < 156);
            jetDistance = Math.max(jetDistance,
                    ClientSpacewalk.cabinFeet().distanceTo(jetStart));
        }
        if (tick > 185 && tick < 400) {
            if (!ClientSpacewalk.cabin(mc.player)) {
                throw new IllegalStateException("Lost rotating cabin during walking/jumping at "
                        + tick);
            }
            // Within each 80 ticks, forward is held for the first 40 and strafe right for the last
            // 40; jump is down 4 of every 27 ticks.
            mc.options.keyUp.setDown(tick % 80 < 40);
            mc.options.keyRight.setDown(tick % 80 >= 40);
            mc.options.keyJump.setDown(tick % 27 < 4);
        } else if (tick >= 400 && tick < 415) {
            mc.options.keyUp.setDown(false);
            mc.options.keyRight.setDown(false);
            mc.options.keyJump.setDown(false);
        }
        if (tick > 175 && tick < 410 && ClientSpacewalk.cabin(mc.player)) {
            SubLevel body = ClientSpacewalk.ship();
            Vec3 feet = ClientSpacewalk.cabinFeet();
            if (WEAK && !ClientSpacewalk.floating(mc.player)) {
                throw new IllegalStateException("Weak artificial gravity locked astronaut attitude");
            }
            if (mc.player.walkAnimation.speed() > .05F
                    && !ClientSpacewalk.floating(mc.player)) animated = true;
            if (!ClientSpacewalk.floating(mc.player)) {
                float yaw = mc.player.getYRot();
                // A 1200 turn must move yaw by exactly 180 degrees within 0.01, showing no clamp
                // while standing, and −1200 turns back.
                if (!ClientSpacewalk.turn(mc.player, 1200, 0)
                        || Math.abs(mc.player.getYRot() - yaw - 180) > .01) {
                    throw new IllegalStateException("Cabin head turn was clamped");
                }
                ClientSpacewalk.turn(mc.player, -1200, 0);
            }
            if (!mc.player.isShiftKeyDown()
                    && mc.player.getPose() != Pose.STANDING) {
                throw new IllegalStateException("Artificial gravity changed standing pose to "
                        + mc.player.getPose());
            }
            boolean pressed = mc.options.keyJump.isDown();
            if (pressed && !previousJump) jumpStart = feet;
            if (jumpStart != null && feet.distanceTo(jumpStart) > .1) { jumps++; jumpStart = null; }
            previousJump = pressed;
            // The floating box is centred on the body with the camera's rotation relative to the
            // ship; the standing box is aligned to the cabin's down. Deflating by 1e-5 keeps faces
            // that only touch from counting as penetration.
            AABB box = (ClientSpacewalk.floating(mc.player)
                    ? PlayerCollisionShape.centered(feet.add(Vec3.atLowerCornerOf(
                            ClientSpacewalk.cabinDown().getOpposite().getNormal())
                            .scale(mc.player.getBbHeight() * .5)),
                            mc.player.getBbWidth(), mc.player.getBbHeight(),
                            new Quaterniond(body.logicalPose().orientation())
                                    .conjugate().mul(FreeFlightCamera.bodyRotation(1f)))
                    : OrientedCabinCollision.box(feet, PlayerCollisionShape.width(
                            mc.player.getBbWidth()), mc.player.getBbHeight(),
                            ClientSpacewalk.cabinDown())).deflate(1.0e-5);
            for (VoxelShape shape : new ShipCabin.Geometry().at(body, feet, feet,
                    mc.player.getBbWidth(), mc.player.getBbHeight())) {
                for (AABB solid : shape.toAabbs()) {
                    if (box.intersects(solid)) {
                        throw new IllegalStateException("Spinning avatar penetrated hull: "
                                + feet + " down=" + ClientSpacewalk.cabinDown());
                    }
                }
            }
        }
        if (release && mc.player.getAbilities().flying) {
            mc.player.getAbilities().flying = false;
            mc.player.onUpdateAbilities();
        }
        // 80 ticks after release, the player's offset from the hull is captured together with the
        // velocity relative to the hull. The offset should then follow start plus velocity ×
        // elapsed × 0.05, the 1/20 matching the ×20 on fall velocity.
        if (releaseTick > 0 && tick > releaseTick + 80) {
            SubLevel sub = SubLevelContainer.getContainer(mc.level)
                    .getSubLevel(testedShip.getUniqueId());
            if (sub != null) {
                Vec3 at = mc.player.position().subtract(new Vec3(
                        sub.logicalPose().position().x(),
                        sub.logicalPose().position().y(),
                        sub.logicalPose().position().z()));
                double now = NativeMotionClock.current();
                if (relativeStart == null) {
                    relativeStart = at; releaseClock = now;
                    Vector3d v = HugeShipFrames.pointVelocity(sub.getUniqueId(),
                            sub.logicalPose().rotationPoint(), now);
                    relativeVelocity = (ClientSpacewalk.active(mc.player)
                            ? ClientSpacewalk.velocity()
                            : OrbitalFall.velocity().scale(20))
                            .subtract(new Vec3(v.x, v.y, v.z));
                }
                freeDrift = Math.max(freeDrift, at.distanceTo(relativeStart));
                freeError = Math.max(freeError, at.distanceTo(relativeStart.add(
                        relativeVelocity.scale((now - releaseClock) * .05))));
            }
        }
        if (tick >= 415 && tick <= 422) {
            // Ticks 415–422 force flight on and ground off, starting the creative hover.
            mc.player.setOnGround(false); mc.player.getAbilities().flying = true;
            mc.player.onUpdateAbilities();
        }
        // During ticks 426–459 the third-person view is used, the walk animation must stay under
        // 0.001 and roll camera must be off; one screenshot is taken from tick 445.
        if (tick > 425 && tick < 460) {
            mc.options.setCameraType(CameraType.THIRD_PERSON_FRONT);
            if (mc.player.walkAnimation.speed() > .001) {
                throw new IllegalStateException("Creative hover retains walking animation: speed="
                        + mc.player.walkAnimation.speed() + " flying="
                        + mc.player.getAbilities().flying + " cabin="
                        + ClientSpacewalk.cabin(mc.player) + " active="
                        + CreativeFlightControl.active(mc.player) + " creative="
                        + mc.player.isCreative() + " passenger="
                        + mc.player.isPassenger() + " command="
                        + ClientSpaceState.flight().enabled() + " pack="
                        + SpaceJetpack.active(mc.player));
            }
            if (tick >= 445 && !capturedHover) {
                capturedHover = true;
                Screenshot.grab(mc.gameDirectory, "dev259-creative-hover.png",
                        mc.getMainRenderTarget(), message -> { });
            }
            if (FreeFlightCamera.active(mc.player)) {
                throw new IllegalStateException("Creative hover still rolls");
            }
            if (hover == null) hover = mc.player.position();
            hoverDrift = Math.max(hoverDrift, mc.player.position().distanceTo(hover));
        }
    }

    /**
     * Not instantiable; every member is static.
     */
    private HugeSpinValidation() {
    }
}
