package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.StellarAscent;
import com.obrolio.stellarascent.network.HandPushPacket;
import com.obrolio.stellarascent.world.library.ContraptionLibraryFiles;
import com.obrolio.stellarascent.world.library.ContraptionLibraryValidation;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Drives the contraption library through the client: the server builds the source craft, the
 * client copies it into the local library, pastes it back as "Cross-world spacecraft", and the
 * server checks the copy. In the space variant the player then pushes off the pasted hull and
 * the push must come back to the client.
 */
final class LibraryClientValidation {
    private static final String NAME = "Cross-world spacecraft";
    private static int stage;
    private static int ticks;
    private static volatile Throwable failure;
    private static volatile ContraptionLibraryValidation.Target source;
    private static volatile ContraptionLibraryValidation.Target copy;
    private static volatile boolean pushed;
    private static ContraptionLibraryFiles.Entry entry;

    /** The client received the impulse of a hand push (space variant only). */
    static void handPushReceived() { pushed = true; }

    /**
     * Moves at most one stage per call and returns true once the run passes. ticks counts from the
     * start of the current stage because next() resets it. The 600-tick timeout and the waits of
     * 10 or 20 ticks therefore apply to each stage separately.
     */
    static boolean tick(Minecraft mc) {
        // A failure stored by the server thread is rethrown here, tagged with the stage current at
        // this check.
        if (failure != null) throw new IllegalStateException("Library client stage " + stage, failure);
        if (mc.player == null || mc.getSingleplayerServer() == null) return false;
        // One stage may take at most 600 ticks (30 s).
        if (++ticks > 600) throw new IllegalStateException("Library client timed out stage " + stage + ": " + ContraptionLibraryClient.status);
        UUID id = mc.player.getUUID();
        if (stage == 0 && ticks > 20) {
            // prepare runs later on the server thread, so stage 1 waits for source to become
            // non-null.
            server(mc, () -> source = ContraptionLibraryValidation.prepare(player(mc, id), false));
            next();
        } else if (stage == 1 && source != null && !ContraptionLibraryClient.busy && ticks > 10) {
            ContraptionLibraryClient.save(source.body(), NAME);
            next();
        } else if (stage == 2 && !ContraptionLibraryClient.busy && ticks > 10) {
            entry = ContraptionLibraryClient.entries.stream()
                    .filter(e -> NAME.equals(e.summary().name())).findFirst().orElse(null);
            if (entry == null) {
                // The save reply reloads the list; ask again once if it has not arrived.
                if (ticks % 100 == 0) ContraptionLibraryClient.reload();
                return false;
            }
            try {
                // The saved file is read back and handed to expected before the paste. Any
                // exception fails the run as an unreadable file.
                ContraptionLibraryValidation.expected(ContraptionLibraryClient.files().read(entry.id()));
            } catch (Exception e) { throw new IllegalStateException("Library file unreadable", e); }
            ContraptionLibraryClient.selected = entry.id();
            ContraptionLibraryClient.paste(entry, 0);
            next();
        } else if (stage == 3 && !ContraptionLibraryClient.busy && ticks > 10) {
            if (!ContraptionLibraryClient.status.startsWith("Pasted"))
                throw new IllegalStateException("Library paste failed: " + ContraptionLibraryClient.status);
            server(mc, () -> copy = ContraptionLibraryValidation.verify(player(mc, id)));
            next();
        } else if (stage == 4 && copy != null) {
            // Without the property the run ends here. With it, an upward hand push off the copy's
            // point must come back through handPushReceived.
            if (!Boolean.getBoolean("stellarascent.hugeClientLibrarySpace")) return pass();
            // Cleared before sending, so only a push received after this point passes stage 5.
            pushed = false;
            BlockPos hull = copy.point();
            PacketDistributor.sendToServer(new HandPushPacket(hull, Direction.UP));
            next();
        } else if (stage == 5 && pushed) {
            return pass();
        }
        return false;
    }

    private static boolean pass() {
        StellarAscent.LOGGER.info("CONTRAPTION LIBRARY CLIENT PASSED: copied into the local library, pasted back and verified{}",
                Boolean.getBoolean("stellarascent.hugeClientLibrarySpace") ? ", hand push off the copy received" : "");
        // Stage 6 lies past every branch, so no stage action runs again.
        stage = 6;
        return true;
    }

    private static void next() { stage++; ticks = 0; }

    private static ServerPlayer player(Minecraft mc, UUID id) {
        ServerPlayer player = mc.getSingleplayerServer().getPlayerList().getPlayer(id);
        if (player == null) throw new IllegalStateException("No server player");
        return player;
    }

    /** Runs on the integrated server thread; a failure surfaces on the next client tick. */
    private static void server(Minecraft mc, Action action) {
        mc.getSingleplayerServer().execute(() -> {
            // Throwable is caught so that no error stays on the server thread. The volatile field
            // hands it to the next client tick.
            try { action.run(); } catch (Throwable t) { failure = t; }
        });
    }

    @FunctionalInterface
    private interface Action { void run() throws Exception; }

    private LibraryClientValidation() {}
}
