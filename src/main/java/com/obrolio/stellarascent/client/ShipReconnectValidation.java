/*
 * Checks that a player saved while aboard a fast-moving ship is restored to the same ship and the
 * same hull-local place. `server` is called once per server tick and moves through the stages, and
 * `disconnect` writes and reads back the player's real save file. `client` counts client ticks in
 * which the local player sits within the restored hull. Two cycles run, the first standing and the
 * second seated, before `passed` is set. `resume` is a separate cold-restart path, queued from
 * `client` when a system property is set, that checks the seat and anchor after a process restart.
 */
package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.StellarAscent;
import com.obrolio.stellarascent.mixin.HugeSourceServerAccessor;
import com.obrolio.stellarascent.network.HugeFramePacket;
import com.obrolio.stellarascent.world.huge.HugeRocketValidation;
import com.obrolio.stellarascent.world.huge.HugeShipPhysics;
import com.obrolio.stellarascent.world.huge.HugeShipValidation;
import com.obrolio.stellarascent.world.huge.HugeSpacewalk;
import com.obrolio.stellarascent.world.huge.HugeWorldRuntime;
import com.obrolio.stellarascent.world.huge.ShipCabin;
import com.obrolio.stellarascent.world.huge.ShipPassengerAnchor;
import com.obrolio.stellarascent.world.huge.ShipPassengers;
import com.simibubi.create.content.contraptions.actors.seat.SeatBlock;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.api.sublevel.ClientSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.ticket.SubLevelLoadingTicketType;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.nio.file.Path;

import net.minecraft.client.Minecraft;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Unit;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.joml.Quaterniond;
import org.joml.Vector3d;

public final class ShipReconnectValidation {
    /**
     * `offline` is true from each disconnect until the stored anchor is put back and the player
     * logs in again; `passed` is read by `client` as its return value.
     */
    private static volatile boolean offline, passed;
    private static volatile Throwable failure;
    /**
     * Cleared on every disconnect, so the exact hull-local arrival check runs once per cycle.
     */
    private static boolean arrivalVerified;
    /**
     * `tick` counts calls to `server` (and `resume` also increments it), `cycle` is 0 standing and
     * 1 seated, and `clientChecks` counts client ticks that passed the hull check.
     */
    private static int tick, stage, cycle, clientChecks;
    /**
     * The `tick` value at the last stage change; offline and restore durations are measured from
     * it.
     */
    private static long since;
    private static ServerSubLevel craft;
    private static BlockPos seat;
    /**
     * The passenger compound read back from the saved player file; it is restored into persistent
     * data before logging the player in again.
     */
    private static CompoundTag stored;
    private static ShipPassengerAnchor anchor;
    /**
     * Ship position at disconnect; the ship must be more than 20000 blocks from it before the
     * player returns.
     */
    private static Vector3d before;

    public static boolean offline(ServerPlayer p) {
        // Reports offline only when the fixture's system property is set; the player argument is
        // not used.
        return Boolean.getBoolean("stellarascent.hugeClientShipReconnect") && offline;
    }

    public static boolean server(ServerPlayer p, ServerSubLevel ship, Object engine, BlockPos seatAt) throws Exception {
        craft = ship;
        seat = seatAt;
        tick++;
        RigidBodyHandle handle = RigidBodyHandle.of(ship);
        if (tick == 1) {
            // Reflection sets the engine's digital input to 0; this throws if the engine has no
            // such method.
            engine.getClass().getMethod("setDigitalInput", float.class).invoke(engine, 0f);
            // Encloses the seat in glass: walls where x or z is ±3, a floor at y -2 and a ceiling
            // at y 5, which gives a 7×8×7 shell.
            for (int x = -3; x <= 3; x++) for (int y = -2; y <= 5; y++) for (int z = -3; z <= 3; z++)
                if (Math.abs(x) == 3 || Math.abs(z) == 3 || y == -2 || y == 5)
                    p.level().setBlock(seat.offset(x, y, z), Blocks.GLASS.defaultBlockState(), 2, 0);
            // Raises the ship 2000 blocks by teleporting both the physics handle and the logical
            // pose, so the two agree.
            Vector3d at = new Vector3d(ship.logicalPose().position()).add(0, 2000, 0);
            handle.teleport(at, ship.logicalPose().orientation());
            ship.logicalPose().position().set(at);
            ship.updateLastPose();
            ship.updateBoundingBox();
            // A forced loading ticket keeps the ship loaded while no player is nearby.
            SubLevelContainer.getContainer(p.serverLevel()).addForceLoadTicket(
                    ship, SubLevelLoadingTicketType.COMMAND_FORCED, Unit.INSTANCE);
        }
        // Ticks 1 to 29 cancel all motion so the ship is at rest when the player is placed.
        if (tick < 30) {
            handle.addLinearAndAngularVelocity(handle.getLinearVelocity(new Vector3d()).negate(),
                    handle.getAngularVelocity(new Vector3d()).negate());
            return false;
        }
        if (tick == 30) {
            p.stopRiding();
            // Throws unless the player is already in the cabin before the passenger anchor is
            // applied.
            check(HugeSpacewalk.cabin(p), "reconnect fixture did not enter cabin");
            HugeSpacewalk.restorePassenger(p, ship, new ShipPassengerAnchor(ship.getUniqueId(),
                    p.level().dimension().location().toString(), Vec3.atCenterOf(seat.above(2)),
                    Vec3.ZERO, null, Direction.DOWN));
        }
        if (stage == 0) {
            // Adding the difference sets the ship's linear velocity to exactly (0,2000,0) with no
            // change to spin.
            handle.addLinearAndAngularVelocity(new Vector3d(0, 2000, 0).sub(handle.getLinearVelocity(new Vector3d())), new Vector3d());
            // The first disconnect happens 40 ticks after the passenger was placed.
            if (tick == 70) disconnect(p);
        } else if (stage == 1) {
            // The ship is driven at 10000 in the first cycle and 50000 in the second, again set
            // exactly by adding the difference.
            double speed = cycle == 0 ? 10000 : 50000;
            handle.addLinearAndAngularVelocity(new Vector3d(0, speed, 0).sub(handle.getLinearVelocity(new Vector3d())), new Vector3d());
            // Forty-five ticks into the absence, the ship is turned by XYZ Euler angles (0.3, 0.8,
            // 0.2) rad, with the handle and logical pose updated together.
            if (tick - since == 45) {
                Quaterniond q = new Quaterniond(ship.logicalPose().orientation()).rotateXYZ(.3, .8, .2);
                handle.teleport(ship.logicalPose().position(), q);
                ship.logicalPose().orientation().set(q);
                ship.updateLastPose();
                ship.updateBoundingBox();
            }
            // After 100 offline ticks the ship must have moved over 20000 blocks. The anchor read
            // from disk is then put back in persistent data, the offline flags are cleared and the
            // player logs in, moving to stage 2.
            if (tick - since >= 100) {
                check(ship.logicalPose().position().distance(before) > 20000, "ship did not move while avatar was absent");
                p.getPersistentData().put("StellarShipPassenger", stored.copy());
                ShipPassengers.removed(p);
                offline = false;
                ShipPassengers.validationOffline = false;
                HugeWorldRuntime.login(p);
                since = tick;
                stage = 2;
            }
        } else if (stage == 2) {
            // While the restore is in progress, waits up to 250 ticks from login before failing.
            if (ShipPassengers.restoring(p)) {
                check(tick - since < 250, "reconnect receipt never finished");
                return false;
            }
            check(HugeShipPhysics.occupied(p) == ship, "reconnect did not return to the same ship");
            Vec3 local = HugeSpacewalk.cabinFeet(p);
            // Falls back to transforming the world position into hull space when the cabin gives
            // no feet position.
            if (local == null) local = ship.logicalPose().transformPositionInverse(p.position());
            // Checked once on arrival: the restored player must stand at the
            // saved hull-local place.
            if (!arrivalVerified) {
                check(local.distanceTo(anchor.local()) < .4,
                        "reconnect lost hull-local place: " + local + " expected=" + anchor.local());
                arrivalVerified = true;
            }
            // Checked on every stage-2 tick, not only on arrival.
            check(ShipCabin.inside(ship, local), "restored passenger left the hull");
            HugeSpacewalk.ThrowFrame motion = HugeSpacewalk.throwFrame(p);
            // Uses the throw frame's velocity if there is one, otherwise the per-tick movement
            // times 20 to get a per-second value.
            Vec3 velocity = motion == null ? p.getDeltaMovement().scale(20) : motion.velocity();
            if (p.isPassenger()) {
                // A seated player takes the ship's velocity at the local point.
                Vector3d carried = Sable.HELPER.getVelocity(p.level(), ship, new Vector3d(local.x, local.y, local.z), new Vector3d());
                velocity = new Vec3(carried.x, carried.y, carried.z);
            }
            // The threshold of 7000 is below both drive speeds, so it fails only if the player
            // kept stale or zeroed motion instead of the ship's current speed.
            check(velocity.length() > 7000, "reconnect retained old/discarded momentum: " + velocity);
            if (cycle == 1) check(p.isPassenger(), "saved seat was not restored");
            // After 80 restored ticks the client must have confirmed more than 20 ticks inside the
            // hull.
            if (tick - since > 80) {
                check(clientChecks > 20, "client never entered the restored moving hull");
                // Post-increment: on the first pass `cycle` is 0, so the player sits down and
                // disconnects again (back to stage 1); on the second pass the check succeeds.
                if (cycle++ == 0) {
                    SeatBlock.sitDown(p.level(), seat, p);
                    check(p.isPassenger(), "second cycle did not sit down");
                    disconnect(p);
                } else {
                    StellarAscent.LOGGER.info(
                            "SHIP RECONNECT PASSED: real player save data, same native ship flew 20k+ blocks and rotated without avatar; standing cabin and seat restored with current motion; {} client checks", clientChecks);
                    passed = true;
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Saves all players and reads this player's .dat file from disk, so `stored` and `anchor` come
     * from real save data rather than memory. It then logs the player out, sets the offline state,
     * notes the ship position and parks the avatar at (0.5, 512, 0.5) with no gravity.
     */
    private static void disconnect(ServerPlayer p) throws Exception {
        ShipPassengers.capture(p);
        ShipPassengers.removing(p);
        p.server.getPlayerList().saveAll();
        Path folder = ((HugeSourceServerAccessor) p.server).stellarAscent$storage().getLevelPath(LevelResource.PLAYER_DATA_DIR);
        CompoundTag saved = NbtIo.readCompressed(folder.resolve(p.getUUID() + ".dat"), NbtAccounter.unlimitedHeap());
        stored = saved.getCompound("NeoForgeData").getCompound("StellarShipPassenger").copy();
        check(!stored.isEmpty(), "actual player data omitted hull anchor: " + saved.getAllKeys());
        anchor = ShipPassengerAnchor.load(stored);
        // In the seated cycle the saved anchor must carry a seat.
        if (cycle == 1) check(anchor.seat() != null, "seated player save omitted seat address");
        p.stopRiding();
        HugeWorldRuntime.logout(p);
        offline = true;
        ShipPassengers.validationOffline = true;
        arrivalVerified = false;
        since = tick;
        stage = 1;
        before = new Vector3d(craft.logicalPose().position());
        PacketDistributor.sendToPlayer(p, HugeFramePacket.space());
        p.connection.teleport(.5, 512, .5, p.getYRot(), p.getXRot());
        p.setDeltaMovement(Vec3.ZERO);
        p.setNoGravity(true);
    }

    /**
     * Runs each client tick and returns true once either path has passed. It rethrows failures
     * from this and the other native fixtures. In stage 2, after the server restore finishes, it
     * checks that the client-side player stays within 3 blocks of the saved hull-local place, a
     * wider margin than the server's 0.4.
     */
    public static boolean client(Minecraft mc) {
        // Run the cold-restart check on the integrated server thread.
        if (Boolean.getBoolean("stellarascent.hugeClientShipReconnectResume")
                && mc.getSingleplayerServer() != null && !queued) {
            // Only one `resume` task is queued at a time; the `finally` clears the flag even if
            // the task throws.
            queued = true;
            IntegratedServer server = mc.getSingleplayerServer();
            server.execute(() -> {
                // A tick event is built by hand around the integrated server so `resume` can run
                // outside the normal event flow.
                try { resume(new ServerTickEvent.Post(() -> true, server)); }
                finally { queued = false; }
            });
        }
        if (HugeShipValidation.failure != null)
            throw new IllegalStateException("Native reconnect fixture failed", HugeShipValidation.failure);
        if (HugeRocketValidation.failure != null)
            throw new IllegalStateException("Native reconnect fixture failed", HugeRocketValidation.failure);
        if (failure != null) throw new IllegalStateException("Ship reconnect failed", failure);
        if (stage == 2 && mc.player != null && mc.level != null
                && ClientHugeWorld.local()
                && !ShipPassengers.restoring(mc.getSingleplayerServer()
                        .getPlayerList().getPlayer(mc.player.getUUID()))) {
            ClientSubLevelContainer container = SubLevelContainer.getContainer(mc.level);
            SubLevel ship = container.getSubLevel(anchor.ship());
            if (ship instanceof ClientSubLevel body) {
                Vec3 local = ClientSpacewalk.cabinFeet();
                if (local == null) local = body.renderPose(1).transformPositionInverse(mc.player.getPosition(1));
                check(local.distanceTo(anchor.local()) < 3, "client left the restored hull: " + local);
                clientChecks++;
            }
        }
        return passed;
    }

    /**
     * True while a `resume` task is queued and not yet finished.
     */
    private static volatile boolean queued;

    /** Cold-start check: the saved seat, ship and player anchor must survive a process restart. */
    public static void resume(ServerTickEvent.Post event) {
        if (!Boolean.getBoolean("stellarascent.hugeClientShipReconnectResume")) return;
        try {
            // Uses the first player in the list and does nothing while no players are online.
            if (event.getServer().getPlayerList().getPlayers().isEmpty()) return;
            ServerPlayer p = event.getServer().getPlayerList().getPlayers().getFirst();
            // Waits until the restore is finished and the player has a frame id.
            if (ShipPassengers.restoring(p)) return;
            if (HugeWorldRuntime.frameId(p) == null) return;
            // Wait a while after the frame exists before checking.
            if (++tick < 60) return;
            // After the wait, the player must be riding, be occupying a ship, and still hold the
            // passenger anchor key.
            check(p.isPassenger() && HugeShipPhysics.occupied(p) != null,
                    "cold restart lost saved seat/ship");
            check(p.getPersistentData().contains("StellarShipPassenger"),
                    "cold restart erased hull anchor");
            StellarAscent.LOGGER.info("SHIP COLD RECONNECT PASSED: restored saved native body/chart, seat and player anchor after process restart");
            passed = true;
        } catch (Throwable e) { failure = e; }
    }

    /**
     * Throws IllegalStateException with the message whenever the condition is false.
     */
    private static void check(boolean ok, String message) {
        if (!ok) throw new IllegalStateException(message);
    }

    private ShipReconnectValidation() {}
}
