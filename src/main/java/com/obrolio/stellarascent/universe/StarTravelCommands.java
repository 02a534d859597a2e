/*
 * Lets operators in Creative mode jump to a star of a chosen type. A command validates the player,
 * cancels any earlier search and queues a catalogue search on a single background thread,
 * recording it per player. Each server tick polls those records on the server thread. It drops a
 * search when the player leaves, dies, or changes mode, dimension, planet or system. Once a result
 * is ready, it re-checks the result against current universe data before moving the player and
 * enabling space flight. Server shutdown cancels the remaining searches of that server.
 */
package com.obrolio.stellarascent.universe;

import com.obrolio.stellarascent.OperatorCommands;
import com.obrolio.stellarascent.SpaceData;
import com.obrolio.stellarascent.StellarAscent;
import com.obrolio.stellarascent.network.SpaceNetwork;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CancellationException;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

@EventBusSubscriber(modid = "stellarascent")
public final class StarTravelCommands {
    /**
     * The number of catalogue addresses one command may examine.
     */
    private static final int SEARCH_LIMIT = 4_194_304;
    /**
     * One thread and a 16-slot queue allow at most one running search and 16 waiting ones; after
     * that, submit throws RejectedExecutionException, which start handles. The daemon flag keeps
     * the thread from holding the JVM open.
     */
    private static final ThreadPoolExecutor WORKER = new ThreadPoolExecutor(
            1, 1, 0L, TimeUnit.MILLISECONDS, new ArrayBlockingQueue<>(16),
            runnable -> {
                Thread thread = new Thread(runnable, "Stellar destination search");
                thread.setDaemon(true);
                thread.setPriority(Thread.MIN_PRIORITY);
                return thread;
            });

    /**
     * server ties the search to one running server. origin and system record where the player was,
     * and seed holds the catalogue seed, so tick can tell whether any of them changed.
     */
    private record Search(MinecraftServer server, StarDestinations.Type type,
            boolean close, int origin, int system, long seed,
            Future<StarDestinations.Match> result) {
    }

    /**
     * Holds at most one pending search per player; start and cancel replace or remove the entry.
     */
    private static final Map<UUID, Search> searches = new HashMap<>();

    @SubscribeEvent
    public static void register(RegisterCommandsEvent event) {
        // Permission level 2 guards the star subtree; the /stellar<shortcut> roots below carry
        // their own check because they are registered separately.
        var star = OperatorCommands.literal("star")
                .requires(source -> source.hasPermission(2))
                .executes(context -> help(context.getSource().getPlayerOrException()));
        star.then(OperatorCommands.literal("cancel").executes(context -> {
            ServerPlayer player = context.getSource().getPlayerOrException();
            cancel(player.getUUID());
            // The reply is sent whether or not a search was pending.
            player.sendSystemMessage(Component.literal("Star search cancelled."));
            return 1;
        }));
        for (StarDestinations.Type type : StarDestinations.Type.values()) {
            star.then(OperatorCommands.literal(type.id())
                    .executes(context -> start(context.getSource().getPlayerOrException(), type, false))
                    .then(OperatorCommands.literal("close").executes(context -> start(
                            context.getSource().getPlayerOrException(), type, true))));
            // Each type also gets a short root command, for example /stellarredgiant [close],
            // which runs the same start call.
            event.getDispatcher().register(OperatorCommands.literal("stellar" + type.shortcut)
                    .requires(source -> source.hasPermission(2))
                    .executes(context -> start(context.getSource().getPlayerOrException(), type, false))
                    .then(OperatorCommands.literal("close").executes(context -> start(
                            context.getSource().getPlayerOrException(), type, true))));
        }
        event.getDispatcher().register(OperatorCommands.literal("stellartravel").then(star));
    }

    private static int help(ServerPlayer player) {
        player.sendSystemMessage(Component.literal(
                "Creative star travel: /stellartravel star <type> [close]. Default framing shows "
                        + "relative stellar sizes; close approaches for inspection. Types: "
                        + String.join(", ", Arrays.stream(StarDestinations.Type.values())
                        .map(StarDestinations.Type::id).toList())
                        + ". Repeat to visit another example. /stellartravel star cancel stops a search."));
        return 1;
    }

    private static int start(ServerPlayer player, StarDestinations.Type type, boolean close) {
        if (!player.isCreative()) {
            player.sendSystemMessage(Component.literal("Star travel requires Creative mode."));
            return 0;
        }
        if (player.level().dimension() != Level.OVERWORLD) {
            player.sendSystemMessage(Component.literal("Return to the Overworld before travelling to a star."));
            return 0;
        }
        // Cancelling first keeps one search per player; purge then removes cancelled tasks still
        // waiting, so they stop occupying queue slots.
        cancel(player.getUUID());
        WORKER.purge();
        // The catalogue and universe time are read here on the server thread and handed to the
        // worker as they are now.
        UniverseSavedData data = UniverseSavedData.get(player.serverLevel());
        UniverseCatalog catalog = data.catalog();
        double seconds = data.seconds();
        int current = UniverseTravel.system(player);
        // Start after the current system, wrapping past the last catalogue address.
        int start = current == UniverseCatalog.MAX_SYSTEM ? 0 : current + 1;
        try {
            var result = WORKER.submit(() -> StarDestinations.find(
                    catalog, type, start, seconds, SEARCH_LIMIT));
            // The planet and system recorded here are compared on every tick, and any change
            // aborts the search.
            searches.put(player.getUUID(), new Search(player.server, type, close,
                    UniverseTravel.planet(player), current, catalog.seed(), result));
        } catch (RejectedExecutionException busy) {
            player.sendSystemMessage(Component.literal(
                    "The star search queue is full. Please try again shortly."));
            return 0;
        }
        player.sendSystemMessage(Component.literal(
                "Searching the star catalogue for a " + type.label + "…"));
        return 1;
    }

    private static void cancel(UUID player) {
        Search old = searches.remove(player);
        if (old != null) old.result.cancel(true);
    }

    @SubscribeEvent
    public static void tick(ServerTickEvent.Post event) {
        for (Iterator<Map.Entry<UUID, Search>> iterator = searches.entrySet().iterator(); iterator.hasNext();) {
            var entry = iterator.next();
            Search search = entry.getValue();
            // Entries from another server instance are left for that server's own tick.
            if (search.server != event.getServer()) continue;
            ServerPlayer player = search.server.getPlayerList().getPlayer(entry.getKey());
            if (player == null || player.isRemoved() || !player.isAlive() || !player.isCreative() ||
                    player.level().dimension() != Level.OVERWORLD ||
                    UniverseTravel.planet(player) != search.origin ||
                    UniverseTravel.system(player) != search.system) {
                // cancel(true) interrupts the worker, which find notices within 64 addresses.
                search.result.cancel(true);
                iterator.remove();
                continue;
            }
            // Unfinished searches stay in the map and are polled again on the next tick.
            if (!search.result.isDone()) continue;
            iterator.remove();
            // get throws CancellationException for a cancelled future, which is ignored. Any other
            // failure, including an exception from inside the search wrapped by Future.get, is
            // logged and reported to the player.
            try {
                StarDestinations.Match match = search.result.get();
                // A null result means the address budget ran out without a match.
                if (match == null) {
                    player.sendSystemMessage(Component.literal("No " + search.type.label +
                            " found in this catalogue search. Try another starting system or star type."));
                    continue;
                }
                UniverseSavedData data = UniverseSavedData.get(player.serverLevel());
                // The search used the universe time from when it was queued, so the star is
                // re-checked against the current time; a changed seed means the catalogue itself
                // differs.
                if (data.seed() != search.seed ||
                        !search.type.matches(match.star(), data.seconds())) {
                    player.sendSystemMessage(Component.literal(
                                    "The star's stage changed during the search. Run the command again."));
                    continue;
                }
                UniverseRegistry.Entry destination = UniverseRegistry.find(
                        match.system(), match.body());
                // Refuse stars whose mass has been destroyed.
                if (data.body(match.system(), match.body()).mass() <= 0.0) {
                    player.sendSystemMessage(Component.literal(
                            "That star was destroyed. Run the command again from another system."));
                    continue;
                }
                // The player is moved first; then the flight settings are stored in SpaceData and
                // pushed with syncFlight before the confirmation message.
                UniverseTravel.approach(player, destination.planet(), search.close);
                SpaceData flight = SpaceData.load(player);
                flight.spaceFlyEnabled = true;
                flight.buildFlight = false;
                flight.spaceFlySpeed = 20.0;
                flight.save(player);
                UniverseTravel.flightAssist(player, true);
                UniverseTravel.resetDrive(player);
                SpaceNetwork.syncFlight(player, true);
                player.sendSystemMessage(Component.literal(
                        "Visiting " + match.star().name() + " — " + search.type.label
                                + " (system " + match.system() + ", body "
                                + destination.planet() + "). Facing the star with inspection "
                                + "flight enabled at 20 blocks/s. Repeat the command to find another."));
                StellarAscent.LOGGER.info("STAR TYPE TRAVEL: {} -> {} in system {} after {} metadata addresses",
                        player.getGameProfile().getName(), search.type.id(),
                        match.system(), match.examined());
            } catch (CancellationException ignored) {
            } catch (Exception error) {
                StellarAscent.LOGGER.warn("Star destination search failed", error);
                player.sendSystemMessage(Component.literal(
                        "Unable to complete the star search. Please try again."));
            }
        }
    }

    @SubscribeEvent
    public static void stopped(ServerStoppedEvent event) {
        // Only this server's searches are cancelled and removed. purge then clears their queued
        // tasks, while the worker thread stays for the next server.
        searches.entrySet().removeIf(entry -> {
            if (entry.getValue().server != event.getServer()) return false;
            entry.getValue().result.cancel(true);
            return true;
        });
        WORKER.purge();
    }

    private StarTravelCommands() {
    }
}
