/*
 * Runs a physics-staff regression check against terrain, driven from the client tick but executed
 * on the integrated server. `tick` queues one `run` pass at a time, using `busy` to prevent
 * overlap. It stores any server-side throwable in `failure` and rethrows it on the client's next
 * tick. `run` advances a staged state machine. Stage 0 builds a stone floor and pastes the saved
 * contraption. Stage 1 sinks the hull into the floor, starts a native drag and checks that the
 * joint stays cancelled. Stage 2 repeats this for 20 cycles, then lifts the ship clear and checks
 * that dragging works again.
 */
package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.StellarAscent;
import com.obrolio.stellarascent.world.huge.HugeWorldRuntime;
import com.obrolio.stellarascent.world.huge.ShipTerrainContact;
import com.obrolio.stellarascent.world.library.ContraptionBlueprint;
import com.obrolio.stellarascent.world.library.ContraptionCopies;

import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.companion.math.BoundingBox3ic;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.system.SubLevelPhysicsSystem;
import dev.simulated_team.simulated.content.physics_staff.PhysicsStaffServerHandler;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;

import org.joml.Quaterniond;
import org.joml.Vector3d;

/**
 * Actual-staff regression fixture for cancelling terrain collisions.
 */
final class StaffHangValidation {
    /**
     * Counts client ticks once the player and local huge world exist; it bounds the whole check at
     * 1600 and gates stage 0.
     */
    private static int ticks;
    private static int stage;
    private static int cycles;
    /**
     * Set on the client thread and cleared in the server task's finally block, so it must be
     * volatile for the client to see the release.
     */
    private static volatile boolean busy;
    private static volatile boolean done;
    private static volatile Throwable failure;
    /**
     * Set once in stage 0 and reused by every later stage, so stages must run in order.
     */
    private static ServerSubLevel ship;
    /**
     * `floor` is a level position inside the habitat plot, while `hull` is a position in the
     * ship's own plot.
     */
    private static BlockPos floor;
    private static BlockPos hull;
    private static long started;
    /**
     * Reflective handles into the staff handler's private drag session. `sessions` is resolved in
     * stage 0 and the rest in stage 1; stage 2 relies on both.
     */
    private static Object session;
    private static Field sessions;
    private static Field constraint;
    private static Field marked;
    private static Method physics;

    /**
     * Returns true only after stage 2 finishes its final clear-air check; it returns false on
     * every earlier tick, including ticks spent waiting.
     */
    static boolean tick(Minecraft mc) {
        if (failure != null) {
            throw new IllegalStateException("Staff terrain cancellation stage " + stage, failure);
        }
        if (done) {
            return true;
        }
        // Returning here skips the timeout counter, so time spent before the local world is ready
        // is not charged.
        if (mc.player == null || !ClientHugeWorld.local()) {
            return false;
        }
        mc.options.pauseOnLostFocus = false;
        if (++ticks > 1600) {
            throw new IllegalStateException("Staff terrain cancellation timeout");
        }
        // At most one `run` is queued at once, so a slow server pass cannot stack duplicate stage
        // transitions.
        if (!busy) {
            busy = true;
            mc.getSingleplayerServer().execute(() -> { try {
                run(mc.getSingleplayerServer().getPlayerList().getPlayer(mc.player.getUUID()));
            } catch (Throwable t) { failure = t; } finally { busy = false; }});
        }
        return false;
    }

    private static void check(boolean condition, String message) {
        if (!condition) {
            throw new IllegalStateException(message);
        }
    }

    private static void run(ServerPlayer player) throws Exception {
        ServerLevel level = player.serverLevel();
        HugeWorldRuntime.Habitat habitat = HugeWorldRuntime.habitat(player);
        // A missing habitat leaves the stage unchanged, so the same stage is retried on the next
        // queued pass.
        if (habitat == null) {
            return;
        }
        PhysicsStaffServerHandler staff = PhysicsStaffServerHandler.get(level);
        if (stage == 0) {
            if (ticks < 80) {
                return;
            }
            player.setGameMode(GameType.CREATIVE);
            player.getAbilities().flying = true;
            player.onUpdateAbilities();
            // The test site sits 6 blocks up and 16 blocks along +X from the player's habitat
            // source.
            BlockPos source = habitat.source(player.position()).above(6).offset(16, 0, 0);
            floor = habitat.plot(source);
            habitat.scene().prepareArrival(() -> {
                // Clears a 19×29×21 box of plot blocks: the y=0 layer becomes stone and every
                // layer above becomes air. The box spans x from -9 to 9 and z from -10 to 10.
                for (int x = -9; x <= 9; x++)
                    for (int y = 0; y <= 28; y++)
                        for (int z = -10; z <= 10; z++)
                            level.setBlock(habitat.plot(source.offset(x, y, z)),
                                (y == 0 ? Blocks.STONE : Blocks.AIR).defaultBlockState(), 3);
            });

            // The path is resolved against the working directory, so the fixture must be launched
            // from a directory containing `validation/`.
            CompoundTag schematic = ContraptionBlueprint.decode(Files.readAllBytes(
                Path.of("validation/large-contraption.nbt")));
            schematic.putString("Name", "Staff hang regression copy");
            // The copy is pasted 14 blocks above the source, using the habitat body's current
            // orientation.
            Vector3d bodyPoint = habitat.bodyPoint(source.above(14));
            Vector3d scenePoint = habitat.frame().bodyToScene(bodyPoint);
            ship = (ServerSubLevel) ContraptionCopies.paste(player, schematic,
                new ContraptionCopies.Placement(scenePoint,
                    new Quaterniond(habitat.scene().body().logicalPose().orientation()))).getFirst();
            BoundingBox3ic bounds = ship.getPlot().getBoundingBox();
            // Pick the lowest solid block of the copied hull.
            for (BlockPos pos : BlockPos.betweenClosed(bounds.minX(), bounds.minY(), bounds.minZ(),
                    bounds.maxX(), bounds.maxY(), bounds.maxZ())) {
                if (!level.getBlockState(pos).isAir()) {
                    // Keeps the first block found at the lowest Y, so ties resolve to iteration
                    // order.
                    if (hull == null || pos.getY() < hull.getY()) {
                        hull = pos.immutable();
                    }
                }
            }
            check(hull != null, "Copied hull missing");
            sessions = PhysicsStaffServerHandler.class.getDeclaredField("draggingSessions");
            sessions.setAccessible(true);
            started = level.getGameTime();
            stage = 1;
        } else if (stage == 1) {
            // Waits 30 game ticks after pasting before the first sink. Stage 2 backdates `started`
            // so later cycles skip this wait.
            if (level.getGameTime() - started < 30L) {
                return;
            }
            Vector3d targetScene = habitat.scene().body().logicalPose().transformPosition(new Vector3d(floor.getX() + .5, floor.getY() + .5, floor.getZ() + .5));
            Vector3d hullScene = ship.logicalPose().transformPosition(new Vector3d(hull.getX() + .5, hull.getY() + .5, hull.getZ() + .5));
            // Shifts the ship by the offset from the hull block's centre to the floor block's
            // centre in scene space. For example, a hull centre at y=120.5 and a floor centre at
            // y=100.5 move the ship down by 20.
            Vector3d moved = new Vector3d(ship.logicalPose().position()).add(targetScene).sub(hullScene);
            RigidBodyHandle handle = RigidBodyHandle.of(ship);
            // The physics body, the logical pose, the last pose and the global bounds are all
            // updated, so the contact check sees the new placement.
            handle.teleport(moved, ship.logicalPose().orientation());
            ship.logicalPose().position().set(moved);
            ship.updateLastPose();
            ship.forceUpdateGlobalBounds();
            // Contact data is republished before querying `embedded`; otherwise the check would
            // compare against the pre-teleport state.
            ShipTerrainContact.publish(Map.of(habitat.id(), habitat.scene()), level);
            check(ShipTerrainContact.embedded(ship), "Fixture did not embed the actual hull in terrain");
            // Start the native physics-staff contraption drag without synthesizing raycasts.
            staff.drag(player.getUUID(), ship.getUniqueId(), new Vector3d(targetScene)
                    .sub(player.getX(), player.getEyeY(), player.getZ()),
                new Vector3d(hull.getX() + .5, hull.getY() + .5, hull.getZ() + .5),
                new Quaterniond(ship.logicalPose().orientation()));
            // Drag sessions are keyed by player UUID in the handler's private map.
            session = ((Map<?, ?>) sessions.get(staff)).get(player.getUUID());
            check(session != null, "Native drag session missing");
            constraint = session.getClass().getDeclaredField("constraint");
            constraint.setAccessible(true);
            marked = session.getClass().getDeclaredField("markedForRemoval");
            marked.setAccessible(true);
            physics = session.getClass().getDeclaredMethod("physicsTick", SubLevelPhysicsSystem.class);
            physics.setAccessible(true);
            SubLevelPhysicsSystem system = SubLevelPhysicsSystem.require(level);
            physics.invoke(session, system);
            // One native physics tick with the hull embedded must both mark the session for
            // removal and leave no joint.
            check(marked.getBoolean(session) && constraint.get(session) == null,
                "Cancelled drag recreated a native joint");
            // Repeat the same native physics callback; the cancelled joint must stay gone.
            for (int i = 0; i < 8; i++) {
                physics.invoke(session, system);
            }
            check(constraint.get(session) == null, "A subsequent substep reattached the cancelled joint");
            // A different frame id must not compare the hull against terrain from another frame.
            CompoundTag userData = ship.getUserDataTag();
            UUID originalWindow = userData.getUUID("StellarHugeShipWindow");
            userData.putUUID("StellarHugeShipWindow", UUID.randomUUID());
            check(!ShipTerrainContact.embedded(ship), "Staff compared hull with terrain from an old frame");
            userData.putUUID("StellarHugeShipWindow", originalWindow);
            started = level.getGameTime();
            stage = 2;
        } else if (stage == 2) {
            if (level.getGameTime() - started < 5L) {
                return;
            }
            check(constraint.get(session) == null, "Native cleanup restored cancelled drag");
            // Twenty sink/drag/cancel cycles are run. Backdating `started` by 30 lets stage 1
            // proceed on its next pass without waiting again.
            if (++cycles < 20) {
                started = level.getGameTime() - 30L;
                stage = 1;
                return;
            }
            // Release the staff into clear air and prove normal native dragging still works.
            RigidBodyHandle handle = RigidBodyHandle.of(ship);
            // Lifts the ship 30 blocks, which must put the hull out of contact with the
            // single-layer floor.
            Vector3d raised = new Vector3d(ship.logicalPose().position()).add(0, 30, 0);
            handle.teleport(raised, ship.logicalPose().orientation());
            ship.logicalPose().position().set(raised);
            ship.updateLastPose();
            ship.forceUpdateGlobalBounds();
            ShipTerrainContact.publish(Map.of(habitat.id(), habitat.scene()), level);
            check(!ShipTerrainContact.embedded(ship), "Released hull is not in clear air");
            // This drag grabs at the ship's rotation point rather than the hull block, aimed from
            // the player's eye toward the raised position.
            staff.drag(player.getUUID(), ship.getUniqueId(), new Vector3d(raised)
                    .sub(player.getX(), player.getEyeY(), player.getZ()),
                new Vector3d(ship.logicalPose().rotationPoint()),
                new Quaterniond(ship.logicalPose().orientation()));
            session = ((Map<?, ?>) sessions.get(staff)).get(player.getUUID());
            physics.invoke(session, SubLevelPhysicsSystem.require(level));
            // This is the opposite expectation to stage 1: in clear air the session must stay
            // active and hold a joint.
            check(!marked.getBoolean(session) && constraint.get(session) != null,
                "Clear-air dragging was disabled");
            // Ends the drag so no session outlives the check.
            staff.stopDragging(player.getUUID());
            StellarAscent.LOGGER.info("STAFF HANG REGRESSION PASSED: 20 terrain cancellations, 160 repeated cancelled substeps without joint recreation, stale-frame rejection and normal clear-air drag; user's 579-block rocket");
            done = true;
        }
    }

    private StaffHangValidation() {
    }
}
