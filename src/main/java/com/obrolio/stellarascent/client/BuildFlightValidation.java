/*
 * Runs a scripted in-game check of build flight from the client tick, moving a shared stage number
 * forward through server work and client input. On each client tick, tick queues owner on the
 * integrated server thread. owner does the server steps for the current stage: it puts the player
 * in build mode high above the surface, builds and staff-locks a small iron sub-level, then
 * measures idle drift and, after exit, falling. The client side opens the inventory, presses six
 * movement keys in turn and checks the travel through server callbacks. Server exceptions are
 * stored in failure and rethrown on the client thread.
 */
package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.SpaceData;
import com.obrolio.stellarascent.StellarAscent;
import com.obrolio.stellarascent.physics.BuildFlight;
import com.obrolio.stellarascent.physics.SpaceFlightGravity;
import com.obrolio.stellarascent.universe.UniverseTravel;
import com.obrolio.stellarascent.world.huge.HugeWorldRuntime;

import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.ticket.SubLevelLoadingTicketType;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.simulated_team.simulated.content.physics_staff.PhysicsStaffServerHandler;

import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Unit;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaterniond;
import org.joml.Vector3d;

final class BuildFlightValidation {
    /**
     * Client ticks since start; reset to zero when stage 4 begins, which restarts both the key
     * schedule and the 1800-tick timeout.
     */
    private static int ticks;
    /**
     * Client-only sub-step: 0 before the inventory opens, 1 while it is open, 2 during the key
     * sequence, and 3 once the exit work has been queued.
     */
    private static int phase;
    private static int keyIndex;
    private static int lastStage = -1;
    /**
     * Written on the server thread and read on the client thread, hence volatile; it advances 0,
     * 1, 2, 7, 3, 4, 5, 6.
     */
    private static volatile int stage;
    /**
     * busy is true while an owner job is queued or running; ready is set once the player has been
     * moved to altitude.
     */
    private static volatile boolean busy, ready;
    private static volatile Throwable failure;
    private static ServerSubLevel ship;
    private static long since;
    /**
     * Player positions in the ship's local frame: fixedLocal is the idle reference and startLocal
     * is the start of each key press.
     */
    private static Vector3d fixedLocal, startLocal;
    private static double maxIdle, travel;
    private static Vec3 release;

    static boolean tick(Minecraft mc) {
        // Moves a failure from the server thread onto the client thread, tagged with the stage it
        // happened in.
        if (failure != null) throw new IllegalStateException("Build flight stage " + stage, failure);
        if (stage != lastStage) {
            StellarAscent.LOGGER.info("BUILD FLIGHT STAGE {}", stage);
            lastStage = stage;
        }
        // Until the player exists, the huge world is local and no universe entry is in progress,
        // nothing advances and the timeout does not count.
        if (mc.player == null || !ClientHugeWorld.local() || ClientUniverse.entering()) return false;
        // Keeps the integrated server ticking when the window loses focus, so game-time waits keep
        // elapsing.
        mc.options.pauseOnLostFocus = false;
        if (++ticks > 1800) throw new IllegalStateException("Build fixture timeout " + stage);
        // The finally block clears busy, so at most one owner job is pending and owner runs about
        // once per client tick.
        if (!busy) {
            busy = true;
            UUID id = mc.player.getUUID();
            mc.getSingleplayerServer().execute(() -> {
                try {
                    owner(mc.getSingleplayerServer().getPlayerList().getPlayer(id));
                } catch (Throwable t) {
                    failure = t;
                } finally {
                    busy = false;
                }
            });
        }
        if (stage == 3 && ready && phase == 0) {
            require(ClientSpaceState.buildFlight(), "build flag reaches client");
            mc.setScreen(new InventoryScreen(mc.player));
            phase = 1;
        }
        // Zeroing yaw and pitch fixes which way each key moves, and resetting ticks starts the key
        // schedule at zero.
        if (stage == 4 && phase < 2) {
            mc.setScreen(null);
            phase = 2;
            ticks = 0;
            mc.player.setYRot(0F);
            mc.player.setXRot(0F);
            FreeFlightCamera.reset();
        }
        if (stage == 4 && phase == 2) {
            KeyMapping[] keys = {
                mc.options.keyRight, mc.options.keyLeft, mc.options.keyJump,
                mc.options.keyShift, mc.options.keyUp, mc.options.keyDown
            };
            // Each key gets a 60-tick slot: it is held for parts 0 to 19, travel is measured at
            // part 23 and drift at part 55. For example, ticks 130 gives keyIndex 2 (jump) and
            // part 10, so jump is held.
            int part = ticks % 60;
            keyIndex = ticks / 60;
            if (keyIndex < 6) {
                for (KeyMapping key : keys) key.setDown(false);
                if (part < 20) keys[keyIndex].setDown(true);
                if (part == 0) server(mc, p -> startLocal = ship.logicalPose().transformPositionInverse(
                    new Vector3d(p.getX(), p.getY(), p.getZ())));
                if (part == 23) server(mc, p -> {
                    travel = ship.logicalPose().transformPositionInverse(new Vector3d(p.getX(), p.getY(), p.getZ()))
                        .distance(startLocal);
                    // Travel is measured in the locked ship's frame; 4 to 12 blocks over about 20
                    // held ticks is about 0.2 to 0.6 blocks per tick.
                    require(travel > 4 && travel < 12, "actual key movement speed: " + travel);
                    release = p.position();
                });
                if (part == 55) server(mc, p -> {
                    require(p.position().distanceTo(release) < 0.1, "key release must stop drift");
                    StellarAscent.LOGGER.info("BUILD KEY PASSED: direction={} actualDistance={} releasedDrift={}",
                        keyIndex, travel, p.position().distanceTo(release));
                });
            } else {
                // After six slots (360 ticks) every key is released; phase 3 is set before queuing
                // so the exit work runs only once.
                for (KeyMapping key : keys) key.setDown(false);
                phase = 3;
                server(mc, p -> {
                    command(p, "spaceflight 12");
                    require(!SpaceData.load(p).buildFlight, "ordinary flight exits build mode");
                    command(p, "spaceflight disable");
                    require(!SpaceData.load(p).buildFlight && !SpaceData.load(p).spaceFlyEnabled,
                        "disable clears both flags");
                    // With survival mode and flying off, gravity can act; release and since become
                    // the baseline for the stage 5 fall check.
                    p.setGameMode(GameType.SURVIVAL);
                    p.getAbilities().flying = false;
                    p.onUpdateAbilities();
                    release = p.position();
                    since = p.level().getGameTime();
                    stage = 5;
                });
            }
        }
        if (stage == 6) {
            require(!ClientSpaceState.buildFlight() && !ClientSpaceState.flight().enabled(), "client exits build mode");
            StellarAscent.LOGGER.info("BUILD FLIGHT CLIENT PASSED: idle beside native locked contraption, inventory open, "
                + "all six input directions and release, ordinary-flight restore, survival gravity restored");
            return true;
        }
        return false;
    }

    private static void owner(ServerPlayer p) throws Exception {
        long now = p.level().getGameTime();
        if (stage == 0 && ticks > 100) {
            stage = 1;
            p.setGameMode(GameType.CREATIVE);
            p.setItemSlot(EquipmentSlot.CHEST, ItemStack.EMPTY);
            command(p, "spaceflight build");
            HugeWorldRuntime.Habitat h = HugeWorldRuntime.habitat(p);
            // Maps the player's scene position to a surface address, then rebuilds a point on the
            // same face at the same u and v, with height equal to the surface half extent plus
            // 2000.
            var address = h.frame().patch().surface().fromBody(h.frame().sceneToBody(new Vector3d(p.getX(), p.getY(), p.getZ())));
            Vector3d at = h.frame().bodyToScene(address.face().toBody(address.u(),
                h.frame().patch().surface().halfExtent() + 2000L, address.v()));
            p.teleportTo(at.x, at.y, at.z);
            ready = true;
            since = now;
            return;
        }
        if (stage == 1 && ready && now - since > 60) {
            HugeWorldRuntime.Habitat h = HugeWorldRuntime.habitat(p);
            require(h != null, "native build frame ready");
            ServerSubLevelContainer container = SubLevelContainer.getContainer(p.serverLevel());
            // The fixture is placed 4 blocks below the player with no rotation, and a forced
            // ticket keeps it loaded.
            ship = (ServerSubLevel) container.allocateNewSubLevel(new Pose3d(
                new Vector3d(p.getX(), p.getY() - 4, p.getZ()), new Quaterniond(), new Vector3d(), new Vector3d(1)));
            ship.setName("Build flight locked fixture");
            container.addForceLoadTicket(ship, SubLevelLoadingTicketType.COMMAND_FORCED, Unit.INSTANCE);
            CompoundTag data = new CompoundTag();
            data.putUUID("StellarHugeShipWindow", h.id());
            data.putInt("StellarAscentGravityOwner", h.planet());
            ship.setUserDataTag(data);
            // The platform sits in the plot's centre chunk around block (minX + 8, 32, minZ + 8),
            // and the rotation point is the centre of that block.
            ChunkPos chunk = ship.getPlot().getCenterChunk();
            ship.getPlot().newEmptyChunk(chunk);
            BlockPos base = new BlockPos(chunk.getMinBlockX() + 8, 32, chunk.getMinBlockZ() + 8);
            ship.logicalPose().rotationPoint().set(base.getX() + 0.5, base.getY() + 0.5, base.getZ() + 0.5);
            for (int x = -2; x <= 2; x++) for (int z = -2; z <= 2; z++)
                p.serverLevel().setBlock(base.offset(x, 0, z), Blocks.IRON_BLOCK.defaultBlockState(), 3);
            // Bounds and mass data are rebuilt after the blocks are placed, because stage 7 uses
            // the centre of mass.
            ship.getPlot().updateBoundingBox();
            ship.buildMassTracker();
            ship.updateMergedMassData(1);
            since = now;
            stage = 2;
            return;
        }
        if (stage == 2 && now - since > 15) {
            PhysicsStaffServerHandler staff = PhysicsStaffServerHandler.get(p.serverLevel());
            // toggleLock flips the lock state, so the check below confirms it ended up locked.
            staff.toggleLock(ship.getUniqueId());
            require(staff.isLocked(ship), "native staff lock active");
            since = now;
            stage = 7;
            return;
        }
        if (stage == 7 && now - since > 60) {
            // Teleports the player 4 blocks above the centre of mass in local space, then
            // re-enters build mode there.
            Vector3d centre = new Vector3d(ship.getMassTracker().getCenterOfMass()).add(0, 4, 0);
            Vector3d at = ship.logicalPose().transformPosition(centre);
            p.teleportTo(at.x, at.y, at.z);
            command(p, "spaceflight build");
            fixedLocal = ship.logicalPose().transformPositionInverse(new Vector3d(p.getX(), p.getY(), p.getZ()));
            since = now;
            stage = 3;
            return;
        }
        if (stage == 3) {
            // Runs on every job during stage 3, so maxIdle is the worst drift over the whole
            // 160-tick window.
            maxIdle = Math.max(maxIdle, ship.logicalPose().transformPositionInverse(
                new Vector3d(p.getX(), p.getY(), p.getZ())).distance(fixedLocal));
            require(BuildFlight.enabled(p) && !UniverseTravel.transit(p), "build mode retains shared native construction frame");
            if (now - since > 160) {
                require(maxIdle < 0.1, "idle drift from locked craft: " + maxIdle);
                SpaceData copy = SpaceData.load(p);
                require(copy.buildFlight, "mode persists in saved player data");
                StellarAscent.LOGGER.info("BUILD IDLE PASSED: native staff lock, space altitude 2000, 160 ticks, "
                    + "inventory open, max relative drift={}", maxIdle);
                stage = 4;
            }
        }
        // 35 game ticks after the switch to survival, the player must have lost gravity immunity
        // and fallen more than 1 block before the lock is removed.
        if (stage == 5 && now - since > 35) {
            require(!SpaceFlightGravity.enabledServer(p), "creative gravity immunity cleared in Survival");
            StellarAscent.LOGGER.info("BUILD EXIT: survival displacement={} vacuumController={}",
                p.position().distanceTo(release), p.isNoGravity());
            require(p.position().distanceTo(release) > 1, "gravity moves player after build mode ends");
            PhysicsStaffServerHandler.get(p.serverLevel()).removeLock(ship);
            stage = 6;
        }
    }

    private static void command(ServerPlayer p, String text) {
        p.server.getCommands().performPrefixedCommand(p.createCommandSourceStack().withPermission(4), text);
    }

    /**
     * Like the owner job, but not gated by busy; any exception goes to failure so tick can rethrow
     * it.
     */
    private static void server(Minecraft mc, Consumer<ServerPlayer> action) {
        UUID id = mc.player.getUUID();
        mc.getSingleplayerServer().execute(() -> {
            try {
                action.accept(mc.getSingleplayerServer().getPlayerList().getPlayer(id));
            } catch (Throwable t) {
                failure = t;
            }
        });
    }

    private static void require(boolean ok, String message) {
        if (!ok) throw new IllegalStateException(message);
    }
}
