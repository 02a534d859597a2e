/*
 * Runs a self-checking test of black-hole rendering and the telescope zoom on the single-player
 * integrated server. A server task places the player eight body radii from universe entry 0 with a
 * telescope in hand. After that, each client tick points the view at black hole 0 and steps
 * through a script keyed by a tick counter: screenshots, opening the telescope, scroll-zoom
 * requests, and checks of zoom, tracking and draw counters. The test returns true after the
 * zoom-out settles.
 */
package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.StellarAscent;
import com.obrolio.stellarascent.universe.CollisionPhysics;
import com.obrolio.stellarascent.universe.UniverseRegistry;
import com.obrolio.stellarascent.universe.UniverseSavedData;
import com.obrolio.stellarascent.universe.UniverseService;
import com.obrolio.stellarascent.universe.UniverseTravel;
import com.obrolio.stellarascent.world.ModItems;
import com.obrolio.stellarascent.world.huge.StellarSizes;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.Vec3;

final class BlackHoleVisibilityValidation {
    private static int ticks;
    private static boolean started;
    /**
     * Set on the server thread once placement and the state send are done; the counter does not
     * advance until it is set and the client is in transit.
     */
    private static volatile boolean ready;
    private static volatile Throwable failure;

    static boolean tick(Minecraft client) {
        if (failure != null) throw new IllegalStateException("Black hole fixture", failure);
        if (client.player == null || !ClientUniverse.active()) return false;
        client.options.pauseOnLostFocus = false; client.options.hideGui = true;
        if (!started) {
            started = true; UUID id = client.player.getUUID();
            client.getSingleplayerServer().execute(() -> {
                try {
                    ServerPlayer p = client.getSingleplayerServer().getPlayerList().getPlayer(id);
                    p.setGameMode(GameType.CREATIVE); UniverseTravel.depart(p);
                    UniverseSavedData d = UniverseSavedData.get(p.serverLevel());
                    UniverseRegistry.Entry e = UniverseRegistry.entry(0);
                    var body = d.bodyNow(0, e.body(), p.level().getGameTime());
                    // The start point is the body's current position shifted along +z by 8 times
                    // its radius in AU, and it is given the body's velocity.
                    UniverseTravel.storeAsteroidPosition(p, CollisionPhysics.position(body).add(0,0,
                            StellarSizes.radiusAU(e.spec(), true) * 8), CollisionPhysics.velocity(body));
                    p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.TELESCOPE.get()));
                    UniverseService.send(p); ready = true;
                } catch (Throwable t) { failure = t; }
            });
            return false;
        }
        if (!ready || !ClientUniverse.transit()) return false;
        // The counter goes up even while no black holes are known yet, so the timed steps are
        // measured from the start of transit, not from the first time a hole is seen.
        ticks++;
        if (ClientGalactic.holes().isEmpty()) return false;
        // Hole id 0 must be present once any hole is known; if it is not, orElseThrow throws.
        var hole = ClientGalactic.holes().stream().filter(h -> h.id() == 0).findFirst().orElseThrow();
        Vec3 target = ClientGalactic.position(hole).subtract(ClientUniverse.observer());
        Vec3 look = UniverseTravel.rotate(ClientUniverse.cosmicToScene(), target);
        // The yaw and pitch follow the game's view angles. For example, look (0,0,1) gives yaw 0
        // and pitch 0, look (-1,0,0) gives yaw 90, and a positive y gives a negative, upward
        // pitch.
        float yaw = (float) Math.toDegrees(Math.atan2(-look.x, look.z));
        float pitch = (float) -Math.toDegrees(Math.atan2(look.y, Math.hypot(look.x, look.z)));
        if (FreeFlightCamera.active(client.player)) FreeFlightCamera.aim(yaw, pitch);
        else { client.player.setYRot(yaw); client.player.setXRot(pitch); }
        if (ticks == 80) Screenshot.grab(client.gameDirectory, "dev154-black-hole-unzoomed.png",
                client.getMainRenderTarget(), m -> {});
        if (ticks == 90) TerrainBackdrop.validate();
        if (ticks == 100) {
            client.options.keyUse.setDown(true); client.gameMode.useItem(client.player, InteractionHand.MAIN_HAND);
            double before = StellarTelescope.zoom(); StellarTelescope.zoomBy(8);
            // The two scroll steps add up to 8 + log2(500,000 / (256·before)) = log2(500,000 /
            // before), so the total request is the same from any starting zoom.
            StellarTelescope.zoomBy(Math.log(500_000 / (before * 256)) / Math.log(2));
            // The zoom must not change within the same tick as the scroll, so that any change
            // happens over the following ticks.
            if (StellarTelescope.zoom() != before) throw new IllegalStateException("Scroll snapped the optical zoom");
        }
        if (ticks == 160 || ticks == 180) Screenshot.grab(client.gameDirectory, "dev142-black-hole-zoom-" + ticks + ".png",
                client.getMainRenderTarget(), m -> {});
        if (ticks == 190) {
            double before = StellarTelescope.zoom();
            // Four steps of 8 together ask for a change of 2^32, and the same-tick check again
            // demands that nothing jumps at once.
            for (int i = 0; i < 4; i++) StellarTelescope.zoomBy(8);
            if (StellarTelescope.zoom() != before) throw new IllegalStateException("Large scroll snapped the optical zoom");
        }
        if (ticks == 240) {
            // By tick 240 the zoom must be within 1 of 1e9 with precise mode on, so the requests
            // above settle at the maximum.
            if (!StellarTelescope.precise() || Math.abs(StellarTelescope.zoom() - 1.0e9) > 1)
                throw new IllegalStateException("Telescope did not reach maximum zoom: active=" + StellarTelescope.active()
                        + " precise=" + StellarTelescope.precise() + " zoom=" + StellarTelescope.zoom());
            if (StellarTelescope.trackedHole() != hole.id())
                throw new IllegalStateException("Telescope lost the black hole target: " + StellarTelescope.trackedHole());
            if (BlackHoleRenderer.distantDraws <= 0)
                throw new IllegalStateException("No distant black hole emission rendered");
            if (BlackHoleRenderer.nucleusDraws <= 0)
                throw new IllegalStateException("No nuclear glow rendered from inside the galaxy");
            Screenshot.grab(client.gameDirectory, "dev166-black-hole-billion-zoom.png",
                    client.getMainRenderTarget(), m -> {});
            StellarAscent.LOGGER.info("BLACK HOLE DISTANT RENDER PASSED: draws={} distanceAU={}",
                    BlackHoleRenderer.distantDraws, target.length());
        }
        if (ticks == 250) StellarTelescope.zoomBy(-2);
        // Stepping down by 2 from 1e9 aims at 1e9 / 4 = 2.5e8, so one tick later the zoom must lie
        // strictly between those two values.
        if (ticks == 251 && (StellarTelescope.zoom() >= 1.0e9 || StellarTelescope.zoom() <= 2.5e8))
            throw new IllegalStateException("Zoom-out did not pass through intermediate magnifications");
        if (ticks == 290) {
            // Forty ticks after the zoom-out request, the zoom must have reached 2.5e8 to within
            // 1.
            if (Math.abs(StellarTelescope.zoom() - 2.5e8) > 1) throw new IllegalStateException("Zoom-out failed to settle");
            StellarAscent.LOGGER.info("SMOOTH TELESCOPE PASSED: continuous zoom in/out, maximum projection, and black-hole target retained");
            return true;
        }
        return false;
    }
}
