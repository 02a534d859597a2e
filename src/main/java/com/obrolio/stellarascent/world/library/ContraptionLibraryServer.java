/*
 * Runs the server side of a creative-only contraption library, where a player can copy a targeted
 * contraption down to the client or upload a blueprint and paste it into the world. Each request
 * is keyed by the player's UUID plus a per-request UUID. A copy is captured on the server thread,
 * encoded on one background thread and sent back in chunks. A paste is uploaded in chunks into an
 * Upload, decoded on the background thread, queued as a PendingPaste and placed by the tick
 * handler once the space area is ready. Every request ends in terminal, which clears that
 * request's state and caches its outcome so that repeated or cancel packets get the same answer.
 */
package com.obrolio.stellarascent.world.library;

import com.obrolio.stellarascent.StellarAscent;
import com.obrolio.stellarascent.network.LibraryActionPacket;
import com.obrolio.stellarascent.network.LibraryReplyPacket;
import com.obrolio.stellarascent.world.ModItems;
import com.obrolio.stellarascent.world.huge.HugeWorldRuntime;
import com.obrolio.stellarascent.world.huge.SpaceBuilderVelocity;

import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.storage.SubLevelRemovalReason;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

@EventBusSubscriber(modid = "stellarascent")
public final class ContraptionLibraryServer {
    /**
     * A single daemon thread runs encode and decode jobs one at a time, away from the server
     * thread, and does not hold the JVM open at shutdown.
     */
    private static final ExecutorService IO = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "Stellar contraption transfer");
        t.setDaemon(true);
        return t;
    });
    /**
     * The first chunk fixes the name, the rotation and the level, and every later chunk has to
     * match them.
     */
    private record Upload(LibraryTransfer transfer, UUID request, String name, int turns, ServerLevel level) {}
    private record Request(UUID player, UUID request) {}
    /**
     * The final reply for a request, kept until the time in until, which is 60 seconds after the
     * request finished.
     */
    private record Terminal(UUID request, int kind, String message, long until) {}
    /**
     * Holds at most one upload per player, keyed by player UUID.
     */
    private static final Map<UUID, Upload> UPLOADS = new HashMap<>();
    private static final LibraryOperations BUSY = new LibraryOperations();
    /**
     * Insertion order lets the trim at 1024 entries remove the oldest cached result first.
     */
    private static final Map<Request, Terminal> RESULTS = new LinkedHashMap<>();
    /**
     * A decoded blueprint waiting for the space area to be ready. The waiting flag makes sure the
     * "Preparing" reply goes out only once, and ships keeps the bodies that were created so a
     * failure can remove them.
     */
    private static final class PendingPaste {
        final ServerPlayer player;
        final UUID request;
        final CompoundTag blueprint;
        final int turns;
        final ServerLevel level;
        final long deadline;
        boolean waiting;
        List<ServerSubLevel> ships;
        PendingPaste(ServerPlayer p, UUID id, CompoundTag tag, int turns, ServerLevel level, long deadline) {
            this.player = p;
            this.request = id;
            this.blueprint = tag;
            this.turns = turns;
            this.level = level;
            this.deadline = deadline;
        }
    }
    private static final Map<UUID, PendingPaste> PASTES = new HashMap<>();
    /**
     * Records when each player last started a copy or a paste, for a 1000 ms cooldown. The default
     * of -1000 lets a first request through: at now=0 the gap is 0-(-1000)=1000, which is not
     * below 1000.
     */
    private static final Map<UUID, Long> LAST = new HashMap<>();

    /**
     * Checked again at each stage, because a player can leave creative mode or drop the item while
     * a request is running.
     */
    public static boolean permitted(ServerPlayer p) {
        return p.isCreative() && (p.getMainHandItem().is(ModItems.CONTRAPTION_LIBRARY.get())
                || p.getOffhandItem().is(ModItems.CONTRAPTION_LIBRARY.get()));
    }
    public static void open(ServerPlayer p) {
        // Kind 0 with a new random request id opens the library on the client.
        if (permitted(p)) reply(p, 0, UUID.randomUUID(), "");
    }

    /**
     * Callbacks that arrive late, after a cancel, a timeout, a relog or a disconnect, fail this
     * check and stop, because terminal has already answered them.
     */
    private static boolean current(ServerPlayer p, UUID request) {
        return BUSY.owns(p.getUUID(), request) && p.server.getPlayerList().getPlayer(p.getUUID()) == p
                && !p.hasDisconnected();
    }
    /**
     * Only state that belongs to this request id is removed, so a newer request from the same
     * player survives.
     */
    private static void discard(UUID player, UUID request) {
        Upload upload = UPLOADS.get(player);
        if (upload != null && upload.request.equals(request)) UPLOADS.remove(player);
        PendingPaste paste = PASTES.get(player);
        if (paste != null && paste.request.equals(request)) PASTES.remove(player);
        BUSY.finish(player, request);
    }
    private static void terminal(ServerPlayer p, UUID request, int kind, String message) {
        discard(p.getUUID(), request);
        // The request's state is discarded first, then the outcome is cached for 60 seconds so a
        // resent packet or a cancel can replay it.
        RESULTS.put(new Request(p.getUUID(), request), new Terminal(request, kind, message,
                LibraryOperations.now() + 60000));
        if (RESULTS.size() > 1024) RESULTS.remove(RESULTS.keySet().iterator().next());
        reply(p, kind, request, message);
        StellarAscent.LOGGER.info("Contraption library request {} finished: {}", request, message);
    }
    /**
     * An active request is ended with kind 5, and the cooldown is cleared so the player can paste
     * again at once. Otherwise any cached result that has not expired is replayed, and if there is
     * none a generic kind 5 reply is sent.
     */
    private static void cancel(ServerPlayer p, UUID request) {
        Upload upload = UPLOADS.get(p.getUUID());
        if (BUSY.owns(p.getUUID(), request) || upload != null && upload.request.equals(request)) {
            terminal(p, request, 5, "Spawn cancelled. You can paste again.");
            LAST.remove(p.getUUID());
        } else {
            Terminal result = RESULTS.get(new Request(p.getUUID(), request));
            if (result != null && result.request.equals(request) && result.until >= LibraryOperations.now())
                reply(p, result.kind, request, result.message);
            else reply(p, 5, request, "No pending spawn. You can paste again.");
        }
    }
    /**
     * Expired work is cleaned up before each packet is handled. Cancel, which is action 2, skips
     * the permission check so a player who has dropped the tool can still stop a spawn. Any
     * exception thrown below is passed to fail.
     */
    public static void receive(ServerPlayer p, LibraryActionPacket packet) {
        expire(p.server, LibraryOperations.now());
        if (packet.action() == 2) { cancel(p, packet.request()); return; }
        if (!permitted(p)) {
            // A request that has lost permission is ended only if it still owns a lease or an
            // upload. Otherwise it gets a plain reply, and no other request's state is touched.
            boolean owned = BUSY.owns(p.getUUID(), packet.request()) || UPLOADS.containsKey(p.getUUID())
                    && UPLOADS.get(p.getUUID()).request.equals(packet.request());
            if (owned) terminal(p, packet.request(), 4,
                    "The contraption library is creative-only. Hold the tool to use it.");
            else reply(p, 4, packet.request(), "The contraption library is creative-only. Hold the tool to use it.");
            return;
        }
        long now = LibraryOperations.now();
        Terminal completed = RESULTS.get(new Request(p.getUUID(), packet.request()));
        // A request id that already finished gets its cached reply again, so duplicate packets do
        // no new work.
        if (completed != null) { reply(p, completed.kind, packet.request(), completed.message); return; }
        try {
            if (packet.action() == 0) {
                // At most 8 uploads and leases together across the server, one per player, plus
                // the cooldown.
                if (BUSY.size() + UPLOADS.size() >= 8 || BUSY.busy(p.getUUID()) || UPLOADS.containsKey(p.getUUID())
                        || now - LAST.getOrDefault(p.getUUID(), -1000L) < 1000)
                    throw new IllegalArgumentException("Please wait for the current copy operation.");
                // The cooldown is recorded before capture, so a capture that throws still counts
                // against it.
                LAST.put(p.getUUID(), now);
                CompoundTag tag = ContraptionCopies.capture(p, packet.target(), packet.name());
                // Starts the lease that marks the player busy, with a 45000 ms allowance.
                BUSY.begin(p.getUUID(), packet.request(), now, 45000);
                reply(p, 1, packet.request(), "Saving contraption...");
                IO.execute(() -> {
                    try {
                        byte[] encoded = ContraptionBlueprint.encode(tag);
                        p.server.execute(() -> {
                            if (!current(p, packet.request())) return;
                            // Sends chunks of up to 30000 bytes, each with the total length and
                            // its offset. For example, 70000 bytes go out at offsets 0, 30000 and
                            // 60000, and the last chunk holds 10000 bytes.
                            for (int i = 0; i < encoded.length; i += 30000)
                                PacketDistributor.sendToPlayer(p, new LibraryReplyPacket(2, packet.request(),
                                        tag.getString("Name"), encoded.length, i,
                                        Arrays.copyOfRange(encoded, i, Math.min(encoded.length, i + 30000))));
                            // A finished copy releases its lease without calling terminal, so no
                            // result is cached for it.
                            BUSY.finish(p.getUUID(), packet.request());
                        });
                    } catch (Exception failure) {
                        p.server.execute(() -> {
                            if (current(p, packet.request())) fail(p, packet.request(), failure);
                        });
                    }
                });
            } else if (packet.action() == 1) {
                // Rotations above 3 are rejected.
                if (packet.turns() > 3) throw new IllegalArgumentException("Invalid paste rotation.");
                Upload upload = UPLOADS.get(p.getUUID());
                // Offset 0 starts a new upload, with the same cooldown, capacity and
                // one-per-player limits as a copy.
                if (packet.offset() == 0) {
                    if (BUSY.busy(p.getUUID()) || upload != null || BUSY.size() + UPLOADS.size() >= 8
                            || now - LAST.getOrDefault(p.getUUID(), -1000L) < 1000)
                        throw new IllegalArgumentException("Please wait before pasting again.");
                    LAST.put(p.getUUID(), now);
                    upload = new Upload(new LibraryTransfer(packet.request(), packet.total(), now),
                            packet.request(), ContraptionBlueprint.name(packet.name()), packet.turns(),
                            p.serverLevel());
                    UPLOADS.put(p.getUUID(), upload);
                    StellarAscent.LOGGER.info("Contraption library request {} uploading {} bytes",
                            packet.request(), packet.total());
                }
                // Every chunk, the first included, must match the upload's request, level, name
                // and rotation. On a mismatch, fail sees the upload as owned and terminal discards
                // it.
                if (upload == null || !upload.request.equals(packet.request())
                        || upload.level != p.serverLevel() || !upload.name.equals(packet.name())
                        || upload.turns != packet.turns())
                    throw new IllegalArgumentException("Paste interrupted. Open the library and try again.");
                if (upload.transfer.append(packet.request(), packet.total(), packet.offset(), packet.data(), now)) {
                    byte[] bytes = upload.transfer.complete();
                    // The upload is removed before the lease begins, so at any moment the request
                    // counts in only one of UPLOADS or BUSY.
                    UPLOADS.remove(p.getUUID());
                    BUSY.begin(p.getUUID(), packet.request(), now, 45000);
                    ServerLevel world = p.serverLevel();
                    reply(p, 1, packet.request(), "Checking and placing contraption...");
                    IO.execute(() -> {
                        try {
                            CompoundTag decoded = ContraptionBlueprint.decode(bytes);
                            // The name sent in the packet replaces whatever name the decoded
                            // blueprint carried.
                            decoded.putString("Name", packet.name());
                            p.server.execute(() -> {
                                if (!current(p, packet.request())) return;
                                try {
                                    // Checked again because the player may have changed game mode,
                                    // dropped the item or changed dimension while decoding ran.
                                    if (!permitted(p) || p.serverLevel() != world)
                                        throw new IllegalArgumentException(
                                                "Paste cancelled because the player or world changed.");
                                    long deadline = LibraryOperations.now() + 30000;
                                    // The lease is extended by 30000 ms to match the paste
                                    // deadline set just above.
                                    BUSY.extend(p.getUUID(), packet.request(), LibraryOperations.now(), 30000);
                                    PASTES.put(p.getUUID(), new PendingPaste(p, packet.request(), decoded,
                                            packet.turns(), world, deadline));
                                } catch (Exception error) {
                                    fail(p, packet.request(), error);
                                }
                            });
                        } catch (Exception failure) {
                            p.server.execute(() -> {
                                if (current(p, packet.request())) fail(p, packet.request(), failure);
                            });
                        }
                    });
                }
            } else throw new IllegalArgumentException("Unknown library action.");
        } catch (Exception e) { fail(p, packet.request(), e); }
    }
    /**
     * Gathers uploads and leases that have timed out, clears the cooldown and any matching pending
     * paste, and ends the request with kind 4 for players still online. Then it drops cached
     * results that are past their until time.
     */
    private static void expire(MinecraftServer server, long now) {
        List<LibraryOperations.Lease> expired = new ArrayList<>();
        Iterator<Map.Entry<UUID, Upload>> it = UPLOADS.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, Upload> entry = it.next();
            Upload upload = entry.getValue();
            if (upload.transfer.expired(now)) {
                expired.add(new LibraryOperations.Lease(entry.getKey(), upload.request, now));
                // The timed-out upload is removed here, so terminal's discard later only has to
                // release the lease.
                it.remove();
            }
        }
        expired.addAll(BUSY.expire(now));
        for (LibraryOperations.Lease lease : expired) {
            LAST.remove(lease.player());
            PendingPaste job = PASTES.get(lease.player());
            if (job != null && job.request.equals(lease.request())) PASTES.remove(lease.player());
            ServerPlayer p = server.getPlayerList().getPlayer(lease.player());
            // Nothing is sent to players who are offline, and their request state has already been
            // cleared above.
            if (p != null) terminal(p, lease.request(), 4, "Spawn interrupted or timed out. You can paste again.");
        }
        RESULTS.values().removeIf(result -> now > result.until);
    }
    @SubscribeEvent
    public static void tick(ServerTickEvent.Post event) {
        expire(event.getServer(), LibraryOperations.now());
        // Loops over a copy, because terminal, fail and discard remove entries from PASTES during
        // the loop.
        for (PendingPaste job : List.copyOf(PASTES.values())) {
            ServerPlayer p = job.player;
            if (!current(p, job.request)) { discard(p.getUUID(), job.request); continue; }
            try {
                if (!permitted(p) || p.serverLevel() != job.level)
                    throw new IllegalArgumentException("Paste cancelled because the player or world changed.");
                if (LibraryOperations.now() > job.deadline)
                    throw new IllegalArgumentException("Space area is still preparing. Please try pasting again.");
                // The paste waits on later ticks until the construction frame is ready, or until
                // the 30-second deadline set after decoding runs out.
                if (!HugeWorldRuntime.constructionFrame(p)) {
                    if (!job.waiting) {
                        job.waiting = true;
                        reply(p, 1, job.request, "Preparing space area... You can cancel this spawn.");
                    }
                    continue;
                }
                // ships is assigned only after paste returns, so the cleanup below removes bodies
                // only when a later step throws.
                job.ships = ContraptionCopies.paste(p, job.blueprint,
                        ContraptionCopies.placement(p, job.blueprint, job.turns));
                terminal(p, job.request, 3, "Pasted " + job.blueprint.getString("Name") + " ("
                        + job.ships.size() + " connected " + (job.ships.size() == 1 ? "body" : "bodies") + ").");
            } catch (Exception e) {
                if (job.ships != null) for (ServerSubLevel body : job.ships)
                    if (!body.isRemoved())
                        SubLevelContainer.getContainer(job.level).removeSubLevel(body, SubLevelRemovalReason.REMOVED);
                fail(p, job.request, e);
            }
        }
    }
    /**
     * Uses a fallback text when the exception has no message. A request that is still owned is
     * ended with terminal; a stale one only gets a reply, so newer state is left alone.
     */
    private static void fail(ServerPlayer p, UUID request, Exception e) {
        Upload upload = UPLOADS.get(p.getUUID());
        boolean owned = BUSY.owns(p.getUUID(), request) || upload != null && upload.request.equals(request);
        String text = e.getMessage() == null ? "Could not copy this contraption." : e.getMessage();
        StellarAscent.LOGGER.warn("Contraption library request {}: {}", request, e.toString());
        if (owned) terminal(p, request, 4, text); else reply(p, 4, request, text);
    }
    private static void reply(ServerPlayer p, int kind, UUID request, String text) {
        if (!p.hasDisconnected()) {
            // Text is cut to 256 characters, and status replies carry an empty payload at offset
            // 0.
            PacketDistributor.sendToPlayer(p, new LibraryReplyPacket(kind, request,
                    text.length() > 256 ? text.substring(0, 256) : text, 0, 0, new byte[0]));
        }
    }
    /**
     * Drops every piece of state for the player, cached results included, so a reconnect starts
     * fresh. No reply is sent because the player is gone.
     */
    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent e) {
        if (e.getEntity() instanceof ServerPlayer p) SpaceBuilderVelocity.forget(p);
        UUID id = e.getEntity().getUUID();
        UPLOADS.remove(id);
        PASTES.remove(id);
        BUSY.clear(id);
        LAST.remove(id);
        RESULTS.keySet().removeIf(key -> key.player.equals(id));
    }
    /**
     * The maps are static, so they are emptied here to stop state carrying over to the next server
     * started in the same process.
     */
    @SubscribeEvent public static void stop(ServerStoppedEvent e) {
        UPLOADS.clear();
        PASTES.clear();
        BUSY.clear();
        LAST.clear();
        RESULTS.clear();
        SpaceBuilderVelocity.reset();
    }
    private ContraptionLibraryServer() {}
}
