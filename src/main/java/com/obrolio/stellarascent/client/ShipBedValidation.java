/*
 * Drives a sleep-and-wake test aboard a ship in stages, one step per client tick, and returns true
 * once it has passed. Stage 0 schedules a server task that builds a small ship with a bed and puts
 * the server player to sleep in it. Stage 1 presses the sleep screen's leave button on the client.
 * Stage 2 has the server record the wake state, the saved ship spawn and the wake distance. Stage
 * 3 checks those readings. The volatile fields carry results from the server task to the client
 * tick, so each stage waits for the flag its task sets.
 */
package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.StellarAscent;
import com.obrolio.stellarascent.world.huge.HugeWorldRuntime;

import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.ticket.SubLevelLoadingTicketType;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.InBedChatScreen;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Unit;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaterniond;
import org.joml.Vector3d;

/**
 * Sleeps in a bed aboard a ship and leaves it through the sleep screen: the bed is remembered as
 * the player's ship spawn, the client leaves bed at once, and the player wakes beside the bed in
 * the ship's own frame.
 */
final class ShipBedValidation {
    /**
     * Only the client tick touches these; ticks goes back to 0 at each stage change, so every
     * delay counts from the previous step.
     */
    private static int stage, ticks;
    private static volatile Throwable failure;
    private static volatile boolean ready, checked, woke, remembered;
    private static volatile double wakeDistance = Double.NaN;
    private static volatile UUID shipId;
    private static BlockPos bed;

    static boolean tick(Minecraft mc) {
        // stage is advanced as soon as a task is scheduled, so a failure in the stage 0 build is
        // reported as stage 1.
        if (failure != null) throw new IllegalStateException("Ship bed fixture stage " + stage, failure);
        if (stage == 4) return true;
        // Without a player or an integrated server the tick is not counted, so delays measure only
        // ticks where the test can act.
        if (mc.player == null || mc.getSingleplayerServer() == null) return false;
        ticks++;
        // Fires on the 21st counted tick, once, because stage moves to 1 straight after.
        if (stage == 0 && ticks > 20) {
            run(mc, p -> {
                ServerSubLevelContainer container = SubLevelContainer.getContainer(p.serverLevel());
                Vector3d target = new Vector3d(p.getX() + 4, p.getY() + 1, p.getZ() + 4);
                var habitat = HugeWorldRuntime.habitat(p);
                // Copies the habitat body's orientation when the player has a habitat; otherwise
                // the ship gets the identity rotation.
                Quaterniond orientation = habitat == null ? new Quaterniond()
                        : new Quaterniond(habitat.scene().body().logicalPose().orientation());
                ServerSubLevel ship = (ServerSubLevel) container.allocateNewSubLevel(
                        new Pose3d(target, orientation, new Vector3d(), new Vector3d(1)));
                ship.setName("Ship bed fixture");
                // The force-load ticket keeps the new ship loaded while the player sleeps in it.
                container.addForceLoadTicket(ship, SubLevelLoadingTicketType.COMMAND_FORCED, Unit.INSTANCE);
                ChunkPos chunk = ship.getPlot().getCenterChunk();
                // Blocks can only be placed once this chunk exists, so it must be created before
                // the deck.
                ship.getPlot().newEmptyChunk(chunk);
                // A 3x4 iron deck with a bed across it, head to the north.
                BlockPos base = new BlockPos(chunk.getMinBlockX() + 4, 32, chunk.getMinBlockZ() + 4);
                for (int x = 0; x < 3; x++) for (int z = 0; z < 4; z++)
                    p.serverLevel().setBlock(base.offset(x, 0, z), Blocks.IRON_BLOCK.defaultBlockState(), 3);
                // The head sits on deck cell (1, 1) and the foot one block south on (1, 2), so
                // both halves rest on the 3x4 deck.
                bed = base.offset(1, 1, 1);
                p.serverLevel().setBlock(bed, Blocks.RED_BED.defaultBlockState().setValue(BedBlock.FACING, Direction.NORTH).setValue(BedBlock.PART, BedPart.HEAD), 3);
                p.serverLevel().setBlock(bed.south(), Blocks.RED_BED.defaultBlockState().setValue(BedBlock.FACING, Direction.NORTH), 3);
                shipId = ship.getUniqueId();
                p.getAbilities().flying = false;
                p.onUpdateAbilities();
                p.setDeltaMovement(Vec3.ZERO);
                var result = p.startSleepInBed(bed);
                // An empty right side of the result means sleeping was refused, and the fixture
                // stops there.
                if (result.right().isEmpty()) throw new IllegalStateException("Could not enter the ship bed: " + result);
                // Set last, so stage 1 cannot act before the whole build and sleep have run.
                ready = true;
            });
            stage = 1;
            ticks = 0;
        }
        // Needs the server task to be done and more than 60 ticks since it was scheduled, which
        // leaves time for the sleep screen to open.
        if (stage == 1 && ready && ticks > 60) {
            if (!mc.player.isSleeping() || !(mc.screen instanceof InBedChatScreen))
                throw new IllegalStateException("Client is not asleep in the ship bed");
            // Finds the button by comparing its label with the translated stop-sleeping text;
            // orElseThrow fails the test if no such button exists.
            var leave = mc.screen.children().stream().filter(w -> w instanceof Button b
                    && b.getMessage().getString().equals(Component.translatable("multiplayer.stopSleeping").getString()))
                    .findFirst().orElseThrow();
            ((Button) leave).onPress();
            // Checked right after the press, before any server reply, so the client itself must
            // leave the sleeping state.
            if (mc.player.isSleeping()) throw new IllegalStateException("Leaving the ship bed did not wake the client at once");
            stage = 2;
            ticks = 0;
        }
        if (stage == 2 && ticks == 30) {
            run(mc, p -> {
                woke = !p.isSleeping();
                // A missing compound reads as empty, so an unset ship spawn gives remembered =
                // false.
                var spawn = p.getPersistentData().getCompound("StellarAscentUniverseTravel").getCompound("ShipSpawn");
                remembered = spawn.hasUUID("Ship") && spawn.getUUID("Ship").equals(shipId);
                var ship = SubLevelContainer.getContainer(p.serverLevel()).getSubLevel(shipId);
                Vector3d local = ship == null ? null : ship.logicalPose().transformPositionInverse(new Vector3d(p.getX(), p.getY(), p.getZ()));
                // The player stands either in the ship's plot itself or in the world beside the
                // ship; the nearer reading of the two frames counts.
                double plot = p.position().distanceTo(Vec3.atCenterOf(bed));
                // Takes the smaller of the two readings: for example 3.2 blocks in plot space and
                // 0.8 in the ship frame gives 0.8.
                wakeDistance = local == null ? plot : Math.min(plot, local.distance(bed.getX() + .5, bed.getY() + .5, bed.getZ() + .5));
                checked = true;
            });
            stage = 3;
        }
        if (stage == 3 && checked) {
            if (!woke) throw new IllegalStateException("Server player still asleep after leaving the ship bed");
            if (!remembered) throw new IllegalStateException("Ship bed was not remembered as the ship spawn");
            // The player must wake within 10 blocks of the bed.
            if (!(wakeDistance < 10)) throw new IllegalStateException("Woke " + wakeDistance + " blocks from the ship bed");
            StellarAscent.LOGGER.info("SHIP BED PASSED: slept aboard {}, remembered as ship spawn, woke {} blocks from the bed", shipId, wakeDistance);
            stage = 4;
            return true;
        }
        return false;
    }

    /** Runs on the integrated server thread with the server's player; failures surface on the next tick. */
    private static void run(Minecraft mc, Consumer<ServerPlayer> action) {
        // The UUID is read on the client thread; the server task looks up its own player by that
        // UUID.
        UUID id = mc.player.getUUID();
        mc.getSingleplayerServer().execute(() -> {
            try { action.accept(mc.getSingleplayerServer().getPlayerList().getPlayer(id)); }
            catch (Throwable t) { failure = t; }
        });
    }

    private ShipBedValidation() {}
}
