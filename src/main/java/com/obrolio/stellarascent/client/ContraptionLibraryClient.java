/*
 * Runs the client side of a saved-contraption library. Each user action starts one operation under
 * a fresh request id. The operation either runs file work on a single background thread or
 * exchanges packets with the server. Background results come back through Minecraft's execute, so
 * the shared static fields (entries, selected, status, busy) are only changed on the client
 * thread. A result is dropped if the request id has changed since the work began. Server replies
 * must match that request id and the connection captured at the start. A client tick sends queued
 * upload packets one at a time and ends operations that stall or lose their connection.
 */
package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.network.LibraryActionPacket;
import com.obrolio.stellarascent.network.LibraryReplyPacket;
import com.obrolio.stellarascent.world.library.ContraptionBlueprint;
import com.obrolio.stellarascent.world.library.ContraptionLibraryFiles;
import com.obrolio.stellarascent.world.library.ContraptionLibraryFiles.Entry;
import com.obrolio.stellarascent.world.library.LibraryOperations;
import com.obrolio.stellarascent.world.library.LibraryTransfer;

import dev.ryanhcode.sable.Sable;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.world.phys.HitResult;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/** Main-thread authority for library packets, file snapshots, and incremental spawning. */
@SuppressWarnings("IOResource")
@EventBusSubscriber(modid = "stellarascent", value = Dist.CLIENT)
public final class ContraptionLibraryClient {
    /**
     * One daemon worker thread runs all library file work in submission order, away from the
     * client thread, without keeping the process alive on exit.
     */
    private static final ExecutorService IO = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "Stellar contraption library");
        t.setDaemon(true);
        return t;
    });
    /**
     * Always replaced with a new list, never changed in place; it is volatile because it is
     * assigned from results built on the worker thread and read by the screen every frame.
     */
    static volatile List<Entry> entries = List.of();
    static UUID selected;
    static String status = "";
    /**
     * True from begin until finish; the screen disables its editing controls while it is set.
     */
    static boolean busy;
    /**
     * pasting marks an upload operation; cancelling is set once a cancel has been sent, so it is
     * sent at most once per operation.
     */
    private static boolean pasting, cancelling;
    /**
     * Id of the operation in flight, null when idle; callbacks and replies carrying any other id
     * are ignored.
     */
    private static UUID request;
    /**
     * Reassembles the data chunks of a save reply; cleared when complete and by begin and finish.
     */
    private static LibraryTransfer incoming;
    /**
     * Upload packets waiting to be sent, drained one per client tick.
     */
    private static final ArrayDeque<LibraryActionPacket> outgoing = new ArrayDeque<>();
    /**
     * Connection at the time begin ran, compared by reference to detect a disconnect or a new
     * server.
     */
    private static ClientPacketListener connection;
    /**
     * Timestamps from LibraryOperations.now(); tick compares them with an idle limit and an
     * overall limit.
     */
    private static long started, activity;

    /**
     * Builds a fresh file accessor on each call, rooted under the game directory rather than a
     * world folder.
     */
    static ContraptionLibraryFiles files() {
        return new ContraptionLibraryFiles(
                Minecraft.getInstance().gameDirectory.toPath().resolve("stellarascent/contraptions"));
    }

    /** Opens the library screen for creative players, targeting the contraption under the camera ray. */
    public static void open() {
        Minecraft mc = Minecraft.getInstance();
        // Only creative players can open the library, and it does not stack on itself.
        if (mc.player == null || !mc.player.isCreative()) return;
        if (mc.screen instanceof ContraptionLibraryScreen) return;
        UUID target = null;
        // The camera ray is swapped in only for this pick and restored in finally, even if picking
        // throws.
        var ray = StaffTargeting.enterCameraRay(mc);
        try {
            // Picks up to 96 blocks along the view without stopping at fluids; only an ordinary
            // contraption hit sets the save target.
            HitResult hit = mc.player.pick(96, 1, false);
            if (StaffTargeting.ordinaryContraption(hit)) {
                target = Sable.HELPER.getContainingClient(hit.getLocation()).getUniqueId();
            }
        } finally {
            PlanetPickRay.restore(ray);
        }
        mc.setScreen(new ContraptionLibraryScreen(target));
        // Reloading is itself a local operation, so it is skipped while another operation holds
        // busy.
        if (!busy) reload();
    }

    /** Accepts only the current connection's currently pending operation. */
    public static void receive(LibraryReplyPacket reply) {
        Minecraft mc = Minecraft.getInstance();
        // Kinds: 0 open, 1 progress text, 2 data chunk, 3-5 final result
        if (reply.kind() == 0) {
            open();
            return;
        }
        // Replies for an older request or from a different connection are dropped silently.
        if (!Objects.equals(request, reply.request()) || mc.getConnection() != connection) return;
        try {
            // Every accepted reply counts as activity and resets the idle timeout in tick.
            activity = LibraryOperations.now();
            if (reply.kind() == 1) {
                status = reply.text();
            } else if (reply.kind() == 4
                    || reply.kind() == 3
                    || reply.kind() == 5) {
                finish(reply.text());
            } else if (reply.kind() == 2) {
                // The first chunk creates the transfer with the announced total size.
                if (incoming == null) incoming = new LibraryTransfer(
                        reply.request(), reply.total(), LibraryOperations.now());
                // When append reports the buffer complete, decoding and saving move to the worker
                // thread.
                if (incoming.append(reply.request(), reply.total(), reply.offset(), reply.data(), LibraryOperations.now())) {
                    byte[] bytes = incoming.complete(); incoming = null;
                    // The current request is captured so the later client-thread step can tell
                    // whether the user has started something else.
                    UUID operation = request;
                    IO.execute(() -> {
                        try {
                            var blueprint = ContraptionBlueprint.decode(bytes);
                            // A fresh random id means each save adds a new library entry instead
                            // of overwriting one.
                            UUID id = UUID.randomUUID();
                            files().save(id, blueprint);
                            var list = files().list();
                            mc.execute(() -> {
                                // Skipped if another operation replaced this one while the file
                                // was being written.
                                if (!Objects.equals(request, operation)) return;
                                selected = id; entries = list;
                                finish("Saved " + blueprint.getString("Name")
                                        + ". Available in all your worlds.");
                                refresh();
                            });
                        } catch (Exception e) { error(operation, e); }
                    });
                }
            }
        } catch (Exception e) { finish(message(e)); }
    }

    static void reload() { local(() -> files().list(), "Library ready."); }

    static void save(UUID target, String name) {
        // target is null when no contraption was under the camera ray as the screen opened.
        if (busy || target == null) return;
        try {
            // Normalising the name happens before begin, so if it throws, finish only posts the
            // message.
            name = ContraptionBlueprint.name(name);
            begin("Copying the targeted contraption...");
            // Kind 0 asks the server to copy the target; the blueprint comes back as kind 2 chunks
            // under this request id.
            PacketDistributor.sendToServer(new LibraryActionPacket(0,
                    request, target, name, 0, 0, 0, new byte[0]));
        } catch (Exception e) { finish(message(e)); }
    }

    static void paste(Entry entry, int turns) {
        if (busy || entry == null) return;
        begin("Preparing " + entry.summary().name() + "...");
        // Set after begin because begin clears pasting.
        pasting = true;
        UUID operation = request;
        IO.execute(() -> {
            try {
                byte[] bytes = ContraptionBlueprint.encode(files().read(entry.id()));
                Minecraft.getInstance().execute(() -> {
                    // The encode runs on the worker thread, so a cancel or a newer operation may
                    // arrive first; in that case nothing is queued.
                    if (!Objects.equals(request, operation) || cancelling) return;
                    // The blueprint is split into 30000-byte slices, each packet carrying the
                    // total length and its offset. For 70000 bytes the offsets are 0, 30000 and
                    // 60000, and the last slice is 10000 bytes.
                    for (int offset = 0; offset < bytes.length; offset += 30000) {
                        int end = Math.min(bytes.length, offset + 30000);
                        outgoing.add(new LibraryActionPacket(1, operation,
                                new UUID(0, 0), entry.summary().name(), turns,
                                bytes.length, offset, Arrays.copyOfRange(bytes, offset, end)));
                    }
                    status = "Sending contraption...";
                });
            } catch (Exception e) { error(operation, e); }
        });
    }

    static void rename(UUID id, String name) {
        if (!busy) local(() -> { files().rename(id, name); return files().list(); },
                "Renamed contraption.");
    }

    static void delete(UUID id) {
        if (!busy) local(() -> { files().delete(id); return files().list(); },
                "Removed from your library.");
    }

    /**
     * Lets local work throw checked exceptions and return the refreshed entry list.
     */
    @FunctionalInterface private interface Operation { List<Entry> run() throws Exception; }

    /**
     * Runs file work on the worker thread, then installs the returned list on the client thread
     * under the same stale-request guard.
     */
    private static void local(Operation work, String done) {
        if (busy) return;
        begin("Reading library...");
        UUID operation = request;
        IO.execute(() -> {
            try {
                var list = work.run();
                Minecraft.getInstance().execute(() -> {
                    if (!Objects.equals(request, operation)) return;
                    entries = list;
                    // Clears the selection when its entry no longer exists, for example after a
                    // delete.
                    if (selected != null && entries.stream().noneMatch(e -> e.id().equals(selected))) {
                        selected = null;
                    }
                    finish(done); refresh();
                });
            } catch (Exception e) { error(operation, e); }
        });
    }

    /**
     * Cancel is offered only while a paste is running and has not already been cancelled.
     */
    static boolean canCancel() { return busy && pasting && !cancelling; }

    static void cancelSpawn() {
        if (!canCancel()) return;
        // Clearing the queue stops any remaining chunks from going out before the server handles
        // the cancel.
        cancelling = true; outgoing.clear();
        status = "Cancelling spawn..."; activity = LibraryOperations.now();
        try {
            // Kind 2 asks the server to abort the paste; if sending fails, the operation ends
            // locally instead.
            PacketDistributor.sendToServer(new LibraryActionPacket(2,
                    request, new UUID(0, 0), "", 0, 0, 0, new byte[0]));
        } catch (Exception e) { finish("Spawn interrupted. Reopen the tool and try again."); }
    }

    /**
     * Resets all per-operation state. The new request id makes callbacks and replies from earlier
     * operations stale.
     */
    private static void begin(String text) {
        busy = true; pasting = cancelling = false; status = text;
        request = UUID.randomUUID(); started = activity = LibraryOperations.now();
        connection = Minecraft.getInstance().getConnection();
        incoming = null; outgoing.clear();
    }

    /**
     * Nulling request makes any later reply or worker callback for this operation a no-op.
     */
    private static void finish(String text) {
        busy = pasting = cancelling = false; status = text;
        incoming = null; outgoing.clear(); request = null;
    }

    /**
     * Posts the failure to the client thread, and reports it only if that operation is still
     * current.
     */
    private static void error(UUID operation, Exception e) {
        Minecraft.getInstance().execute(() -> {
            if (Objects.equals(request, operation)) finish(message(e));
        });
    }

    /**
     * Falls back to a generic text when the exception carries no message.
     */
    private static String message(Exception e) {
        return e.getMessage() == null ? "Could not complete the library operation." : e.getMessage();
    }

    private static void refresh() {
        // Only an open library screen is refreshed; otherwise the new state is read when one
        // opens.
        if (Minecraft.getInstance().screen instanceof ContraptionLibraryScreen screen) {
            screen.refreshSelection();
        }
    }

    @SubscribeEvent public static void tick(ClientTickEvent.Post event) {
        if (!busy) return;
        Minecraft mc = Minecraft.getInstance();
        // A changed connection means replies for this operation can no longer arrive.
        if (mc.getConnection() != connection) {
            finish("Operation interrupted. Reopen the library and try again."); return;
        }
        long now = LibraryOperations.now();
        // The operation times out after 60000 units of now() without activity, or 120000 in total.
        if (now - activity > 60_000 || now - started > 120_000) {
            // The cancel is sent before finish, because finish clears pasting and the request id
            // that the cancel packet carries.
            if (pasting && !cancelling) cancelSpawn();
            finish("Operation timed out. Reopen the library and try again."); return;
        }
        try {
            if (!outgoing.isEmpty()) {
                // One packet per tick throttles uploads: a three-chunk blueprint takes three ticks
                // to send, and each send counts as activity.
                PacketDistributor.sendToServer(outgoing.removeFirst());
                activity = now;
            }
        } catch (Exception e) { if (pasting) cancelSpawn(); finish(message(e)); }
    }

    private ContraptionLibraryClient() {
    }
}
