/*
 * Runs an end-to-end check of a stellar beacon mounted on a moving spacecraft, stepping a shared
 * stage counter from 0 to 7. On each client tick, tick queues at most one owner call on the
 * integrated server; owner builds the ship and beacon, pushes it, parks the player beside it,
 * throws it to an extreme distance and finally destroys the beacon, advancing the stage after set
 * game-time delays. Between those steps the client checks where beam and hull render, counts
 * passing frames per phase and takes screenshots. A server exception is kept in failure and
 * rethrown on the client thread, and tick returns true only once stage 7 passes its final checks.
 */
package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.StellarAscent;
import com.obrolio.stellarascent.universe.UniverseTravel;
import com.obrolio.stellarascent.world.BeaconShips;
import com.obrolio.stellarascent.world.ModBlocks;
import com.obrolio.stellarascent.world.StellarBeaconBlockEntity;
import com.obrolio.stellarascent.world.StellarBeaconSavedData;
import com.obrolio.stellarascent.world.StellarBeamData;
import com.obrolio.stellarascent.world.huge.HugeWorldRuntime;
import com.obrolio.stellarascent.world.huge.WorldScale;

import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.api.sublevel.ClientSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.ticket.SubLevelLoadingTicketType;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.simulated_team.simulated.content.physics_staff.PhysicsStaffServerHandler;

import gravitychanger.api.GravityChangerAPI;
import gravitychanger.util.RotationUtil;

import java.util.UUID;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Unit;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaterniond;
import org.joml.Vector3d;

final class BeaconMotionValidation {
    /**
     * ticks counts client ticks for the timeout; the three draw counters count frames that passed
     * the render checks in the far, near and extreme phases.
     */
    private static int ticks, farDraws, nearChecks, extremeDraws;
    /**
     * These fields are read on the client thread and written on the server thread.
     */
    private static volatile int stage;
    private static volatile boolean busy, near;
    private static volatile Throwable failure;
    private static ServerSubLevel ship;
    private static BlockPos block;
    /**
     * id is written after ship and block in stage 0, so once the client sees a non-null id through
     * this volatile field it also sees those two. provisional is the beacon's first registered
     * identity, and orphan is an injected legacy entry.
     */
    private static volatile UUID id, provisional, orphan;
    /**
     * Game time of the last stage change; every server-side delay is measured from it.
     */
    private static long since;

    static boolean tick(Minecraft mc) {
        if (failure != null) throw new IllegalStateException("Beacon motion stage " + stage, failure);
        // Before stage 2 the run waits for the local huge world to be ready and for any universe
        // entry to finish; from stage 2 on it keeps going through those states.
        if (mc.player == null || stage < 2 && (!ClientHugeWorld.local() || ClientUniverse.entering())) return false;
        // Stops the game pausing when the window loses focus, which would stall the run.
        mc.options.pauseOnLostFocus = false;
        // 1,800 client ticks is about 90 seconds at 20 ticks per second.
        if (++ticks > 1_800) throw new IllegalStateException("Beacon fixture timeout " + stage);
        // busy is cleared in the finally block on the server thread, so a new owner call is queued
        // only after the last one ends, whether it returned or threw.
        if (!busy) {
            busy = true;
            var player = mc.player.getUUID();
            mc.getSingleplayerServer().execute(() -> {
                try { owner(mc.getSingleplayerServer().getPlayerList().getPlayer(player)); }
                catch (Throwable thrown) { failure = thrown; }
                finally { busy = false; }
            });
        }
        if (stage >= 2 && stage <= 5 && id != null) {
            BeaconShipSky.beginFrame();
            Vec3 p = BeaconShipSky.point(ship.getUniqueId(), Vec3.atCenterOf(block), 1);
            var b = StellarBeamSky.beam(id, 1);
            if (p != null && b != null) {
                // Hull point and beam origin are in AU; scaling by blocks per AU makes the
                // tolerance 0.01 blocks.
                require(p.distanceTo(b.origin()) * WorldScale.HUGE.blocksPerAU() < .01, "beam and hull disagree");
                // The scene offset from the eye to the beacon becomes the look direction; yaw is
                // atan2(-x, z) and pitch the negated elevation, so a direction of (0, 0, 1) gives
                // yaw 0 and pitch 0.
                var at = ClientHugeWorld.frame(1).auToScene(new Vector3d(p.x, p.y, p.z))
                        .sub(new Vector3d(mc.player.getX(), mc.player.getEyeY(), mc.player.getZ()));
                mc.setScreen(null);
                mc.options.setCameraType(CameraType.FIRST_PERSON);
                Vec3 direction = new Vec3(at.x, at.y, at.z);
                if (FreeFlightCamera.active(mc.player)) {
                    FreeFlightCamera.aim((float) Math.toDegrees(Math.atan2(-direction.x, direction.z)),
                        (float) -Math.toDegrees(Math.atan2(direction.y, Math.hypot(direction.x, direction.z))));
                } else {
                    // For the normal camera the direction is first turned into the player's
                    // gravity-relative frame, so the rotation holds under changed gravity.
                    direction = RotationUtil.vecWorldToPlayer(direction, GravityChangerAPI.getGravityDirection(mc.player));
                    mc.player.setYRot((float) Math.toDegrees(Math.atan2(-direction.x, direction.z)));
                    mc.player.setXRot((float) -Math.toDegrees(Math.atan2(direction.y, Math.hypot(direction.x, direction.z))));
                }
            }
            // Neither the replaced provisional identity nor the injected legacy one may appear as
            // a rendered beam in any checked frame.
            require(!StellarBeamSky.contains(provisional) && !StellarBeamSky.contains(orphan), "temporary/legacy emitter remains");
            // Each phase takes its screenshot once, on exactly its 30th counted frame.
            if (stage == 2 && BeaconShipSky.drawn > 0 && ++farDraws == 30) capture(mc, "far");
            if (stage == 3 && near && p != null) {
                ClientSubLevelContainer container = SubLevelContainer.getContainer(mc.level);
                if (container.getSubLevel(ship.getUniqueId()) instanceof ClientSubLevel native_) {
                    // The client sublevel's render pose applied to the beacon block centre,
                    // converted back to AU, is the expected point; errors under 0.1 block pass.
                    var expected = ClientHugeWorld.frame(1).sceneToAU(native_.renderPose(1).transformPosition(
                        new Vector3d(block.getX() + .5, block.getY() + .5, block.getZ() + .5)));
                    require(p.distanceTo(new Vec3(expected.x, expected.y, expected.z))
                            * WorldScale.HUGE.blocksPerAU() < .1,
                        "near beam not on native beacon: error=" + p.distanceTo(new Vec3(expected.x, expected.y, expected.z)) * WorldScale.HUGE.blocksPerAU()
                        + " session=" + HugeShipFrames.session(ship.getUniqueId()) + " observer=" + ClientHugeWorld.active().session());
                    if (++nearChecks == 30) capture(mc, "near");
                }
            }
            if (stage == 5 && BeaconShipSky.drawn > 0 && ++extremeDraws == 30) capture(mc, "extreme");
        }
        if (stage == 7) {
            // Stage 7 is set by the server only after its removal checks, so here the client
            // confirms nothing is still drawn and that each phase had more than 10 good frames.
            require(!StellarBeamSky.contains(id) && !BeaconShipSky.contains(ship.getUniqueId()), "destroyed beacon still rendered");
            require(farDraws > 10 && nearChecks > 10 && extremeDraws > 10,
                "missing render coverage " + farDraws + "/" + nearChecks + "/" + extremeDraws);
            StellarAscent.LOGGER.info("BEACON MOTION CLIENT PASSED: far hull frames={} native aligned frames={} extreme-distance hull frames={} identities and beam removed",
                farDraws, nearChecks, extremeDraws);
            return true;
        }
        return false;
    }

    private static void owner(ServerPlayer p) {
        var level = p.serverLevel();
        long now = level.getGameTime();
        // Building waits for more than 100 client ticks so the world has settled.
        if (stage == 0 && ticks > 100) {
            p.setGameMode(GameType.CREATIVE);
            p.getAbilities().flying = true;
            p.onUpdateAbilities();
            var h = HugeWorldRuntime.habitat(p);
            // Without a habitat nothing is built, and the stage is retried on the next call.
            if (h == null) return;
            ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
            // The ship is allocated 5,000 blocks along x and 2,500 above the player, with identity
            // rotation and unit scale.
            ship = (ServerSubLevel) container.allocateNewSubLevel(new Pose3d(
                new Vector3d(p.getX() + 5_000, p.getY() + 2_500, p.getZ()), new Quaterniond(), new Vector3d(), new Vector3d(1)));
            ship.setName("Beacon motion disposable craft");
            // The command ticket keeps the ship loaded until stage 1 confirms the beacon added its
            // own ticket.
            container.addForceLoadTicket(ship, SubLevelLoadingTicketType.COMMAND_FORCED, Unit.INSTANCE);
            var tag = new CompoundTag();
            // Links the ship to the player's habitat window and to the planet used as gravity
            // owner.
            tag.putUUID("StellarHugeShipWindow", h.id());
            tag.putInt("StellarAscentGravityOwner", h.planet());
            ship.setUserDataTag(tag);
            var chunk = ship.getPlot().getCenterChunk();
            ship.getPlot().newEmptyChunk(chunk);
            // The beacon sits in the middle of the plot's centre chunk on a 9 by 7 iron floor,
            // with the rotation point under its centre.
            block = new BlockPos(chunk.getMinBlockX() + 8, 32, chunk.getMinBlockZ() + 8);
            ship.logicalPose().rotationPoint().set(block.getX() + .5, block.getY(), block.getZ() + .5);
            for (int x = -4; x <= 4; x++) for (int z = -3; z <= 3; z++) level.setBlock(block.offset(x, -1, z), Blocks.IRON_BLOCK.defaultBlockState(), 3);
            level.setBlock(block, ModBlocks.STELLAR_BEACON.get().defaultBlockState(), 3);
            level.setBlock(block.east(), Blocks.REDSTONE_BLOCK.defaultBlockState(), 3);
            ship.getPlot().updateBoundingBox(); ship.buildMassTracker(); ship.updateMergedMassData(1);
            var beacon = (StellarBeaconBlockEntity) level.getBlockEntity(block);
            beacon.register(level);
            provisional = beacon.id();
            require(StellarBeaconSavedData.get(level).entry(provisional) != null, "template provisional registration was not exercised");
            // Saving and reloading with a fresh Id exercises the template-load path: the second
            // registration must remove the provisional entry.
            var saved = beacon.saveWithoutMetadata(level.registryAccess());
            id = UUID.randomUUID();
            saved.putUUID("Id", id);
            beacon.loadAdditional(saved, level.registryAccess());
            beacon.register(level); // re-register under the loaded identity
            require(StellarBeaconSavedData.get(level).entry(provisional) == null, "provisional registry entry survived template load");
            orphan = UUID.randomUUID();
            // Registers a second entry and a beam for the same ship and position under a random
            // identity; stage 1 requires the registry to have dropped it within 30 game ticks.
            StellarBeaconSavedData.get(level).put(new StellarBeaconSavedData.Entry(orphan, "Old template identity",
                level.dimension().location().toString(), h.planet(), ship.getUniqueId(), block.getX() + .5, block.getY() + .5, block.getZ() + .5, 0xffffff, true));
            StellarBeamData.get(level).update(orphan, 0, Vec3.ZERO, new Vec3(0, 1, 0), StellarBeamData.time(level), 0xffffff);
            since = now;
            stage = 1;
            return;
        }
        if (stage == 1 && now - since > 30) {
            require(StellarBeaconSavedData.get(level).entry(orphan) == null, "legacy duplicate not reconciled");
            ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
            require(container.collectForceLoadTickets().get(ship).stream().anyMatch(t -> t.type() == BeaconShips.TICKET), "beacon did not retain spacecraft");
            // Only once the beacon's ticket is confirmed is the command ticket removed, so from
            // here the beacon alone keeps the ship loaded; it is then pushed at 150 along x.
            container.removeForceLoadTicket(ship, SubLevelLoadingTicketType.COMMAND_FORCED, Unit.INSTANCE);
            var handle = RigidBodyHandle.of(ship);
            handle.addLinearAndAngularVelocity(new Vector3d(150, 0, 0), new Vector3d());
            since = now;
            stage = 2;
            return;
        }
        if (stage == 2 && now - since > 80) {
            require(farDraws > 10, "far hull not visible from planet");
            StellarAscent.LOGGER.info("BEACON FAR HULL PASSED: moving ship visible from planet, frames={}", farDraws);
            // The command runs with permission level 4, then the ship is locked with the physics
            // staff so the player can be placed beside it.
            p.server.getCommands().performPrefixedCommand(p.createCommandSourceStack().withPermission(4), "spaceflight build");
            var staff = PhysicsStaffServerHandler.get(level);
            staff.toggleLock(ship.getUniqueId());
            // A point 4 up and 12 along z from the beacon in plot coordinates, turned into world
            // space by the ship pose.
            var at = ship.logicalPose().transformPosition(Vec3.atCenterOf(block).add(0, 4, 12));
            p.teleportTo(at.x, at.y, at.z);
            p.setDeltaMovement(Vec3.ZERO);
            since = now;
            stage = 3;
            return;
        }
        if (stage == 3) {
            // near lets the client start alignment checks only after 30 game ticks, once the
            // player has a frame and is not entering the universe.
            near = now - since > 30 && HugeWorldRuntime.frameId(p) != null && !UniverseTravel.entering(p);
            if (now - since > 100) {
                require(nearChecks > 10, "native approach alignment missing");
                StellarAscent.LOGGER.info("BEACON NEAR ALIGNMENT PASSED: frames={}", nearChecks);
                PhysicsStaffServerHandler.get(level).removeLock(ship);
                // Moves the ship 20,000,000 blocks along x and y; rigid body, logical pose, last
                // pose and bounds are updated together, and adding the negated velocity leaves it
                // at rest.
                var target = new Vector3d(p.getX(), p.getY(), p.getZ()).add(20_000_000, 20_000_000, 0);
                var handle = RigidBodyHandle.of(ship);
                handle.teleport(target, ship.logicalPose().orientation());
                ship.logicalPose().position().set(target);
                ship.updateLastPose(); ship.updateBoundingBox();
                handle.addLinearAndAngularVelocity(handle.getLinearVelocity(new Vector3d()).negate(), new Vector3d());
                since = now;
                stage = 4;
                return;
            }
        }
        // The client counts extreme frames only in stage 5, so these 25 ticks let the ship settle
        // after the teleport.
        if (stage == 4 && now - since > 25) {
            since = now;
            stage = 5;
            return;
        }
        if (stage == 5 && now - since > 70) {
            require(extremeDraws > 10, "beacon hull lost beyond old distance cap");
            StellarAscent.LOGGER.info("BEACON EXTREME DISTANCE PASSED: beyond 20 million blocks, frames={}", extremeDraws);
            // Replacing the beacon with air removes it; after 20 more ticks stage 6 checks that
            // registry and beam data hold none of the three identities.
            level.setBlock(block, Blocks.AIR.defaultBlockState(), 3);
            since = now;
            stage = 6;
            return;
        }
        if (stage == 6 && now - since > 20) {
            require(StellarBeaconSavedData.get(level).entry(id) == null, "destroyed beacon registry entry remains");
            require(StellarBeamData.get(level).beams().stream().noneMatch(b -> b.id().equals(id) || b.id().equals(provisional) || b.id().equals(orphan)), "beam resurrected after removal");
            stage = 7;
        }
    }

    private static void capture(Minecraft mc, String phase) {
        // Names the screenshot after the phase; the result message is ignored.
        Screenshot.grab(mc.gameDirectory, "dev282-beacon-" + phase + ".png", mc.getMainRenderTarget(), text -> {});
    }

    private static void require(boolean condition, String message) {
        if (!condition) throw new IllegalStateException(message);
    }

    private BeaconMotionValidation() {}
}
