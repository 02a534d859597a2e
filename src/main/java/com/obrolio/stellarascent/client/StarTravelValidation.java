/*
 * Runs an automated in-game check of the star travel commands. It is driven by the client tick,
 * while the actual checks run on the integrated server thread. On each client call, `tick` first
 * writes a pending screenshot if the client's view has reached the target body. It then queues
 * `server(player)` on the server, at most once per 100 ms. `server` advances a static state
 * machine: one-time command gates, then one travel command per star type with arrival and distance
 * checks, then a black-hole crossing check. `shot`, `finished` and `failure` are volatile because
 * the server thread writes them and the client thread reads them.
 */
package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.SpaceData;
import com.obrolio.stellarascent.StellarAscent;
import com.obrolio.stellarascent.universe.CollisionPhysics;
import com.obrolio.stellarascent.universe.StarDestinations;
import com.obrolio.stellarascent.universe.StellarEvolution;
import com.obrolio.stellarascent.universe.StellarInspection;
import com.obrolio.stellarascent.universe.StellarRemnants;
import com.obrolio.stellarascent.universe.UniverseCatalog;
import com.obrolio.stellarascent.universe.UniverseRegistry;
import com.obrolio.stellarascent.universe.UniverseSavedData;
import com.obrolio.stellarascent.universe.UniverseTravel;
import com.obrolio.stellarascent.world.huge.CubeSurface;
import com.obrolio.stellarascent.world.huge.HugeWorldRuntime;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.Vec3;

final class StarTravelValidation {
    /**
     * A screenshot request: the system and body the client view must show, and the name placed in
     * the output file name.
     */
    private record Shot(int system, int planet, String name) {}

    private static final StarDestinations.Type[] TYPES = StarDestinations.Type.values();
    /**
     * Set on the server thread at the first correct arrival and cleared on the client thread once
     * the image is written; the server does not advance to the next type while it is non-null.
     */
    private static volatile Shot shot;
    private static volatile boolean finished;
    /**
     * Holds any throwable from a server step, so it is rethrown on the client thread by the next
     * `tick` call.
     */
    private static volatile Throwable failure;
    private static long nextPoll;
    /**
     * `started` anchors the 180 s deadline. `waiting` is when the current command was issued, with
     * 0 meaning the next command should be issued. `settled` is when the player was first seen at
     * the correct inspection distance.
     */
    private static long started, waiting, settled;
    /**
     * `index` points into `TYPES` at the type under test; `origin` and `originSystem` are the body
     * and system before the current command and are compared to detect that a teleport happened.
     */
    private static int index, origin, originSystem;
    private static boolean initialized, cancelChecked, crossing;

    /**
     * Returns true only after the whole sequence has passed and false while it is still running; a
     * stored server failure is rethrown before `finished` is consulted.
     */
    static boolean tick(Minecraft minecraft) throws Exception {
        if (failure != null) throw new IllegalStateException("Star travel fixture", failure);
        if (finished) return true;
        // Nothing runs until a singleplayer world with the huge-world client state is loaded.
        if (minecraft.player == null || minecraft.level == null
                || minecraft.getSingleplayerServer() == null || !ClientHugeWorld.enabled()) return false;
        // Keeps the game running when the window loses focus, and hides the GUI so screenshots
        // contain only the scene.
        minecraft.options.pauseOnLostFocus = false;
        minecraft.options.hideGui = true;

        Shot capture = shot;
        // A capture is taken only when the client has caught up with the server's arrival: same
        // system and body, in transit, and the star already drawn according to `visualReady`.
        if (capture != null
                && ClientUniverse.system() == capture.system
                && ClientUniverse.planet() == capture.planet
                && ClientUniverse.transit()
                && visualReady(capture.planet)) {
            try (NativeImage image = Screenshot.takeScreenshot(minecraft.getMainRenderTarget())) {
                image.writeToFile(minecraft.gameDirectory.toPath().resolve("stars036-" + capture.name + ".png"));
            }
            // Clearing the request is what lets the server step finish the 2 s settle and move to
            // the next type.
            shot = null;
        }

        long now = System.nanoTime();
        if (now < nextPoll) return false;
        nextPoll = now + 100_000_000L;
        UUID id = minecraft.player.getUUID();
        // The server-side player is looked up by UUID on the server thread; errors are stored in
        // the field rather than thrown, so they surface on the client thread.
        minecraft.getSingleplayerServer().execute(() -> {
            try {
                ServerPlayer player = minecraft.getSingleplayerServer().getPlayerList().getPlayer(id);
                if (player != null) server(player);
            } catch (Throwable failure) {
                StarTravelValidation.failure = failure;
            }
        });
        return false;
    }

    private static void server(ServerPlayer player) throws Exception {
        // The first call runs every command gate at once and starts the cancel check.
        if (!initialized) {
            initialized = true;
            started = System.nanoTime();
            origin = UniverseTravel.planet(player);
            originSystem = UniverseTravel.system(player);
            CommandDispatcher<CommandSourceStack> dispatcher = player.server.getCommands().getDispatcher();
            CommandSourceStack source = player.createCommandSourceStack().withPermission(4);
            // Every star type must exist both as a root alias "stellar" plus its shortcut and as
            // "stellartravel star <id>".
            for (StarDestinations.Type type : TYPES) {
                require(dispatcher.getRoot().getChild("stellar" + type.shortcut) != null,
                        "missing alias " + type.id());
                require(dispatcher.getRoot().getChild("stellartravel").getChild("star").getChild(type.id()) != null,
                        "missing subcommand " + type.id());
            }
            // At permission level 0 the dispatcher must throw a syntax exception; a normal return
            // means the command was accepted and fails the run.
            try {
                dispatcher.execute("stellarredgiant", source.withPermission(0));
                throw new IllegalStateException("non-operator star teleport accepted");
            } catch (CommandSyntaxException ignored) {}
            player.setGameMode(GameType.SURVIVAL);
            // In survival mode the command must run but return 0.
            require(dispatcher.execute("stellarredgiant", source) == 0, "survival star travel accepted");
            player.setGameMode(GameType.CREATIVE);
            // Starts a search and cancels it; the block below waits one second and then requires
            // the player to still be at the same body and system.
            require(dispatcher.execute("stellarsupernova", source) > 0, "cancel setup");
            require(dispatcher.execute("stellartravel star cancel", source) > 0, "cancel command");
            waiting = System.nanoTime();
            return;
        }
        // The overall deadline is 180 s from the first call and is checked on every later step.
        if (System.nanoTime() - started > 180_000_000_000L) {
            throw new IllegalStateException("Star command fixture timed out at " + index);
        }
        if (!cancelChecked) {
            if (System.nanoTime() - waiting < 1_000_000_000L) return;
            require(UniverseTravel.planet(player) == origin && UniverseTravel.system(player) == originSystem,
                    "cancelled search teleported player");
            cancelChecked = true;
            // Resetting `waiting` to 0 makes the per-type section issue its first command on the
            // next step.
            waiting = 0L;
            StellarAscent.LOGGER.info("STAR COMMAND GATES PASSED: all aliases/subcommands, operator permission, "
                    + "Creative restriction, cancelled search retains destination");
        }
        // Reached after every type has passed; the body the player is now at is used for the
        // horizon check in two phases, `crossing` telling them apart.
        if (index == TYPES.length) {
            UniverseSavedData data = UniverseSavedData.get(player.serverLevel());
            UniverseRegistry.Entry black = UniverseRegistry.entry(UniverseTravel.planet(player));
            if (!crossing) {
                // Phase one requires that spawning at the body leaves the player in transit, and
                // that the portal-site future for its top face fails.
                HugeWorldRuntime.spawn(player, black.planet());
                require(UniverseTravel.transit(player), "black-hole spawn generated a solid crust");
                require(HugeWorldRuntime.portalSite(player, black.planet(), CubeSurface.Face.TOP, 0L, 0L, false)
                                .isCompletedExceptionally(),
                        "black-hole portal has a surface");
                // Space fly, flight assist and the drive are switched off, and the player is
                // placed at the body's current position with zero velocity. The next phase then
                // checks transit and speed.
                SpaceData flight = SpaceData.load(player);
                flight.spaceFlyEnabled = false;
                flight.save(player);
                UniverseTravel.flightAssist(player, false);
                UniverseTravel.resetDrive(player);
                UniverseTravel.storeAsteroidPosition(player,
                        CollisionPhysics.position(
                                data.bodyNow(black.system(), black.body(), player.serverLevel().getGameTime())),
                        Vec3.ZERO);
                crossing = true;
                waiting = System.nanoTime();
                return;
            }
            // Phase two waits at least 200 ms, then requires transit and a speed above the fixed
            // threshold.
            if (System.nanoTime() - waiting < 200_000_000L) return;
            require(UniverseTravel.transit(player)
                            && UniverseTravel.velocity(player).length() > 6.260866623e8,
                    "stellar horizon did not reuse the black-hole slingshot");
            StellarAscent.LOGGER.info("STELLAR BLACK HOLE NATIVE PASSED: no spawn/portal crust, actual inner-horizon "
                    + "crossing reused existing slingshot, speed={}", UniverseTravel.velocity(player).length());
            finished = true;
            StellarAscent.LOGGER.info("STAR VARIATION COMMANDS PASSED: {} actual stellar variations, current-age radii, "
                    + "background metadata search and station-keeping", TYPES.length);
            return;
        }
        var type = TYPES[index];
        if (waiting == 0L) {
            origin = UniverseTravel.planet(player);
            originSystem = UniverseTravel.system(player);
            settled = 0L;
            // Even indices use the short alias and odd indices the full subcommand, so both forms
            // are exercised across the types.
            String command = index % 2 == 0
                    ? "stellar" + type.shortcut
                    : "stellartravel star " + type.id();
            require(player.server.getCommands().getDispatcher()
                            .execute(command, player.createCommandSourceStack().withPermission(4)) > 0,
                    "command rejected " + command);
            waiting = System.nanoTime();
            return;
        }
        // While the player is still at the origin the teleport has not happened yet; polling
        // continues, bounded only by the global deadline.
        if (UniverseTravel.planet(player) == origin && UniverseTravel.system(player) == originSystem) return;
        UniverseRegistry.Entry entry = UniverseRegistry.entry(UniverseTravel.planet(player));
        UniverseSavedData data = UniverseSavedData.get(player.serverLevel());
        require(UniverseTravel.transit(player), "inspection landed inside star " + type.id());
        // The star's current stage, at the saved simulation seconds, must match the requested
        // type.
        require(type.matches(entry.spec(), data.seconds()), "wrong current stellar stage " + type.id());
        require(SpaceData.load(player).spaceFlyEnabled && UniverseTravel.flightAssistEnabled(player),
                "inspection flight missing");
        // The three ratios reduce to one test: the measured distance times the constant must be
        // within 5% of the inspection distance. For example, with an inspection distance of
        // 1,000,000, that product must lie strictly between 950,000 and 1,050,000.
        double expectedStarBlocks = StellarEvolution.view(entry.spec(), data.seconds()).radiusBlocks();
        double expectedRatio = expectedStarBlocks / 4_508_364.648312666;
        double actualRatio = UniverseTravel.observer(player).distanceTo(CollisionPhysics.position(
                data.bodyNow(entry.system(), entry.body(), player.serverLevel().getGameTime()))) / expectedRatio;
        double requiredRatio = StellarInspection.distanceBlocks(entry.spec(), data.seconds(), false)
                / (expectedRatio * 4_508_364.648312666);
        require(Math.abs(actualRatio - requiredRatio) < requiredRatio * 0.05,
                "incorrect inspection radius for " + type.id() + ": " + actualRatio);
        // On the first correct sighting the time is recorded and a screenshot is requested from
        // the client.
        if (settled == 0L) {
            settled = System.nanoTime();
            shot = new Shot(entry.system(), entry.planet(), type.id());
            return;
        }
        // Advances only after 2 s at the target and after the client has written the screenshot;
        // meanwhile the arrival checks above run again on every poll.
        if (System.nanoTime() - settled >= 2_000_000_000L && shot == null) {
            StellarAscent.LOGGER.info("STAR COMMAND ARRIVAL PASSED: {} system={} body={} radiusRatio={}",
                    type.id(), entry.system(), entry.planet(), actualRatio);
            index++;
            waiting = 0L;
        }
    }

    /**
     * Decides whether the client has actually drawn the star, using its stage at the client's
     * simulation time. A black hole needs a matching hole in the client's list and at least one
     * distant draw. A supernova needs at least one supernova draw. Any other stage defers to the
     * surface renderer's size check.
     */
    private static boolean visualReady(int body) {
        UniverseCatalog.BodySpec spec = UniverseRegistry.entry(body).spec();
        StellarEvolution.Stage stage = StellarEvolution.view(spec, ClientUniverse.simulationTime()).stage();
        if (stage == StellarEvolution.Stage.BLACK_HOLE) {
            return ClientGalactic.holes().stream()
                    .anyMatch(hole -> hole.id() == StellarRemnants.id(body))
                    && BlackHoleRenderer.distantDraws > 0L;
        }
        if (stage == StellarEvolution.Stage.SUPERNOVA) {
            return StellarPhenomenaRenderer.supernovaDraws > 0L;
        }
        return HugeSurfaceRenderer.stellarSizeReady(body);
    }

    private static void require(boolean condition, String message) {
        if (!condition) throw new IllegalStateException(message);
    }

    private StarTravelValidation() {}
}
