/*
 * Runs a scripted check, tick by tick, that a player stays inside a sealed cabin on a ship that is
 * speeding up and spinning. The server side, `tick`, builds a shell around the seat and lifts the
 * ship. It holds the ship still until tick 30, then unseats the player there, drives ship velocity
 * and spin through tick 340, and checks the player's state every tick. From tick 625 it hands over
 * to the stability check. The client side, `client`, reads the shared static tick counter and
 * interaction fields to press keys, verify camera attitude, and mine, place and reseat. The two
 * sides move `interactionStage` forward in turn. System properties select the moving-light,
 * harness, cargo, free-throw and braking variants.
 */
package com.obrolio.stellarascent.world.huge;

import com.obrolio.stellarascent.StellarAscent;
import com.obrolio.stellarascent.client.CargoLongValidation;
import com.obrolio.stellarascent.client.ClientSpacewalk;
import com.obrolio.stellarascent.client.ClientUniverse;
import com.obrolio.stellarascent.client.FreeFlightCamera;
import com.obrolio.stellarascent.client.HarnessWinchValidation;
import com.obrolio.stellarascent.client.MovingDropValidation;
import com.obrolio.stellarascent.client.MovingLightValidation;
import com.obrolio.stellarascent.physics.CabinCollision;
import com.obrolio.stellarascent.physics.VelocityReadout;
import com.obrolio.stellarascent.universe.UniverseTravel;
import com.obrolio.stellarascent.world.oxygen.OxygenContent;
import com.obrolio.stellarascent.world.oxygen.PlayerTethers;
import com.obrolio.stellarascent.world.oxygen.SpaceHelmet;
import com.obrolio.stellarascent.world.oxygen.SpaceJetpack;
import com.mojang.authlib.GameProfile;
import com.simibubi.create.AllBlocks;
import com.simibubi.create.content.contraptions.actors.seat.SeatBlock;

import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.util.FakePlayerFactory;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

import org.joml.Quaterniond;
import org.joml.Vector3d;

public final class HugeCabinValidation {
    /**
     * Server tick counter, raised at the start of each `tick` call; `client` reads it on another
     * thread to choose its phase, hence volatile.
     */
    public static volatile int ticks;
    /**
     * Counts client ticks that actually drove input inside the cabin; tick 600 requires at least
     * 250.
     */
    public static volatile int clientTicks;
    public static volatile boolean passed;
    /**
     * Holds the throwable that escaped `tick` before it is rethrown.
     */
    public static volatile Throwable failure;
    /**
     * Largest distance the client's cabin-local feet moved from their first sample; tick 600
     * requires at least 1.0.
     */
    public static volatile double travel;
    private static Vec3 first;
    private static UUID frame;
    /**
     * Counts changes of the player's frame id between consecutive server ticks 31 to 599; tick 600
     * requires at least 2.
     */
    private static int rebases;
    /**
     * Health captured at the tick-30 dismount; any later drop before tick 600 fails the run.
     */
    private static float health;
    private static volatile BlockPos interactionTarget;
    /**
     * Handshake between the two sides: the server sets 1 at tick 380, and the client sets 2 after
     * starting to mine. The server sets 3 once the block is gone, the client 4 after placing, and
     * the server 7 after the seat swap. The client sets 8 after using the seat and 5 once riding,
     * and the server 6 after unseating. Tick 600 requires 6.
     */
    private static volatile int interactionStage;
    /**
     * Client-side delay counter; each action waits 12 aiming ticks, and the counter resets after
     * every attempt.
     */
    private static int interactionWait;
    private static BlockPos sensor;
    /**
     * World-frame look direction recorded at tick 240, compared at tick 280.
     */
    private static Vector3d inertialLook;
    /**
     * Camera rotation relative to the ship's orientation recorded at tick 240.
     */
    private static Quaterniond carrierRelative;
    private static boolean attitudeVerified;

    /**
     * Called once per server tick with the seated player, the ship, its physics controller and the
     * seat position; ship-local block positions are offset from `seat`.
     */
    public static void tick(ServerPlayer player, ServerSubLevel ship, Object physics, BlockPos seat) throws Exception {
        // Refuses to run outside the cabin fixture; no tick is counted in that case.
        if (!Boolean.getBoolean("stellarascent.hugeClientCabin")) throw new IllegalStateException("Not a cabin fixture");
        try {
        ticks++;
        ServerLevel level = player.serverLevel();
        var body = RigidBodyHandle.of(ship);
        if (ticks == 1) {
            var helmet = new ItemStack(OxygenContent.HELMET.get());
            SpaceHelmet.air(helmet, 1200);
            player.setItemSlot(EquipmentSlot.HEAD, helmet);
            var jetpack = new ItemStack(OxygenContent.JETPACK.get());
            SpaceJetpack.air(jetpack, 6000);
            player.setItemSlot(EquipmentSlot.CHEST, jetpack);
            SpaceJetpack.toggle(player);
            // Calls `setDigitalInput(0f)` through reflection, so `physics` must expose that public
            // method or this throws.
            physics.getClass().getMethod("setDigitalInput", float.class).invoke(physics, 0f);
            // Build a closed shell around the seat.
            for (int x = -3; x <= 3; x++) for (int y = -2; y <= 5; y++) for (int z = -3; z <= 3; z++)
                if (Math.abs(x) == 3 || Math.abs(z) == 3 || y == -2 || y == 5)
                    level.setBlock(seat.offset(x, y, z), (Boolean.getBoolean("stellarascent.hugeClientMovingLight") ? Blocks.LIGHT_GRAY_CONCRETE : Blocks.GLASS).defaultBlockState(), 2, 0);
            // The lit variant builds the shell from concrete instead of glass and gives the player
            // a torch to hold.
            if (Boolean.getBoolean("stellarascent.hugeClientMovingLight")) {
                player.setItemSlot(EquipmentSlot.OFFHAND, new ItemStack(Items.TORCH));
                player.inventoryMenu.broadcastChanges();
            }
            // Lift the ship 2000 blocks before the run starts.
            var lifted = new Vector3d(ship.logicalPose().position()).add(0, 2000, 0);
            // The body is teleported and the sub-level's logical pose, last pose and bounds are
            // updated too, so both agree on the raised position.
            body.teleport(lifted, ship.logicalPose().orientation());
            ship.logicalPose().position().set(lifted);
            ship.updateLastPose();
            ship.updateBoundingBox();
            // Inside the shell, since walls sit at |x| or |z| = 3 and the floor at y = -2.
            sensor = seat.offset(-2, -1, -2);
            var sensorBlock = BuiltInRegistries.BLOCK.get(ResourceLocation.parse("simulated:velocity_sensor"));
            // A registry lookup of an unknown id returns the default air block, so this detects a
            // missing sensor block.
            if (sensorBlock == Blocks.AIR) throw new IllegalStateException("Missing native velocity sensor");
            level.setBlock(sensor, sensorBlock.defaultBlockState(), 2, 0);
        }
        // For ticks 1 to 29, adding the negated velocities cancels all linear and angular motion
        // each tick.
        if (ticks < 30) {
            body.addLinearAndAngularVelocity(body.getLinearVelocity(new Vector3d()).negate(),
                    body.getAngularVelocity(new Vector3d()).negate());
            return;
        }
        if (Boolean.getBoolean("stellarascent.hugeClientMovingLight")) {
            // From tick 340, cargo mode returns before any cabin checks below.
            if (Boolean.getBoolean("stellarascent.hugeClientCargoLong") && ticks >= 340) {
                if (CargoLongValidation.server(player, ship, seat, ticks)) { PlayerTethers.detach(player); passed = true; }
                return;
            }
            // Free throw starts at 345; later calls pass a step count that is 1 on the first tick
            // after the start.
            if (Boolean.getBoolean("stellarascent.hugeClientFreeThrow") && ticks > 340) {
                if (ticks == 345) MovingDropValidation.freeStart(player, ship, seat);
                if (ticks > 345 && MovingDropValidation.freeServer(player, ship, ticks - 345)) {
                    PlayerTethers.detach(player); passed = true;
                }
                return;
            }
            // Other moving-light ticks fall through to the common dismount and cabin checks below.
            MovingDropValidation.server(player, ship, ticks);
            if (ticks == 70) {
                BlockPos anchor = seat.offset(2, 2, 2);
                if (Boolean.getBoolean("stellarascent.hugeClientHarnessWinch")) {
                    HarnessWinchValidation.attach(player, ship, anchor);
                } else {
                    level.setBlock(anchor, AllBlocks.ROPE_PULLEY.getDefaultState(), 3);
                    PlayerTethers.attach(player, anchor);
                }
                // This check covers both attach paths.
                if (!PlayerTethers.attached(player)) throw new IllegalStateException("moving rope harness did not attach");
            }
            if (Boolean.getBoolean("stellarascent.hugeClientHarnessWinch") && ticks >= 70)
                HarnessWinchValidation.tick(player, ship, seat, ticks);
            if (ticks == 310) {
                player.setItemSlot(EquipmentSlot.OFFHAND, ItemStack.EMPTY);
                player.inventoryMenu.broadcastChanges();
            }
            // Free throw keeps linear velocity and only stops the spin; otherwise the moving-light
            // run ends passed here.
            if (ticks == 340) {
                MovingLightValidation.finish();
                if (Boolean.getBoolean("stellarascent.hugeClientFreeThrow")) {
                    body.addLinearAndAngularVelocity(new Vector3d(), body.getAngularVelocity(new Vector3d()).negate());
                    return;
                }
                PlayerTethers.detach(player);
                passed = true; return;
            }
        }
        if (ticks == 30) {
            // Dismount must happen where the cabin is pressurized, so a near-zero pressure means
            // the fixture is wrong.
            if (HugeShipPhysics.pressure(level, player.position()) < 1.0e-5)
                throw new IllegalStateException("Fixture missed atmospheric dismount");
            // Dismount inside the pressurized cabin; the enclosure must still be recognized.
            player.setGameMode(GameType.SURVIVAL);
            player.stopRiding();
            health = player.getHealth();
            if (!HugeSpacewalk.cabin(player))
                throw new IllegalStateException("Sealed cabin not recognized on dismount");
            StellarAscent.LOGGER.info("CABIN FIXTURE: atmospheric dismount retained enclosure at pressure {}",
                    HugeShipPhysics.pressure(level, player.position()));
        }
        // The cabin phase runs on ticks 31 to 599.
        if (ticks > 30 && ticks < 600) {
            // Stage 8 set by the client becomes 5 once the server also sees the player riding; the
            // block below then checks the ship and unseats the player, reaching stage 6.
            if (interactionStage == 8 && player.isPassenger()) interactionStage = 5;
            if (interactionStage == 5) {
                if (!player.isPassenger() || HugeShipPhysics.ridden(player) != ship)
                    throw new IllegalStateException("Re-seating did not reach the same moving ship");
                player.stopRiding();
                interactionStage = 6;
            }
            // The unseated passenger must stay in the cabin, unharmed, with the ship force-loaded.
            if (!HugeSpacewalk.cabin(player) || ship.isRemoved() || UniverseTravel.transit(player))
                throw new IllegalStateException("Cabin/ship lost at tick " + ticks);
            if (player.getHealth() < health)
                throw new IllegalStateException("Enclosed passenger took unexpected damage at tick " + ticks + ": " + player.getHealth());
            if (!SubLevelContainer.getContainer(level).collectForceLoadedSubLevels().contains(ship))
                throw new IllegalStateException("Unseated cabin lost loading lease");
            // The first tick only records the id; every later change counts as one rebase.
            var id = HugeWorldRuntime.frameId(player);
            if (frame != null && !frame.equals(id)) rebases++;
            frame = id;
            // Target speed is 300 before tick 80, 200,000 before 150, then 1,000,000. Adding
            // target minus current sets the velocity exactly, e.g. tick 100 gives (20,000,
            // 200,000, 6,000). Spin (0.12, 0.15, 0.05) starts after tick 180.
            double speed = ticks < 80 ? 300.0 : (ticks < 150 ? 200_000.0 : 1_000_000.0);
            if (ticks < 340) body.addLinearAndAngularVelocity(
                    new Vector3d(speed * 0.1, speed, speed * 0.03).sub(body.getLinearVelocity(new Vector3d())),
                    (ticks > 180 ? new Vector3d(0.12, 0.15, 0.05) : new Vector3d())
                            .sub(body.getAngularVelocity(new Vector3d())));
            // Stops the spin at 340 but keeps the linear velocity, since the added linear vector
            // is zero.
            if (ticks == 340) body.addLinearAndAngularVelocity(new Vector3d(), body.getAngularVelocity(new Vector3d()).negate());
            if (ticks % 40 == 0)
                StellarAscent.LOGGER.info("CABIN FIXTURE: tick={} clientTicks={} speed={} frames={} relativeTravel={}", ticks, clientTicks, speed, rebases, travel);
            if (ticks == 340) {
                var entity = level.getBlockEntity(sensor);
                // At full speed, the sensor must read at least 10,000 in magnitude.
                if (!(entity instanceof VelocityReadout readout) || Math.abs(readout.stellarAscent$velocity()) < 10_000.0)
                    throw new IllegalStateException("Warp velocity sensor failed: " + entity);
                StellarAscent.LOGGER.info("CABIN SENSOR: physical axis speed {}", ((VelocityReadout) entity).stellarAscent$velocity());
            }
            // The target is the block nearest to the point one block above the feet, chosen from
            // the 3×3 column around the seat at row floor(feet y + 1), e.g. feet y 0.2 gives row
            // 1. Blocks overlapping the occupant box grown by 0.5 are skipped.
            if (ticks == 380) {
                var local = HugeSpacewalk.cabinFeet(player);
                var occupant = CabinCollision.box(new Vec3(local.x, local.y, local.z), player.getBbWidth(), player.getBbHeight()).inflate(0.5);
                interactionTarget = null;
                double best = Double.POSITIVE_INFINITY;
                for (int x = -1; x <= 1; x++) for (int z = -1; z <= 1; z++) {
                    var candidate = new BlockPos(seat.getX() + x, (int) Math.floor(local.y + 1.0), seat.getZ() + z);
                    double distance = candidate.distToCenterSqr(local.x, local.y + 1.0, local.z);
                    if (!new AABB(candidate).intersects(occupant) && distance < best) {
                        best = distance;
                        interactionTarget = candidate;
                    }
                }
                if (interactionTarget == null) throw new IllegalStateException("No clear cabin interaction target");
                level.setBlock(interactionTarget, Blocks.SLIME_BLOCK.defaultBlockState(), 2, 0);
                // The selected hotbar slot gets 16 slime blocks, which the client places at stage
                // 3.
                player.getInventory().setItem(player.getInventory().selected, new ItemStack(Items.SLIME_BLOCK, 16));
                player.containerMenu.broadcastChanges();
                // The client mines this block first, then places a slime block back in its spot.
                interactionStage = 1;
            }
            // Once the client's mining has cleared the target, stone is put beneath it as a
            // support for the placement.
            if (interactionStage == 2 && level.getBlockState(interactionTarget).isAir()) {
                level.setBlock(interactionTarget.below(), Blocks.STONE.defaultBlockState(), 2, 0);
                interactionStage = 3;
            }
            // Once the placed slime block reaches the server, it is swapped for a seat.
            if (interactionStage == 4 && level.getBlockState(interactionTarget).is(Blocks.SLIME_BLOCK)) {
                var seatBlock = BuiltInRegistries.BLOCK.get(ResourceLocation.parse("create:red_seat"));
                level.setBlock(interactionTarget, seatBlock.defaultBlockState(), 2, 0);
                // Swap in a seat for the client to sit on.
                interactionStage = 7;
            }
            if (interactionStage == 4 && ticks % 40 == 0)
                StellarAscent.LOGGER.info("CABIN PLACE WAIT: target={} state={} hand={} feet={} reach={}",
                        interactionTarget, level.getBlockState(interactionTarget), player.getMainHandItem(), HugeSpacewalk.cabinFeet(player), player.canInteractWithBlock(interactionTarget, 0.0));
        }
        // At tick 590 a fake player is tethered to a rope pulley on the moving ship. It is then
        // moved 40 blocks away, and one tether tick must not move it (force only). Finally it must
        // detach.
        if (ticks == 590) {
            // Check a tether anchored on the moving ship with a fake player.
            var anchor = seat.offset(2, 3, 1);
            // Maps the anchor's ship-local center to world coordinates, so the tester starts 2
            // blocks from it.
            var world = ship.logicalPose().transformPosition(Vec3.atCenterOf(anchor));
            var tester = FakePlayerFactory.get(level, new GameProfile(UUID.fromString("92d1b6c0-4356-4ed3-91f7-91b5f2b8e060"), "[Tether Test]"));
            level.setBlock(anchor, AllBlocks.ROPE_PULLEY.getDefaultState(), 3);
            tester.setPos(world.add(2, 0, 0));
            PlayerTethers.attach(tester, anchor);
            if (!PlayerTethers.attached(tester)) throw new IllegalStateException("Tether anchor did not retain moving ship identity");
            tester.setPos(world.add(40, 0, 0));
            var before = tester.position();
            PlayerTethers.tick(new PlayerTickEvent.Post(tester));
            if (!tester.position().equals(before)) throw new IllegalStateException("Tether teleported its living endpoint");
            PlayerTethers.detach(tester);
            if (PlayerTethers.attached(tester)) throw new IllegalStateException("Tether failed to detach");
            StellarAscent.LOGGER.info("TETHER VALIDATION PASSED: moving native spacecraft anchor, force-only endpoint, detach");
        }
        // Braking mode ends the run here, after the tether check.
        if (ticks == 590 && Boolean.getBoolean("stellarascent.hugeClientAssistBraking")) {
            AssistBrakingValidation.run(ship, seat);
            passed = true;
            return;
        }
        if (ticks == 600) {
            // Fails unless the client moved, counted enough ticks, saw two frame changes and
            // finished the interaction.
            if (clientTicks < 250 || travel < 1.0 || rebases < 2)
                throw new IllegalStateException("Insufficient cabin movement/rebase coverage: " + clientTicks + "/" + travel + "/" + rebases);
            if (interactionStage != 6)
                throw new IllegalStateException("Cabin interaction did not complete: stage=" + interactionStage);
            // Removes a 3-wide, 4-high opening (12 blocks) in the +x wall of the shell.
            for (int y = 0; y < 4; y++) for (int z = -1; z <= 1; z++) level.setBlock(seat.offset(3, y, z), Blocks.AIR.defaultBlockState(), 2, 0);
        }
        if (ticks == 625) {
            // Opening the hull must not have ejected the occupant; then the hull is closed again.
            if (!HugeSpacewalk.cabin(player)) throw new IllegalStateException("Opening the hull ejected its occupant");
            for (int y = 0; y < 4; y++) for (int z = -1; z <= 1; z++) level.setBlock(seat.offset(3, y, z), Blocks.GLASS.defaultBlockState(), 2, 0);
            // Reseat the player for the stability phase.
            SeatBlock.sitDown(level, seat, player);
            body.addLinearAndAngularVelocity(new Vector3d(), body.getAngularVelocity(new Vector3d()).negate());
        }
        if (ticks >= 625) {
            // Step 0 is tick 625; `passed` follows the stability check's result each tick.
            passed = HugeCabinStabilityValidation.tick(player, ship, physics, seat, ticks - 625);
            if (passed) StellarAscent.LOGGER.info("CABIN FIXTURE PASSED: atmospheric dismount, rotating million-block/s cabin, {} rebases, mining/placing/reseating, coast stability, local controller, hatch opening and inertial exit", rebases);
        }
        } catch (Throwable e) {
            // Records the error for the harness and still rethrows it.
            failure = e;
            throw e;
        }
    }

    /**
     * Runs once per client tick and acts from the server's shared `ticks` value, so it lags or
     * leads the server by whatever the two threads do.
     */
    public static void client(Minecraft mc) {
        // Harness client logic runs on every call, before any phase check.
        if (Boolean.getBoolean("stellarascent.hugeClientHarnessWinch")) HarnessWinchValidation.client(mc);
        if (Boolean.getBoolean("stellarascent.hugeClientCargoLong") && ticks >= 345) {
            CargoLongValidation.client(mc);
            return;
        }
        // From tick 625 the stability check owns client input.
        if (ticks >= 625) { HugeCabinStabilityValidation.client(mc, ticks - 625); return; }
        // Releases held keys from tick 600 so nothing stays pressed after the cabin phase.
        if (ticks >= 600) {
            mc.options.keyUp.setDown(false);
            mc.options.keyJump.setDown(false);
            mc.options.keyShift.setDown(false);
        }
        // The client drives input only during the cabin phase, after the server dismount at tick 30.
        if (ticks < 31 || ticks >= 600) return;
        // Acts only on ticks 31 to 599 while the client still sees the player in a cabin.
        var player = mc.player;
        if (player == null || !ClientSpacewalk.cabin(player)) return;
        var local = ClientSpacewalk.cabinFeet();
        // Runs on every cabin tick, whether or not the moving-light property is set.
        MovingLightValidation.client(mc, ticks);
        if (Boolean.getBoolean("stellarascent.hugeClientMovingLight"))
            MovingDropValidation.client(mc, ticks);
        // The moving-light run presses forward only on ticks 100 to 119 and returns before the
        // escape, attitude and interaction checks.
        if (Boolean.getBoolean("stellarascent.hugeClientMovingLight")) {
            if (ticks > 345 && Boolean.getBoolean("stellarascent.hugeClientCargoLong")) {
                CargoLongValidation.client(mc);
                return;
            }
            if (ticks > 340 && Boolean.getBoolean("stellarascent.hugeClientFreeThrow")) {
                MovingDropValidation.freeClient(mc, ticks - 345);
                return;
            }
            clientTicks++;
            mc.options.keyUp.setDown(ticks >= 100 && ticks < 120);
            mc.options.keyJump.setDown(false);
            mc.options.keyShift.setDown(false);
            FreeFlightCamera.ROLL_LEFT.setDown(false);
            return;
        }
        // The client must still see the ship and the player's feet inside its cabin.
        var ship = ClientSpacewalk.ship();
        if (ship == null || ship.isRemoved())
            throw new IllegalStateException("Client cabin disappeared");
        // Looks up the cabin that holds the feet at standing height; no cabin means the player got
        // out of the sealed shell.
        var occupied = ShipCabin.find(ship, local, player.getDimensions(Pose.STANDING)
                .height());
        if (occupied.isEmpty())
            throw new IllegalStateException("Client escaped sealed cabin at " + local);
        clientTicks++;
        // The first in-cabin position is the reference for `travel`.
        if (first == null) first = local;
        travel = Math.max(travel, local.distanceTo(first));
        // Uses a 120-tick cycle up to tick 360: forward on steps 0 to 69, jump on 0 to 34, sneak
        // on 80 to 119. Yaw flips every 120 ticks, e.g. tick 200 is step 80, so sneak is on and
        // yaw is 270.
        mc.options.keyUp.setDown(ticks < 360 && ticks % 120 < 70);
        mc.options.keyJump.setDown(ticks < 360 && ticks % 120 < 35);
        mc.options.keyShift.setDown(ticks < 360 && ticks % 120 >= 80);
        if (ticks < 360) player.setYRot(ticks % 240 < 120 ? 90f : 270f);
        boolean free = FreeFlightCamera.active(player);
        // Rolls left on ticks 195 to 234 to tilt the free camera.
        FreeFlightCamera.ROLL_LEFT.setDown(ticks >= 195 && ticks < 235);
        // At the first tick from 240, free flight must be active. The world-frame look is the
        // camera rotation with cosmic-to-scene undone, applied to forward (-Z).
        if (ticks >= 240 && inertialLook == null) {
            if (!free) throw new IllegalStateException("Vacuum cabin attitude still locked upright");
            var relative = FreeFlightCamera.rotation(1f);
            var cosmic = ClientUniverse.cosmicToScene(1f).conjugate().mul(relative);
            inertialLook = cosmic.transform(new Vector3d(0, 0, -1));
            // Also record the attitude relative to the carrier.
            carrierRelative = new Quaterniond(ship.logicalPose().orientation()).conjugate().mul(relative);
        }
        // At tick 280, the look must stay within 0.005 of the recorded direction despite the spin.
        // The ship-relative rotation must also have changed: |dot| above 0.999 means nearly the
        // same rotation, since q and -q are equal.
        if (ticks >= 280 && !attitudeVerified) {
            var cosmicRotation = FreeFlightCamera.rotation(1f);
            var cosmic = ClientUniverse.cosmicToScene(1f).conjugate().mul(cosmicRotation);
            var currentLook = cosmic.transform(new Vector3d(0, 0, -1));
            if (currentLook.distance(inertialLook) > 5.0e-3)
                throw new IllegalStateException("Carrier spin rotated floating player's inertial look");
            var currentLocal = new Quaterniond(ship.logicalPose().orientation()).conjugate().mul(cosmicRotation);
            if (Math.abs(currentLocal.dot(carrierRelative)) > 0.999)
                throw new IllegalStateException("Player remained rigidly upright to spacecraft");
            StellarAscent.LOGGER.info("ZERO GRAVITY CABIN ATTITUDE PASSED: Z roll, retained momentum and inertial view independent of rotating/rebasing carrier");
            attitudeVerified = true;
        }
        // Aims at the target during every active stage except the finished stage 6.
        if (interactionTarget != null && interactionStage > 0 && interactionStage != 6) {
            var eye = local.add(0, player.getEyeHeight(), 0);
            // Aim the view at the target block in ship-local space.
            var aim = Vec3.atCenterOf(interactionTarget).subtract(eye);
            // In free flight the camera is not at the local eye, so the aim uses the target's
            // world position.
            if (free) {
                // In free flight, aim from the camera eye at the target's transformed position.
                eye = ClientSpacewalk.cabinEye(1f, player.getEyeHeight());
                aim = ship.logicalPose().transformPosition(Vec3.atCenterOf(interactionTarget))
                        .subtract(eye);
            }
            // Yaw follows atan2(-x, z) and pitch is negated elevation, e.g. aim (0, 1, 1) gives
            // yaw 0 and pitch -45, looking up.
            player.setYRot((float) Math.toDegrees(Math.atan2(-aim.x, aim.z)));
            player.setXRot((float) -Math.toDegrees(Math.atan2(aim.y, Math.hypot(aim.x, aim.z))));
            if (free) FreeFlightCamera.aim(player.getYRot(), player.getXRot());
            // Let the camera settle for a few ticks before acting.
            if (++interactionWait < 12) return;
            interactionWait = 0;
            if (interactionStage == 1) {
                // Refreshes the hit result so it reflects the yaw and pitch just set.
                mc.gameRenderer.pick(1f);
                if (!(mc.hitResult instanceof net.minecraft.world.phys.BlockHitResult hit) || !hit.getBlockPos().equals(interactionTarget)) throw new IllegalStateException("Cabin camera ray hit " + mc.hitResult + " rather than " + interactionTarget + " feet=" + local);
                if (!player.canInteractWithBlock(interactionTarget, 0))
                    throw new IllegalStateException("Client local reach rejected cabin target");
                mc.gameMode.startDestroyBlock(interactionTarget, hit.getDirection());
                interactionStage = 2;
            } else if (interactionStage == 3) {
                // Place only once the client sees the stone support, the cleared target and the held slime block.
                var support = interactionTarget.below();
                // Returns without changing stage, so the placement is tried again after another 12
                // ticks.
                if (!mc.level.getBlockState(support).is(Blocks.STONE)
                        || !mc.level.getBlockState(interactionTarget).isAir()
                        || !player.getMainHandItem().is(Items.SLIME_BLOCK))
                    return;
                // Clicks the top face of the stone support at the target's bottom center, which
                // places the slime block into the target.
                var result = mc.gameMode.useItemOn(player, net.minecraft.world.InteractionHand.MAIN_HAND,
                        new net.minecraft.world.phys.BlockHitResult(
                                Vec3.atBottomCenterOf(interactionTarget),
                                Direction.UP,
                                support,
                                false));
                StellarAscent.LOGGER.info("CABIN PLACE CLIENT: result={} hand={} support={} target={} feet={}", result, player.getMainHandItem(), mc.level.getBlockState(support), mc.level.getBlockState(interactionTarget), local);
                // Advances whatever the result; the server confirms the block before moving to
                // stage 7.
                interactionStage = 4;
            } else if (interactionStage == 7) {
                // Use the seat at its center to sit down.
                mc.gameMode.useItemOn(player, net.minecraft.world.InteractionHand.MAIN_HAND,
                        new net.minecraft.world.phys.BlockHitResult(
                                Vec3.atCenterOf(interactionTarget),
                                Direction.UP,
                                interactionTarget,
                                false));
                interactionStage = 8;
            } else if (interactionStage == 8 && player.isPassenger()) {
                interactionStage = 5;
            }
        }
    }

    /**
     * Static-only holder; no instances.
     */
    private HugeCabinValidation() {
    }
}
