/*
 * Drives a client-side test of the core travel network as a stage machine, with each call to tick
 * moving at most a few stages forward once enough ticks have passed and the player is in the right
 * place. Server-side steps are queued onto the integrated server through run. Each task sets ready
 * when done and puts any exception into failure, which the next client tick rethrows. The fixture
 * renames the home body, activates a moon's core and routes the player there, then touches that
 * core to open the picker. It filters the picker for the new name, travels home and checks the
 * return pad reaches the End layer. It returns true when done and throws on any failed check or
 * stall.
 */
package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.StellarAscent;
import com.obrolio.stellarascent.universe.TravelTeleport;
import com.obrolio.stellarascent.universe.UniverseRegistry;
import com.obrolio.stellarascent.world.discovery.DiscoveryData;
import com.obrolio.stellarascent.world.huge.CoreNetwork;
import com.obrolio.stellarascent.world.huge.CubeSurface;
import com.obrolio.stellarascent.world.huge.HugeWorldRuntime;
import com.obrolio.stellarascent.world.huge.InteriorLayers;

import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.Vec3;

/** One deterministic fixture: two activated worlds, rename, filter, menu packet and arrival. */
final class CoreLinksValidation {
    /**
     * stage selects the step and ticks counts calls since the last stage change; home and other
     * are planet ids set by the first server task and read by every later stage.
     */
    private static int stage, ticks, home, other;
    /**
     * Written on the server thread and read on the client thread; cleared before each server task
     * so a stage waits for its own task rather than an earlier one.
     */
    private static volatile boolean ready;
    private static volatile Throwable failure;

    static boolean tick(Minecraft mc) {
        if (failure != null) throw new IllegalStateException("Core network fixture", failure);
        ticks++;
        if (stage == 0) {
            stage = 1; ticks = 0;
            run(mc, p -> {
                home = HugeWorldRuntime.habitat(p).planet();
                // Takes the first registry entry that is not the home planet and whose kind is
                // named MOON; orElseThrow stops the fixture if there is none.
                other = UniverseRegistry.entries().stream().filter(e -> e.planet() != home && e.spec().kind().name().equals("MOON"))
                        .findFirst().orElseThrow().planet();
                var entry = UniverseRegistry.entry(home); var data = DiscoveryData.get(p); String id = DiscoveryData.body(entry.spec().id());
                data.observe(id, "planet", entry.spec().name(), new CompoundTag(), p.getUUID(), p.getName().getString(), p.serverLevel().getGameTime());
                // The rename is made against the current revision, and require fails the fixture
                // unless it returns true.
                require(data.rename(id, "Test Home Core", p.getUUID(), p.getName().getString(), data.revision()), "scanner rename saved");
                // Activate the other world's core and route the player there.
                CoreNetwork.defeated(p.serverLevel(), other, CubeSurface.Face.TOP, 64);
                CoreNetwork.legacyRoute(p, other, false);
                ready = true;
            });
        }
        // Advances only after the routing task has finished, the player is within 16 blocks of the
        // moon's core landing and more than 200 ticks have passed.
        if (stage == 1 && ready && atCore(mc, other) && ticks > 200) {
            stage = 2; ticks = 0; ready = false;
            run(mc, p -> {
                var h = HugeWorldRuntime.habitat(p);
                var at = h.frame().bodyToScene(CoreNetwork.landing(h.planet()));
                var source = h.source(new Vec3(at.x, at.y, at.z));
                // Touches the plot five blocks along x from the landing's source position; the
                // next stage expects this to have opened CoreTravelScreen.
                CoreNetwork.touch(p, h.plot(source.offset(5, 0, 0)), false);
                ready = true;
            });
        }
        if (stage == 2 && ready && ticks > 60) {
            require(mc.screen instanceof CoreTravelScreen, "second core opens destination picker");
            var search = (EditBox) mc.screen.children().stream().filter(w -> w instanceof EditBox).findFirst().orElseThrow();
            search.setValue("Test Home Core");
            // Counts only visible, active buttons whose label contains the new name, so exactly
            // one row must survive the search filter.
            var rows = mc.screen.children().stream().filter(w -> w instanceof Button b && b.visible && b.active
                    && b.getMessage().getString().contains("Test Home Core")).toList();
            require(rows.size() == 1, "filter resolves exactly the scanner-renamed destination");
            ((Button) rows.getFirst()).onPress(); stage = 3; ticks = 0;
        }
        if (stage == 3 && ticks > 20) {
            // Saves a screenshot into the game directory; the result message is ignored.
            Screenshot.grab(mc.gameDirectory, "dev96-core-filtered.png", mc.getMainRenderTarget(), m -> {});
            var travel = (Button) mc.screen.children().stream().filter(w -> w instanceof Button b && b.getMessage().getString().equals("Travel to core")).findFirst().orElseThrow();
            require(travel.active, "filtered destination enables travel");
            travel.onPress(); stage = 4; ticks = 0;
        }
        // No ready flag here, because the travel was started by a client button press and not by a
        // server task.
        if (stage == 4 && atCore(mc, home) && ticks > 180) {
            stage = 5; ticks = 0; ready = false;
            run(mc, p -> {
                // Places the player 3 blocks back on x and 4 forward on z from the home landing,
                // converted from body to scene coordinates.
                var h = HugeWorldRuntime.habitat(p); var body = CoreNetwork.landing(home).add(-3, 0, 4); var at = h.frame().bodyToScene(body);
                p.setGameMode(GameType.SURVIVAL);
                p.setDeltaMovement(Vec3.ZERO); TravelTeleport.move(p, at.x, at.y, at.z, 0, 90); ready = true;
                StellarAscent.LOGGER.info("CORE NETWORK PASSED: two activated worlds, saved scanner name, filter, menu packet and interplanetary arrival");
            });
        }
        // Passes once the active planet is home and the client frame's patch reports end with an
        // origin height no more than 256 below InteriorLayers.END_BASE.
        if (stage == 5 && ready && ticks > 180 && ClientHugeWorld.active().planet() == home
                && ClientHugeWorld.frame(1).patch().end()
                && ClientHugeWorld.frame(1).patch().originHeight() >= InteriorLayers.END_BASE - 256) {
            StellarAscent.LOGGER.info("CORE RETURN PAD PASSED: physical return portal reaches this world's End fountain");
            return true;
        }
        // ticks resets at every stage change, so each stage gets its own 1200-tick limit.
        require(ticks < 1200, "core network stalled at stage " + stage); return false;
    }

    /**
     * True only while the client world is local, on the given planet, and the player's body-frame
     * position is within 16 blocks of that planet's core landing.
     */
    private static boolean atCore(Minecraft mc, int planet) {
        return ClientHugeWorld.local() && ClientHugeWorld.active().planet() == planet
                && ClientHugeWorld.frame(1).sceneToBody(ClientHugeWorld.vector(mc.player.position())).distance(CoreNetwork.landing(planet)) < 16;
    }

    private static void require(boolean value, String message) { if (!value) throw new IllegalStateException(message); }
    /**
     * The player is looked up again by UUID on the server thread, so the action receives the
     * server-side player and not the client one.
     */
    private static void run(Minecraft mc, Consumer<ServerPlayer> action) {
        var id = mc.player.getUUID();
        mc.getSingleplayerServer().execute(() -> {
            try {
                action.accept(mc.getSingleplayerServer().getPlayerList().getPlayer(id));
            } catch (Throwable throwable) {
                failure = throwable;
            }
        });
    }
    private CoreLinksValidation() {}
}
