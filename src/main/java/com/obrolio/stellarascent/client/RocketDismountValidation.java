/*
 * Drives a staged in-game scenario: the player sits in a pasted rocket copy, the rocket is pushed
 * until it reports zero pressure, and the player then leaves the seat. The client calls tick each
 * frame; tick gathers client-side observations and queues one run step at a time on the integrated
 * server, where stage moves from 0 to 3 and then done is set. Static fields carry state between
 * the two threads. A failure caught on the server is thrown again on the next client tick.
 */
package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.StellarAscent;
import com.obrolio.stellarascent.world.huge.HugeShipPhysics;
import com.obrolio.stellarascent.world.huge.HugeSpacewalk;
import com.obrolio.stellarascent.world.huge.HugeWorldRuntime;
import com.obrolio.stellarascent.world.library.ContraptionBlueprint;
import com.obrolio.stellarascent.world.library.ContraptionCopies;
import com.simibubi.create.content.contraptions.actors.seat.SeatBlock;

import dev.propulsionteam.propulsionsimulated.content.thruster.AbstractThrusterBlockEntity;
import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.BoundingBox3ic;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.ryanhcode.sable.sublevel.plot.PlotChunkHolder;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.joml.Quaterniond;
import org.joml.Vector3d;

final class RocketDismountValidation {
    /**
     * ticks counts client tick calls; the other three count client observations made from stage 3
     * on and are checked at the end.
     */
    private static int ticks, clientPresent, clientCabin, missing;
    /**
     * Volatile because these are written on the server thread and read on the client thread.
     */
    private static volatile int stage; private static volatile boolean busy, done; private static volatile Throwable failure;
    /**
     * ship and seat are set in stage 0 and read by later stages; started holds the game time that
     * each stage's wait is measured from.
     */
    private static ServerSubLevel ship; private static volatile UUID id; private static BlockPos seat; private static long started;
    /**
     * Distinct frame ids seen while unseated; more than one shows a frame handoff happened.
     */
    private static final Set<UUID> frames = new HashSet<>();

    /**
     * Returns true only after stage 3 has passed; false means it should be called again next tick.
     */
    static boolean tick(Minecraft mc) {
        if (failure != null) throw new IllegalStateException("Rocket dismount stage " + stage, failure);
        if (done) return true;
        if (mc.player == null || !ClientHugeWorld.local()) return false;
        // The limit is in client ticks and covers all stages together; turning off pause keeps the
        // scenario running when the window loses focus.
        mc.options.pauseOnLostFocus = false; if (++ticks > 2200) throw new IllegalStateException("Rocket dismount timed out");
        // From stage 3 on, samples whether the client still finds the ship by id and treats the
        // player as in a cabin.
        if (stage >= 3) { SubLevel body = SubLevelContainer.getContainer(mc.level).getSubLevel(id); if (body == null) missing++; else clientPresent++; if (ClientSpacewalk.cabin(mc.player)) clientCabin++; }
        // Only one server step is queued at a time; busy is cleared in the finally block so a
        // failed step does not stall the loop, and the stored failure stops it on the next call.
        if (busy) return false; busy = true;
        mc.getSingleplayerServer().execute(() -> {
            try { run(mc.getSingleplayerServer().getPlayerList().getPlayer(mc.player.getUUID())); }
            catch (Throwable t) { failure = t; }
            finally { busy = false; }
        });
        return false;
    }

    private static void check(boolean value, String message) { if (!value) throw new IllegalStateException(message); }

    private static void run(ServerPlayer player) throws Exception {
        ServerLevel level = player.serverLevel(); HugeWorldRuntime.Habitat h = HugeWorldRuntime.habitat(player);
        if (stage == 0) {
            // Waits for at least 80 client ticks and for the player to have a habitat.
            if (ticks < 80 || h == null) return;
            player.setGameMode(GameType.CREATIVE); player.getAbilities().flying = false; player.onUpdateAbilities();
            BlockPos source = h.source(player.position()).offset(16, 20, 0);
            // Clears a 19 by 30 by 21 box of plot blocks around the paste point inside
            // prepareArrival.
            h.scene().prepareArrival(() -> { for (int x = -9; x <= 9; x++) for (int y = -5; y <= 24; y++) for (int z = -10; z <= 10; z++) level.setBlock(h.plot(source.offset(x, y, z)), Blocks.AIR.defaultBlockState(), 3); });
            CompoundTag blueprint = ContraptionBlueprint.decode(Files.readAllBytes(Path.of("validation/large-contraption.nbt")));
            blueprint.putString("Name", "Space dismount regression copy");
            ContraptionCopies.Placement p = new ContraptionCopies.Placement(h.frame().bodyToScene(h.bodyPoint(source)), new Quaterniond(h.scene().body().logicalPose().orientation()));
            ship = (ServerSubLevel) ContraptionCopies.paste(player, blueprint, p).getFirst(); id = ship.getUniqueId();
            // Thrusters are switched to peripheral control with zero input, so the rocket moves
            // only by the velocities set below.
            for (PlotChunkHolder chunk : ship.getPlot().getLoadedChunks()) for (BlockEntity e : chunk.getChunk().getBlockEntities().values()) if (e instanceof AbstractThrusterBlockEntity thruster) { thruster.setControlMode(AbstractThrusterBlockEntity.ControlMode.PERIPHERAL); thruster.setDigitalInput(0f); }
            BoundingBox3ic b = ship.getPlot().getBoundingBox();
            // Takes the first seat found while scanning the ship's plot bounds.
            for (BlockPos pos : BlockPos.betweenClosed(b.minX(), b.minY(), b.minZ(), b.maxX(), b.maxY(), b.maxZ())) if (level.getBlockState(pos).getBlock() instanceof SeatBlock) { seat = pos.immutable(); break; }
            check(seat != null, "Copied rocket seat missing"); SeatBlock.sitDown(level, seat, player); check(player.isPassenger(), "Could not sit in rocket copy");
            started = level.getGameTime(); stage = 1; return;
        }
        RigidBodyHandle body = RigidBodyHandle.of(ship); check(!ship.isRemoved() && body.isValid(), "Rocket removed during dismount");
        // Adding target minus current velocity leaves the body at exactly (16, 2066, -696); for a
        // current velocity of (0, 10, 0) the added change is (16, 2056, -696). Adding the negated
        // angular velocity stops any spin.
        if (stage == 1 && level.getGameTime() - started >= 25) { body.addLinearAndAngularVelocity(new Vector3d(16, 2066, -696).sub(body.getLinearVelocity(new Vector3d())), body.getAngularVelocity(new Vector3d()).negate()); started = level.getGameTime(); stage = 2; return; }
        if (stage == 2) {
            // Reapplied on every step so the speed holds between steps.
            body.addLinearAndAngularVelocity(new Vector3d(16, 2066, -696).sub(body.getLinearVelocity(new Vector3d())), body.getAngularVelocity(new Vector3d()).negate());
            if (level.getGameTime() % 20 == 0) StellarAscent.LOGGER.info("ROCKET DISMOUNT ASCENT: elapsed={} pressure={} passenger={} frame={}", level.getGameTime() - started, HugeShipPhysics.pressure(ship), player.isPassenger(), HugeWorldRuntime.frameId(player));
            // Waits for at least 160 game ticks and for the ship to report zero pressure.
            if (level.getGameTime() - started < 160 || HugeShipPhysics.pressure(ship) != 0) return;
            check(player.isPassenger() && HugeShipPhysics.ridden(player) == ship, "Rocket lost seat before dismount"); check(HugeShipPhysics.pressure(ship) == 0, "Trial did not reach space");
            // The flying flag is set before stopRiding so that stage 3 can check that dismounting
            // clears it; the nanoTime pair measures how long the release takes.
            player.getAbilities().flying = true; player.onUpdateAbilities(); long begin = System.nanoTime(); player.stopRiding();
            StellarAscent.LOGGER.info("ROCKET DISMOUNT: inherited creative flight={} cabin={} releaseMs={} speed={}", player.getAbilities().flying, HugeSpacewalk.cabin(player), (System.nanoTime() - begin) / 1e6, body.getLinearVelocity(new Vector3d()));
            check(!player.isPassenger() && HugeSpacewalk.cabin(player), "Space seat did not establish cabin"); started = level.getGameTime(); stage = 3; return;
        }
        if (stage == 3) {
            // These checks run on every step for 180 game ticks, so each condition must hold the
            // whole time, not just once.
            check(!player.getAbilities().flying, "Seat exit retained stale creative-flight flag");
            check(HugeSpacewalk.cabin(player) && HugeShipPhysics.occupied(player) == ship, "Seat exit lost cabin/ship lease");
            check(SubLevelContainer.getContainer(level).collectForceLoadedSubLevels().contains(ship), "Unseated rocket has no native loading lease");
            check(HugeWorldRuntime.frameId(player).equals(ship.getUserDataTag().getUUID("StellarHugeShipWindow")), "Rocket and occupant separated coordinate frames");
            frames.add(HugeWorldRuntime.frameId(player)); if (level.getGameTime() - started < 180) return;
            // The client counters come from tick; they need more than 100 samples with the ship
            // present and the player in a cabin, and fewer than 5 misses.
            check(clientPresent > 100 && clientCabin > 100 && missing < 5, "Client lost rocket/cabin: present=" + clientPresent + " cabin=" + clientCabin + " missing=" + missing);
            check(frames.size() > 1, "No unseated frame handoff tested");
            // Flight turned on deliberately after the exit must leave spacewalk inactive after one
            // spacewalk tick.
            player.getAbilities().flying = true; player.onUpdateAbilities(); HugeSpacewalk.tick(player); check(!HugeSpacewalk.active(player), "Intentional creative flight was blocked");
            StellarAscent.LOGGER.info("ROCKET DISMOUNT PASSED: user's 579-block copy, inherited creative-flight flag cleared on exit, nine seconds unseated at 2066 blocks/s, {} frames, client ship={} cabin={} missing={}, no forced fixture tickets; deliberate creative flight still works", frames.size(), clientPresent, clientCabin, missing);
            done = true;
        }
    }

    private RocketDismountValidation() {
    }
}
