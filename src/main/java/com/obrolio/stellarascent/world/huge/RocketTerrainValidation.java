/*
 * Runs a tick-by-tick physics check of ship contact against streamed native terrain. On its first
 * call it builds a still terrain sub-level holding one page with a stone floor under water, plus a
 * one-block ship sub-level above it. Later calls drive that ship through fixed phases: diving
 * through water, landing, a mined floor, departure thrust, a long launch, wood and iron buoyancy,
 * a tilted landing and a spinning high-speed crash. A phase that measures a height or velocity
 * outside its bounds throws IllegalStateException, and a phase that passes logs a line. All state
 * sits in static fields shared across calls, so tick must be called once per server tick on the
 * same level; place resets the ship between phases, and validateMissingPlayerChunk checks player
 * sweeps during the landing phase.
 */
package com.obrolio.stellarascent.world.huge;

import com.obrolio.stellarascent.StellarAscent;
import com.obrolio.stellarascent.physics.PlanetBodyFrame;
import com.mojang.authlib.GameProfile;

import dev.propulsionteam.propulsionsimulated.content.thruster.SimulatedThrustAdapter;
import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.ticket.SubLevelLoadingTicketType;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.storage.SubLevelRemovalReason;
import dev.ryanhcode.sable.sublevel.system.SubLevelPhysicsSystem;

import java.io.IOException;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Unit;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.util.FakePlayer;

import org.joml.Quaterniond;
import org.joml.Vector3d;

final class RocketTerrainValidation {
    /**
     * Scene wrapping the ground sub-level; assigned on the first call and read by every later
     * phase, including the player sweep check.
     */
    private static NativePatchScene terrain;
    private static ServerSubLevel ship;
    /**
     * Position of the ship's iron block in the ship plot's own coordinates; place and the setup
     * code move the ship so that this block's centre lands on a chosen world point.
     */
    private static BlockPos block;
    /**
     * Counts calls; it is incremented once per call at the setup check, so the phase blocks below
     * see the already incremented value.
     */
    private static int tick;
    /**
     * Lowest hull bottom seen after tick 380; starting at positive infinity lets the first
     * measurement replace it, and it is only reported at tick 420.
     */
    private static double crashMinimum = Double.POSITIVE_INFINITY;
    /**
     * Random per class load; it tags the ground as this session's patch and the ship as this
     * window's ship, and it is the key of the scene map passed to publish.
     */
    private static final UUID WINDOW = UUID.randomUUID();
    /**
     * World position of the ground sub-level; every height checked below is measured from
     * ORIGIN.y.
     */
    private static final Vector3d ORIGIN = new Vector3d(16_384.0, 512.0, 16_384.0);
    /**
     * Key of the stone and water page installed at setup and removed during cleanup at tick 420.
     */
    private static final PageKey PAGE = new PageKey(
            0L, CubeSurface.Face.TOP, 0L, 0L, 0L);

    /**
     * Returns true once the sequence has finished, and false while phases remain; once tick
     * reaches 420 every later call returns true at once, because the static counter is never
     * reset.
     */
    static boolean tick(ServerLevel level) throws IOException {
        if (tick >= 420) return true;
        var container = SubLevelContainer.getContainer(level);
        // Post-increment compares the old value, so setup runs only on the very first call, while
        // every call still advances the counter.
        if (tick++ == 0) {
            var ground = (ServerSubLevel) container.allocateNewSubLevel(new Pose3d(new Vector3d(ORIGIN), new Quaterniond(), new Vector3d(), new Vector3d(1)));
            ground.setName("Huge-world native validation only");
            var data = new CompoundTag();
            // These tags mark the sub-level as a surface patch of this session, and the patch mass
            // is taken from HugePlanetDynamics.inertia for index 0.
            data.putBoolean("StellarHugeSurfacePatch", true);
            data.putUUID("HugeSession", WINDOW);
            HugePatchMass.write(data, HugePlanetDynamics.inertia(level, 0));
            ground.setUserDataTag(data);
            // A forced ticket keeps the ground loaded for the whole run; the ship gets the same
            // ticket below.
            container.addForceLoadTicket(ground, SubLevelLoadingTicketType.COMMAND_FORCED, Unit.INSTANCE);
            terrain = new NativePatchScene(ground, new CubeSurface.Patch(new CubeSurface(0L, 88_487L), CubeSurface.Face.TOP, 0L, 0L, 0L));
            var palettes = new NativePagePalettes(level.registryAccess());
            // Starts from an all-air page and fills each of the 16 by 16 columns with stone at y 0
            // and water from y 1 to y 8, so water tops out at y 9 and the floor surface is y 1.
            var page = palettes.decode(palettes.empty(Blocks.AIR.defaultBlockState()));
            for (int x = 0; x < 16; x++) for (int z = 0; z < 16; z++) {
                page.setBlockState(x, 0, z, Blocks.STONE.defaultBlockState());
                for (int y = 1; y < 9; y++) page.setBlockState(x, y, z, Blocks.WATER.defaultBlockState());
            }
            terrain.install(PAGE, NativeTerrainPage.encode(palettes.encode(page, new CompoundTag())));

            // The ship starts 5 blocks along x and z and 11 blocks up from ORIGIN, above the
            // water.
            ship = (ServerSubLevel) container.allocateNewSubLevel(new Pose3d(new Vector3d(ORIGIN).add(5, 11, 5), new Quaterniond(), new Vector3d(), new Vector3d(1)));
            ship.setName("Huge-world native validation only");
            var shipData = new CompoundTag();
            shipData.putUUID("StellarHugeShipWindow", WINDOW);
            shipData.putInt("StellarAscentGravityOwner", 0);
            ship.setUserDataTag(shipData);
            container.addForceLoadTicket(ship, SubLevelLoadingTicketType.COMMAND_FORCED, Unit.INSTANCE);
            var plot = ship.getPlot().getCenterChunk();
            // The plot's centre chunk is created empty before the single iron block is placed at
            // its middle, at local height 8.
            ship.getPlot().newEmptyChunk(plot);
            block = new BlockPos(plot.getMinBlockX() + 8, 8, plot.getMinBlockZ() + 8);
            level.setBlock(block, Blocks.IRON_BLOCK.defaultBlockState(), Block.UPDATE_ALL, 0);
            // Bounds and mass data are rebuilt after the block is placed, so the centre of mass
            // used in later checks comes from the iron block.
            ship.getPlot().updateBoundingBox();
            ship.buildMassTracker();
            ship.updateMergedMassData(1);
            var start = new Vector3d(ORIGIN).add(5, 11, 5);
            // Shifts the position by the gap between the target and the block centre's current
            // world point; if the block centre maps to ORIGIN plus (5, 12, 5), the ship moves by
            // (0, -1, 0).
            ship.logicalPose().position().add(start.sub(ship.logicalPose().transformPosition(new Vector3d(block.getX() + 0.5, block.getY() + 0.5, block.getZ() + 0.5))));
            // The teleport pushes the edited logical pose into the physics pipeline, so the
            // simulation starts from it.
            SubLevelPhysicsSystem.require(level).getPipeline().teleport(ship, ship.logicalPose().position(), ship.logicalPose().orientation());
            return false;
        }
        var rigid = RigidBodyHandle.of(ship);
        // From tick 20 to 89 the velocity is forced to exactly 8 blocks/s downward and any spin is
        // cancelled; with a current y velocity of -3, the added change is -5.
        if ((tick >= 20) && (tick < 90)) {
            rigid.addLinearAndAngularVelocity(new Vector3d(0, -8, 0).sub(rigid.getLinearVelocity(new Vector3d())), rigid.getAngularVelocity(new Vector3d()).negate());
        }
        // Publishes the terrain snapshot on every call, so contact always sees the current page
        // state.
        ShipTerrainContact.publish(Map.of(WINDOW, terrain), level);
        // After tick 380 the hull bottom is tracked each tick, and anything under 0.5 counts as
        // having passed into the stone layer.
        if (tick > 380) {
            var hull = ShipTerrainContact.box(ship, terrain.body().logicalPose(), ship.logicalPose());
            crashMinimum = Math.min(crashMinimum, hull.minY);
            if (hull.minY < 0.5) {
                throw new IllegalStateException("Spinning crash tunnelled below stone: hull=" + hull);
            }
        }
        // By tick 55 the dive must have carried the centre of mass below ORIGIN.y + 7, into the
        // water layer, so water must not have held the ship up.
        if (tick == 55) {
            var center = ship.logicalPose().transformPosition(new Vector3d(ship.getMassTracker().getCenterOfMass()));
            if (center.y > ORIGIN.y + 7) {
                throw new IllegalStateException("Native water blocked spacecraft: center=" + center + " velocity=" + rigid.getLinearVelocity(new Vector3d()));
            }
            // The terrain origin must stay within 0.1 blocks of ORIGIN (squared distance 0.01),
            // which shows the ship pushing on it did not move it.
            if (PlanetBodyFrame.origin(terrain.body()).distanceToSqr(ORIGIN.x, ORIGIN.y, ORIGIN.z) > 0.01) {
                throw new IllegalStateException("Terrain rose towards ship: " + PlanetBodyFrame.origin(terrain.body()));
            }
            StellarAscent.LOGGER.info("ROCKET LIQUID CONTACT PASSED: spacecraft crossed streamed water surface; patch remained stationary; center={}", center);
        }
        if (tick == 90) {
            var center = ship.logicalPose().transformPosition(new Vector3d(ship.getMassTracker().getCenterOfMass()));
            // A one-block hull resting on the floor surface at y 1 has its centre near 1.5 above
            // ORIGIN.y, so the 1.4 to 1.8 band accepts only a landing on stone.
            if ((center.y < ORIGIN.y + 1.4) || (center.y > ORIGIN.y + 1.8)) {
                throw new IllegalStateException("Landing did not reach the actual stone floor: " + center);
            }
            StellarAscent.LOGGER.info("ROCKET LANDING PASSED: streamed solid floor stopped spacecraft; center={}", center);

            // The ship is stopped and a snapshot is published before mining, so the stone stands
            // in the cached snapshot that the edit must then replace.
            rigid.addLinearAndAngularVelocity(rigid.getLinearVelocity(new Vector3d()).negate(), new Vector3d());
            ShipTerrainContact.publish(Map.of(WINDOW, terrain), level);
            var floor = terrain.body().getPlot().getCenterChunk();
            // Mines the 3 by 3 stone patch under columns 4 to 6, which lies beneath the ship's
            // block placed 5 blocks in along x and z, then publishes again.
            for (int x = 4; x <= 6; x++) for (int z = 4; z <= 6; z++) {
                level.setBlock(new BlockPos(floor.getMinBlockX() + x, 0, floor.getMinBlockZ() + z), Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL, 0);
            }
            ShipTerrainContact.publish(Map.of(WINDOW, terrain), level);
            rigid.addLinearAndAngularVelocity(new Vector3d(0, -8, 0), new Vector3d());
            ShipTerrainContact.step(ship, rigid, 0.05);
            // After one 0.05 s step the downward 8 blocks/s must survive nearly unchanged; a y
            // velocity above -7.9 would mean the removed stone still collided.
            if (rigid.getLinearVelocity(new Vector3d()).y > -7.9) {
                throw new IllegalStateException("Mined floor retained an invisible cached collider");
            }
            rigid.addLinearAndAngularVelocity(rigid.getLinearVelocity(new Vector3d()).negate(), new Vector3d());
            // The mined stone is put back so the later phases land on an intact floor.
            for (int x = 4; x <= 6; x++) for (int z = 4; z <= 6; z++) {
                level.setBlock(new BlockPos(floor.getMinBlockX() + x, 0, floor.getMinBlockZ() + z), Blocks.STONE.defaultBlockState(), Block.UPDATE_ALL, 0);
            }
            StellarAscent.LOGGER.info("ROCKET TERRAIN EDIT PASSED: mining invalidated parked collision snapshot");
            validateMissingPlayerChunk(level);
        }
        if (tick == 95) {
            rigid.addLinearAndAngularVelocity(rigid.getLinearVelocity(new Vector3d()).negate(), new Vector3d());
            ShipTerrainContact.publish(Map.of(WINDOW, terrain), level);
            // The impulse of mass × 12 is turned into the body frame before it is applied, so
            // after one queued step the velocity rises by 12 blocks/s; the check allows 11.9.
            SimulatedThrustAdapter.applyImpulseAtPoint(ship, new Vector3d(ship.getMassTracker().getCenterOfMass()), ship.logicalPose().orientation().transformInverse(new Vector3d(0, ship.getMassTracker().getMass() * 12, 0)));
            ship.applyQueuedForces(SubLevelPhysicsSystem.require(level), rigid, 0.05);
            if (rigid.getLinearVelocity(new Vector3d()).y < 11.9) {
                throw new IllegalStateException("Ground/water guard consumed departure thrust: " + rigid.getLinearVelocity(new Vector3d()));
            }
        }
        if (tick == 105) {
            var center = ship.logicalPose().transformPosition(new Vector3d(ship.getMassTracker().getCenterOfMass()));
            // Ten ticks after the thrust, the centre must be at least 5 blocks above ORIGIN.y.
            if (center.y < ORIGIN.y + 5) {
                throw new IllegalStateException("Spacecraft failed to lift away from surface: " + center);
            }
            StellarAscent.LOGGER.info("ROCKET DEPARTURE PASSED: upward propulsion survives terrain/water guard; center={}", center);
        }
        if (tick == 110) {
            // The ship is placed 10 blocks up and given 20 blocks/s downward, then an impulse of
            // mass × 220; since place leaves the orientation at identity, a world-frame impulse
            // works here, and -20 + 220 = 200, checked as at least 199.
            place(level, 10, new Quaterniond());
            rigid.addLinearAndAngularVelocity(new Vector3d(0, -20, 0), new Vector3d());
            ShipTerrainContact.publish(Map.of(WINDOW, terrain), level);
            SimulatedThrustAdapter.applyImpulseAtPoint(ship, new Vector3d(ship.getMassTracker().getCenterOfMass()), new Vector3d(0, ship.getMassTracker().getMass() * 220, 0));
            ship.applyQueuedForces(SubLevelPhysicsSystem.require(level), rigid, 0.05);
            if (rigid.getLinearVelocity(new Vector3d()).y < 199) {
                throw new IllegalStateException("Restarted thrust was erased by a falling snapshot");
            }
        }
        if (tick == 118) {
            var height = ship.logicalPose().transformPosition(new Vector3d(ship.getMassTracker().getCenterOfMass())).y - ORIGIN.y;
            // Eight ticks later the ship must be at least 70 blocks up and still rising at 190
            // blocks/s or more.
            if ((height < 70) || (rigid.getLinearVelocity(new Vector3d()).y < 190)) {
                throw new IllegalStateException("Missing sky section erased launch momentum: " + height);
            }
            // Because place zeroes velocity, the following 200 is the whole new upward speed,
            // starting from 250 blocks up.
            place(level, 250, new Quaterniond());
            rigid.addLinearAndAngularVelocity(new Vector3d(0, 200, 0), new Vector3d());
        }
        if (tick == 130) {
            var height = ship.logicalPose().transformPosition(new Vector3d(ship.getMassTracker().getCenterOfMass())).y - ORIGIN.y;
            // By tick 130 the ship must clear 360 blocks while keeping at least 185 blocks/s.
            if ((height < 360) || (rigid.getLinearVelocity(new Vector3d()).y < 185)) {
                throw new IllegalStateException("Terrain query ceiling erased ascent: " + height);
            }
            StellarAscent.LOGGER.info("ROCKET CONTINUOUS LAUNCH PASSED: reversed falling momentum; crossed unloaded sky and height 256/320 without velocity loss; height={}", height);
            // Swapping the iron for oak planks and rebuilding the mass data gives a light hull for
            // the buoyancy phase, which starts 5 blocks up.
            level.setBlock(block, Blocks.OAK_PLANKS.defaultBlockState(), Block.UPDATE_ALL, 0);
            ship.buildMassTracker();
            ship.updateMergedMassData(1);
            place(level, 5, new Quaterniond());
        }
        if ((tick > 130) && (tick <= 250)) {
            // From tick 131 to 250 each call adds 0.5 blocks/s downward; at 0.05 s per step that
            // is 10 blocks/s², matching the gravity passed to buoyancy.
            rigid.addLinearAndAngularVelocity(new Vector3d(0, -0.5, 0), new Vector3d());
            ShipTerrainContact.publish(Map.of(WINDOW, terrain), level);
            ShipTerrainContact.buoyancy(ship, rigid, 0.05, new Vector3d(0, -10, 0));
        }
        if (tick == 250) {
            var height = ship.logicalPose().transformPosition(new Vector3d(ship.getMassTracker().getCenterOfMass())).y - ORIGIN.y;
            // The wood hull must settle with its centre between 8.5 and 9.5 above ORIGIN.y, near
            // the water surface at y 9, with a vertical speed of at most 1.
            if ((height < 8.5) || (height > 9.5) || (Math.abs(rigid.getLinearVelocity(new Vector3d()).y) > 1)) {
                throw new IllegalStateException("Light hull failed to float: height=" + height + " v=" + rigid.getLinearVelocity(new Vector3d()) + " mass=" + ship.getMassTracker().getMass());
            }
            StellarAscent.LOGGER.info("ROCKET BUOYANCY PASSED: real wood hull rose from depth and floats without a solid-water collider; height={} mass={}", height, ship.getMassTracker().getMass());
            // The iron block is restored and the mass data rebuilt, so the next phase checks that
            // a dense hull sinks.
            level.setBlock(block, Blocks.IRON_BLOCK.defaultBlockState(), Block.UPDATE_ALL, 0);
            ship.buildMassTracker();
            ship.updateMergedMassData(1);
            place(level, 5, new Quaterniond());
        }
        // Ticks 251 to 309 repeat the same gravity and buoyancy loop for the iron hull.
        if ((tick > 250) && (tick < 310)) {
            rigid.addLinearAndAngularVelocity(new Vector3d(0, -0.5, 0), new Vector3d());
            ShipTerrainContact.publish(Map.of(WINDOW, terrain), level);
            ShipTerrainContact.buoyancy(ship, rigid, 0.05, new Vector3d(0, -10, 0));
        }
        if (tick == 310) {
            var height = ship.logicalPose().transformPosition(new Vector3d(ship.getMassTracker().getCenterOfMass())).y - ORIGIN.y;
            // An iron hull must end at most 3 blocks above ORIGIN.y, below the water surface.
            if (height > 3) {
                throw new IllegalStateException("Heavy hull incorrectly floats: " + height);
            }
            StellarAscent.LOGGER.info("ROCKET HEAVY HULL PASSED: dense iron sinks through water onto the real floor; height={}", height);
            // Fills the 3 by 3 ring around the block at the same height to make a wider hull, then
            // rebuilds the bounds and mass before placing it 2 blocks up, tilted 0.3 rad about Z.
            for (int x = -1; x <= 1; x++) for (int z = -1; z <= 1; z++) {
                level.setBlock(block.offset(x, 0, z), Blocks.IRON_BLOCK.defaultBlockState(), Block.UPDATE_ALL, 0);
            }
            ship.getPlot().updateBoundingBox();
            ship.buildMassTracker();
            ship.updateMergedMassData(1);
            place(level, 2, new Quaterniond().rotationZ(0.3));
        }
        // Ticks 311 to 379 run the same loop so that contact torque can level the tilted hull.
        if ((tick > 310) && (tick < 380)) {
            rigid.addLinearAndAngularVelocity(new Vector3d(0, -0.5, 0), new Vector3d());
            ShipTerrainContact.publish(Map.of(WINDOW, terrain), level);
            ShipTerrainContact.buoyancy(ship, rigid, 0.05, new Vector3d(0, -10, 0));
        }
        if (tick == 380) {
            var up = ship.logicalPose().orientation().transform(new Vector3d(0, 1, 0));
            var height = ship.logicalPose().transformPosition(new Vector3d(ship.getMassTracker().getCenterOfMass())).y - ORIGIN.y;
            // An up-vector y component of at least 0.99 means the hull lies within about 8 degrees
            // of level, and its centre must again rest in the 1.4 to 1.8 band.
            if ((Math.abs(up.y) < 0.99) || (height < 1.4) || (height > 1.8)) {
                throw new IllegalStateException("Tilted hull did not settle flat on native floor: up=" + up + " height=" + height);
            }
            StellarAscent.LOGGER.info("ROCKET TILTED LANDING PASSED: native contact torque settles a tilted 3x3 hull flat; up={} height={}", up, height);

            // The first crash is 35 blocks up, tilted on two axes, spinning, and falling at 12000
            // blocks/s, with only the stone and water page installed.
            place(level, 35, new Quaterniond().rotateZ(0.28).rotateX(0.19));
            rigid.addLinearAndAngularVelocity(new Vector3d(0, -12_000, 0), new Vector3d(1, 0, 2));
            ShipTerrainContact.publish(Map.of(WINDOW, terrain), level);
            ShipTerrainContact.step(ship, rigid, 0.05);
            // A single step must cut the fall to slower than 1000 blocks/s downward, or the stone
            // floor let the hull pass through it.
            if (rigid.getLinearVelocity(new Vector3d()).y < -1_000) {
                throw new IllegalStateException("Actual stone floor permitted tunnelling: " + rigid.getLinearVelocity(new Vector3d()));
            }
            // The pose is read back from the pipeline, since the step updated the simulation
            // rather than the logical pose.
            var firstPose = SubLevelPhysicsSystem.require(level).getPipeline().readPose(ship, new Pose3d(ship.logicalPose()));
            var firstBottom = ShipTerrainContact.box(ship, terrain.body().logicalPose(), firstPose).minY;
            // A hull bottom above 5 would mean the hull stopped in the sky rather than on the
            // floor.
            if (firstBottom > 5) {
                throw new IllegalStateException("Unpublished sky acted as a landing floor: " + firstBottom);
            }
            // Sets the y velocity to exactly 200 upward by adding the difference; one step must
            // keep at least 199, so contact only resists motion into the floor.
            rigid.addLinearAndAngularVelocity(new Vector3d(0, 200, 0).sub(rigid.getLinearVelocity(new Vector3d())), new Vector3d());
            ShipTerrainContact.step(ship, rigid, 0.05);
            if (rigid.getLinearVelocity(new Vector3d()).y < 199) {
                throw new IllegalStateException("Inbound frontier erased outbound thrust");
            }
            var palettes = new NativePagePalettes(level.registryAccess());
            // Installs all-air pages at the next two positions of the last key coordinate, then
            // repeats the same crash so its result can be compared against the run without them.
            terrain.install(new PageKey(0L, CubeSurface.Face.TOP, 0L, 0L, 1L), NativeTerrainPage.encode(palettes.empty(Blocks.AIR.defaultBlockState())));
            terrain.install(new PageKey(0L, CubeSurface.Face.TOP, 0L, 0L, 2L), NativeTerrainPage.encode(palettes.empty(Blocks.AIR.defaultBlockState())));
            place(level, 35, new Quaterniond().rotateZ(0.28).rotateX(0.19));
            rigid.addLinearAndAngularVelocity(new Vector3d(0, -12_000, 0), new Vector3d(1, 0, 2));
            ShipTerrainContact.publish(Map.of(WINDOW, terrain), level);
            ShipTerrainContact.step(ship, rigid, 0.05);
            var inbound = rigid.getLinearVelocity(new Vector3d()).y;
            // With the air pages published, the crash must end with a vertical speed of at most 1
            // after one step.
            if (Math.abs(inbound) > 1) {
                throw new IllegalStateException("Actual floor failed to stop the spinning crash: " + inbound);
            }
            var secondPose = SubLevelPhysicsSystem.require(level).getPipeline().readPose(ship, new Pose3d(ship.logicalPose()));
            var secondBottom = ShipTerrainContact.box(ship, terrain.body().logicalPose(), secondPose).minY;
            // Both crash runs must stop with hull bottoms within 0.01 of each other, so published
            // air must not change where the floor collides.
            if (Math.abs(firstBottom - secondBottom) > 0.01) {
                throw new IllegalStateException("Publishing air moved the collision surface: " + firstBottom + " vs " + secondBottom);
            }
            StellarAscent.LOGGER.info("ROCKET UNLOADED AIR PASSED: missing and published sky give identical actual-floor contact for a 12000 blocks/s spinning crash; bottom={}", secondBottom);
        }
        if (tick == 420) {
            var height = ship.logicalPose().transformPosition(new Vector3d(ship.getMassTracker().getCenterOfMass())).y - ORIGIN.y;
            // After the crash settles, the centre must still be at least 1.3 above ORIGIN.y, which
            // means it is not below the floor.
            if (height < 1.3) {
                throw new IllegalStateException("Spinning high-speed impact crossed native stone floor: height=" + height);
            }
            StellarAscent.LOGGER.info("ROCKET SPINNING CRASH PASSED: high-speed rotating hull never crosses actual floor; minimumHull={} postImpactHeight={}", crashMinimum, height);

            // Placed 1.5 blocks up, where the block rests on the floor, a spinning launch at 200
            // blocks/s must keep at least 199 after one step.
            place(level, 1.5, new Quaterniond());
            rigid.addLinearAndAngularVelocity(new Vector3d(0, 200, 0), new Vector3d(1, 0, 2));
            ShipTerrainContact.publish(Map.of(WINDOW, terrain), level);
            ShipTerrainContact.step(ship, rigid, 0.05);
            if (rigid.getLinearVelocity(new Vector3d()).y < 199) {
                throw new IllegalStateException("Rotation clearance erased departure thrust from the floor");
            }
            StellarAscent.LOGGER.info("ROCKET SPINNING DEPARTURE PASSED: rotation clearance is inbound only; upward launch at floor preserves 200 blocks/s");

            // Cleanup removes the ship, all three pages installed on the ground scene, the scene
            // itself and the published contact data before the final true.
            container.removeSubLevel(ship, SubLevelRemovalReason.REMOVED);
            terrain.remove(PAGE);
            terrain.remove(new PageKey(0L, CubeSurface.Face.TOP, 0L, 0L, 1L));
            terrain.remove(new PageKey(0L, CubeSurface.Face.TOP, 0L, 0L, 2L));
            terrain.close();
            ShipTerrainContact.clear();
            return true;
        }
        return false;
    }

    /**
     * Moves the ship so its block centre sits at ORIGIN plus (5, height, 5) with the given
     * orientation, and clears all velocity; for height 10 the target is (16389, 522, 16389).
     */
    private static void place(ServerLevel level, double height, Quaterniond orientation) {
        var target = new Vector3d(ORIGIN).add(5, height, 5);
        // The orientation is set before the translation is computed, because transformPosition
        // must use the new rotation to find where the block centre lands.
        ship.logicalPose().orientation().set(orientation);
        ship.logicalPose().position().add(target.sub(ship.logicalPose().transformPosition(new Vector3d(block.getX() + 0.5, block.getY() + 0.5, block.getZ() + 0.5))));
        SubLevelPhysicsSystem.require(level).getPipeline().teleport(ship, ship.logicalPose().position(), ship.logicalPose().orientation());
        var rigid = RigidBodyHandle.of(ship);
        // Adding the negated linear and angular velocities brings both to zero, so each phase
        // starts from rest.
        rigid.addLinearAndAngularVelocity(rigid.getLinearVelocity(new Vector3d()).negate(), rigid.getAngularVelocity(new Vector3d()).negate());
        // The pose, bounds and global bounds are refreshed after the teleport, so later contact
        // queries see the new placement.
        ship.updateLastPose();
        ship.updateBoundingBox();
        ship.forceUpdateGlobalBounds();
    }

    /**
     * Checks that player movement sweeps find no floor where no stone exists, but still stop on
     * real stone; it runs once, at tick 90, and removes the page it installs.
     */
    private static void validateMissingPlayerChunk(ServerLevel level) throws IOException {
        // A stone-only page at page x coordinate 2, installed and then removed by the end of this
        // check.
        var far = new PageKey(0L, CubeSurface.Face.TOP, 2L, 0L, 0L);
        var palettes = new NativePagePalettes(level.registryAccess());
        var page = palettes.decode(palettes.empty(Blocks.AIR.defaultBlockState()));
        for (int x = 0; x < 16; x++) for (int z = 0; z < 16; z++) {
            page.setBlockState(x, 0, z, Blocks.STONE.defaultBlockState());
        }
        terrain.install(far, NativeTerrainPage.encode(palettes.encode(page, new CompoundTag())));

        var player = new FakePlayer(level, new GameProfile(UUID.randomUUID(), "LoadingSweep"));
        var plot = terrain.body().getPlot().getCenterChunk();
        var pose = terrain.body().logicalPose();
        // A point 20 blocks along x from the centre chunk's corner lies past that 16-block chunk,
        // at height 8 in the terrain frame.
        var missing = pose.transformPosition(new Vector3d(plot.getMinBlockX() + 20, 8, plot.getMinBlockZ() + 8));
        player.setPos(missing.x, missing.y, missing.z);
        // The requested motion is 6 blocks down in the terrain frame, turned into world space
        // through the terrain pose.
        var down = pose.transformNormal(new Vector3d(0, -6, 0));
        Vec3 requested = new Vec3(down.x, down.y, down.z);
        var actual = NativePlayerSweep.constrain(player, requested);
        // The sweep must return the requested motion unchanged, within a squared error of 1e-10,
        // so the missing chunk adds no floor.
        if (actual.distanceToSqr(requested) > 1e-10) {
            throw new IllegalStateException("Missing player chunk created an invisible loading floor: " + actual);
        }

        // This start point is 2 blocks into the centre chunk, above the installed stone floor, at
        // height 8.
        var above = pose.transformPosition(new Vector3d(plot.getMinBlockX() + 2, 8, plot.getMinBlockZ() + 2));
        player.setPos(above.x, above.y, above.z);
        down = pose.transformNormal(new Vector3d(0, -16, 0));
        actual = NativePlayerSweep.constrain(player, new Vec3(down.x, down.y, down.z));
        // The result is turned back into the terrain frame; starting at y 8 over a floor surface
        // at y 1, the allowed travel is 7 blocks, so the local y must lie between -7.1 and -6.9.
        var local = pose.transformNormalInverse(new Vector3d(actual.x, actual.y, actual.z));
        if ((local.y < -7.1) || (local.y > -6.9)) {
            throw new IllegalStateException("Real player floor collision was lost: " + local);
        }
        terrain.remove(far);
        StellarAscent.LOGGER.info("PLAYER UNLOADED AIR PASSED: missing native chunk leaves fall unchanged; real stone still stops descent at its surface");
    }

    private RocketTerrainValidation() {}
}
