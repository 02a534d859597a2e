/*
 * Runs a singleplayer check of the contraption library's upload recovery as a state machine,
 * advanced one step per call of tick, which returns true only after the last stage passes.
 * Client-side steps send real LibraryActionPacket fragments, press screen buttons and read the
 * ContraptionLibraryClient status. Server-side checks run on the integrated server thread through
 * owner and report back through the volatile failure, ready and checked flags. Private members on
 * both sides (begin, pasting, request, UPLOADS, expire) are reached by reflection. Each stage
 * waits for its tick count or a flag before it acts, and next then moves on.
 */
package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.StellarAscent;
import com.obrolio.stellarascent.network.LibraryActionPacket;
import com.obrolio.stellarascent.world.ModItems;
import com.obrolio.stellarascent.world.library.ContraptionBlueprint;
import com.obrolio.stellarascent.world.library.ContraptionLibraryFiles;
import com.obrolio.stellarascent.world.library.ContraptionLibraryServer;
import com.obrolio.stellarascent.world.library.LibraryOperations;

import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.network.PacketDistributor;

/** Drives the contraption library upload, cancel and retry recovery paths in singleplayer through real packets. */
final class LibraryRecoveryValidation {
    /**
     * Index of the current step; only next advances it.
     */
    private static int stage;
    /**
     * Ticks spent in the current stage; next resets it, and more than 500 in one stage fails the
     * run.
     */
    private static int ticks;
    /**
     * Written by owner on the server thread when an action throws, then rethrown on the client
     * thread at the next tick, hence volatile.
     */
    private static volatile Throwable failure;
    /**
     * Gate that a server-thread task sets once its checks finish, so the following stage does not
     * act before them.
     */
    private static volatile boolean checked;
    /**
     * Set once stage 0's server task has given the item and taken the first ship count.
     */
    private static volatile boolean ready;
    /**
     * Blueprint saved in stage 0; later stages re-read and re-encode its file by id.
     */
    private static ContraptionLibraryFiles.Entry entry;
    /**
     * Paste request id that start copies out of ContraptionLibraryClient.
     */
    private static UUID request;
    /**
     * Server sub-level count used as the baseline for ship-creation checks.
     */
    private static int count;

    /**
     * Called once per client tick and runs at most one stage branch. Any exception, including a
     * failed require, is rethrown wrapped with the stage number.
     */
    static boolean tick(Minecraft mc) {
        // A server-side failure surfaces here on the client thread one or more ticks after it
        // happened.
        if (failure != null) throw new IllegalStateException("Library recovery stage " + stage, failure);
        if (++ticks > 500) {
            throw new IllegalStateException("Library recovery timed out stage " + stage + ": "
                    + ContraptionLibraryClient.status);
        }
        try {
            if (stage == 0) {
                // The fixture file lives under the game directory, so a missing file aborts the
                // run at stage 0.
                CompoundTag tag = ContraptionBlueprint.decode(
                        Files.readAllBytes(mc.gameDirectory.toPath().resolve("validation/missile-1.nbt")));
                tag.putString("Name", "Recovery missile");
                UUID id = UUID.randomUUID();
                // A fresh UUID, made the only listed and selected entry, makes Paste selected act
                // on this blueprint.
                ContraptionLibraryClient.files().save(id, tag);
                entry = new ContraptionLibraryFiles.Entry(id, ContraptionBlueprint.inspect(tag));
                ContraptionLibraryClient.entries = List.of(entry);
                ContraptionLibraryClient.selected = id;
                // Runs on the server thread because it changes the server player; ready tells
                // stage 1 when this has finished.
                owner(mc, () -> {
                    ServerPlayer p = player(mc);
                    p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.CONTRAPTION_LIBRARY.get()));
                    count = ships(p);
                    ready = true;
                });
                next();
            } else if (stage == 1 && ready && ticks > 10) {
                open(mc);
                start("Interrupted upload");
                // Sends only offset 0 of a declared 2-byte upload, so the server holds an
                // incomplete upload under request.
                send(1, request, 2, 0, new byte[]{1});
                next();
            } else if (stage == 2 && ticks == 10) {
                owner(mc, () -> require(upload(player(mc), request), "partial upload registered"));
                // A fragment at offset 1 for an unrelated random request must not complete or
                // replace the pending one.
                send(1, UUID.randomUUID(), 2, 1, new byte[]{2});
            } else if (stage == 2 && ticks == 20) {
                owner(mc, () -> require(upload(player(mc), request), "stale fragment must not discard current upload"));
                press(mc, "Cancel spawn");
                next();
            } else if (stage == 3 && !ContraptionLibraryClient.busy) {
                require(ContraptionLibraryClient.status.contains("cancelled"), "cancel acknowledgement: "
                        + ContraptionLibraryClient.status);
                // Copied to a local because start below replaces request before the queued server
                // check runs.
                UUID cancelled = request;
                owner(mc, () -> require(!upload(player(mc), cancelled), "cancel releases upload"));
                start("Expired upload");
                send(1, request, 2, 0, new byte[]{1});
                next();
            } else if (stage == 4 && ticks == 15) {
                owner(mc, () -> {
                    require(upload(player(mc), request), "second upload registered");
                    // expire is private, so it is called by reflection with a clock 31_001 past
                    // LibraryOperations.now(); stage 5 then expects a timed-out reply without real
                    // waiting.
                    Method method = ContraptionLibraryServer.class.getDeclaredMethod("expire",
                            MinecraftServer.class, long.class);
                    method.setAccessible(true);
                    method.invoke(null, player(mc).server, LibraryOperations.now() + 31_001L);
                });
                next();
            } else if (stage == 5 && !ContraptionLibraryClient.busy) {
                require(ContraptionLibraryClient.status.contains("timed out"),
                        "expired upload sends terminal reply: " + ContraptionLibraryClient.status);
                start("Bad compressed save");
                // One zero byte declared as the whole upload: complete in size but not a valid
                // blueprint, so the result must not be Pasted.
                send(1, request, 1, 0, new byte[]{0});
                next();
            } else if (stage == 6 && !ContraptionLibraryClient.busy && ticks > 25) {
                require(!ContraptionLibraryClient.status.startsWith("Pasted"), "bad data rejected");
                start("Cancel during decode");
                byte[] bytes = ContraptionBlueprint.encode(ContraptionLibraryClient.files().read(entry.id()));
                UUID pending = request;
                // Cleared so stage 7 waits until the server task below has run.
                checked = false;
                // Both receive calls run inside one server task, so the cancel packet (action 2)
                // follows the full upload with no server tick between them.
                owner(mc, () -> {
                    ServerPlayer p = player(mc);
                    count = ships(p);
                    ContraptionLibraryServer.receive(p, new LibraryActionPacket(1, pending,
                            new UUID(0L, 0L), "Recovery missile", 0, bytes.length, 0, bytes));
                    ContraptionLibraryServer.receive(p, new LibraryActionPacket(2, pending,
                            new UUID(0L, 0L), "", 0, 0, 0, new byte[0]));
                    checked = true;
                });
                next();
            } else if (stage == 7 && checked && !ContraptionLibraryClient.busy && ticks > 25) {
                require(ContraptionLibraryClient.status.contains("cancelled"), "decode cancellation acknowledged");
                UUID pending = request;
                byte[] bytes = ContraptionBlueprint.encode(ContraptionLibraryClient.files().read(entry.id()));
                owner(mc, () -> require(ships(player(mc)) == count, "late decode callback cannot create cancelled ship"));
                // Replays the full blueprint under the already-cancelled request as a real packet;
                // stage 8 checks that no ship appears.
                send(1, pending, bytes.length, 0, bytes);
                next();
            } else if (stage == 8 && ticks > 25) {
                owner(mc, () -> require(ships(player(mc)) == count, "replayed cancelled request cannot create ship"));
                press(mc, "Paste selected");
                // Closing the screen right after pressing paste tests the close path; stage 9
                // accepts a cancel, nothing pending, or a finished paste.
                mc.setScreen(null);
                next();
            } else if (stage == 9 && !ContraptionLibraryClient.busy && ticks > 25) {
                require(ContraptionLibraryClient.status.contains("cancel") || ContraptionLibraryClient.status.contains("No pending spawn")
                        || ContraptionLibraryClient.status.startsWith("Pasted"),
                        "close gets truthful terminal reply: " + ContraptionLibraryClient.status);
                // Reopens the screen and takes a fresh ship baseline for the retries.
                open(mc);
                owner(mc, () -> {
                    count = ships(player(mc));
                    checked = true;
                });
                next();
            } else if (stage == 10 && checked && ticks > 25) {
                press(mc, "Paste selected");
                next();
            } else if (stage == 11 && !ContraptionLibraryClient.busy && ticks > 25) {
                require(ContraptionLibraryClient.status.startsWith("Pasted"),
                        "successful retry: " + ContraptionLibraryClient.status);
                checked = false;
                owner(mc, () -> {
                    require(ships(player(mc)) == count + 1, "one successful retry creates exactly one ship");
                    // The baseline moves up so stage 13 measures only the ship from its own paste.
                    count++;
                    checked = true;
                });
                next();
            } else if (stage == 12 && checked && ticks > 25) {
                press(mc, "Paste selected");
                next();
            } else if (stage == 13 && !ContraptionLibraryClient.busy && ticks > 25) {
                require(ContraptionLibraryClient.status.startsWith("Pasted"), "second paste: "
                        + ContraptionLibraryClient.status);
                checked = false;
                owner(mc, () -> {
                    require(ships(player(mc)) == count + 1, "repeat paste creates one ship");
                    checked = true;
                });
                next();
            } else if (stage == 14 && checked) {
                ContraptionLibraryScreen s = (ContraptionLibraryScreen) mc.screen;
                // Ticking first lets the screen refresh button state before the active flag is
                // read.
                s.tick();
                require(s.children().stream().anyMatch(w -> w instanceof Button b
                        && b.getMessage().getString().equals("Paste selected") && b.active),
                        "paste button enabled after terminal reply");
                Screenshot.grab(mc.gameDirectory, "library-recovered.png", mc.getMainRenderTarget(), m -> {});
                mc.setScreen(null);
                StellarAscent.LOGGER.info("LIBRARY RECOVERY PASSED: real packet upload, stale fragment isolation, "
                        + "cancel acknowledgement, expiry notification, bad decode recovery, late decode cancellation, "
                        + "replay isolation, close/reopen, two successful GUI retries");
                return true;
            }
        } catch (Exception e) { throw new IllegalStateException("Library recovery stage " + stage, e); }
        return false;
    }

    /**
     * Every stage change also restarts the per-stage tick count and timeout.
     */
    private static void next() { stage++; ticks = 0; }
    private static void open(Minecraft mc) { mc.setScreen(new ContraptionLibraryScreen(null)); }
    /**
     * Sets up a paste the way the GUI does, but sends no data: it calls the client's private begin
     * with the status text, forces pasting on, then reads the client's request field into request
     * for later packets.
     */
    private static void start(String text) throws Exception {
        Method m = ContraptionLibraryClient.class.getDeclaredMethod("begin", String.class);
        m.setAccessible(true);
        m.invoke(null, text);
        Field f = ContraptionLibraryClient.class.getDeclaredField("pasting");
        f.setAccessible(true);
        f.setBoolean(null, true);
        f = ContraptionLibraryClient.class.getDeclaredField("request");
        f.setAccessible(true);
        request = (UUID) f.get(null);
    }
    /**
     * Sends one real packet to the integrated server; total is the declared full size and offset
     * is where bytes start, so total 2, offset 0 and one byte leave the upload half filled.
     */
    private static void send(int action, UUID id, int total, int offset, byte[] bytes) {
        PacketDistributor.sendToServer(new LibraryActionPacket(action, id, new UUID(0L, 0L), "Recovery missile",
                0, total, offset, bytes));
    }
    /**
     * True only when the server's private UPLOADS map has an entry under the player's UUID whose
     * request() equals id; no entry gives false. Runs on the server thread via owner.
     */
    private static boolean upload(ServerPlayer p, UUID id) throws Exception {
        Field f = ContraptionLibraryServer.class.getDeclaredField("UPLOADS");
        f.setAccessible(true);
        Map<?, ?> map = (Map<?, ?>) f.get(null);
        Object value = map.get(p.getUUID());
        if (value == null) return false;
        Method m = value.getClass().getDeclaredMethod("request");
        m.setAccessible(true);
        return id.equals(m.invoke(value));
    }
    /**
     * The number of sub-levels in the player's level stands in for the number of spawned ships.
     */
    private static int ships(ServerPlayer p) {
        return SubLevelContainer.getContainer((Level) p.level()).getAllSubLevels().size();
    }
    /**
     * Queues the action on the integrated server; a throwable is stored in failure instead of
     * thrown there, so tick rethrows it on the client.
     */
    private static void owner(Minecraft mc, Action action) {
        mc.getSingleplayerServer().execute(() -> {
            try { action.run(); } catch (Throwable t) { failure = t; }
        });
    }
    /**
     * Looks up the server-side player that shares the client player's UUID.
     */
    private static ServerPlayer player(Minecraft mc) {
        return mc.getSingleplayerServer().getPlayerList().getPlayer(mc.player.getUUID());
    }
    /**
     * Ticks the screen, then presses the first button whose label matches exactly; it fails if
     * that button is disabled or if no button matches.
     */
    private static void press(Minecraft mc, String text) {
        ContraptionLibraryScreen s = (ContraptionLibraryScreen) mc.screen;
        s.tick();
        for (GuiEventListener w : s.children()) if (w instanceof Button b && b.getMessage().getString().equals(text)) {
            require(b.active, "disabled " + text);
            b.onPress();
            return;
        }
        throw new IllegalStateException("Missing " + text);
    }
    private static void require(boolean b, String message) { if (!b) throw new IllegalStateException(message); }
    /**
     * Like Runnable but allows checked exceptions, so reflective calls can run inside owner.
     */
    private interface Action { void run() throws Exception; }
    private LibraryRecoveryValidation() {}
}
