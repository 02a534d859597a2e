/*
 * Runs a scripted client-side check of orbit following and of pasting a contraption near a moon,
 * advanced by calling tick once per client tick until it returns true. Static fields carry the
 * stage, the tick counter and measurements between client ticks and the lambdas posted to the
 * integrated server thread. A failure inside a server lambda is stored in failure and rethrown on
 * the next client tick. Stage 0 places the player above the first moon of system 0, stage 1 waits
 * for the pilot view, stage 2 measures orbital drift while idle and during a short forward burn,
 * and stage 3 uploads a blueprint and polls until the pasted sub-level appears.
 */
package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.StellarAscent;
import com.obrolio.stellarascent.network.LibraryActionPacket;
import com.obrolio.stellarascent.universe.CollisionPhysics;
import com.obrolio.stellarascent.universe.UniverseCatalog;
import com.obrolio.stellarascent.universe.UniverseRegistry;
import com.obrolio.stellarascent.universe.UniverseSavedData;
import com.obrolio.stellarascent.universe.UniverseService;
import com.obrolio.stellarascent.universe.UniverseTravel;
import com.obrolio.stellarascent.world.ModItems;
import com.obrolio.stellarascent.world.huge.StellarSizes;
import com.obrolio.stellarascent.world.library.ContraptionBlueprint;
import com.obrolio.stellarascent.world.library.ContraptionLibraryServer;

import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;

import java.util.Arrays;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.Vec3;

final class OrbitFollowValidation {
    /**
     * stage runs from 0 to 3, and ticks is reset to 0 each time stage changes.
     */
    private static int stage, ticks;
    /**
     * This field is volatile because server-thread lambdas write it and the client thread reads
     * it.
     */
    private static volatile Throwable failure;
    private static Vec3 previous;
    /**
     * radius is the moon's radius in AU and sets every tolerance; initialRadius is the
     * observer-to-body distance at the start of stage 2.
     */
    private static double radius, initialRadius;
    private static int body, moonPlanet;
    private static volatile boolean pasted;

    static boolean tick(Minecraft mc) {
        if (failure != null) throw new IllegalStateException("Orbit follow", failure);
        // Ticks before the player and the universe view are ready are not counted toward the
        // timeout.
        if (mc.player == null || !ClientUniverse.active()) return false;
        mc.options.pauseOnLostFocus = false;
        // Since ticks resets on each stage change, every stage gets its own 500-tick limit.
        if (++ticks > 500) throw new IllegalStateException("Orbit fixture timeout at " + stage);
        if (stage == 0) {
            stage = 1;
            ticks = 0;
            UUID id = mc.player.getUUID();
            // Server state is changed on the server thread, and the player is looked up there by
            // UUID rather than through the client's player object.
            mc.getSingleplayerServer().execute(() -> {
                try {
                    var p = mc.getSingleplayerServer().getPlayerList().getPlayer(id);
                    p.setGameMode(GameType.CREATIVE);
                    var moon = UniverseRegistry.inSystem(0).stream()
                            .filter(e -> e.spec().kind() == UniverseCatalog.Kind.MOON)
                            .findFirst().orElseThrow();
                    UniverseTravel.approach(p, moon.planet());
                    UniverseTravel.flightAssist(p, true);
                    var entry = moon;
                    body = entry.body();
                    moonPlanet = entry.planet();
                    var initial = UniverseSavedData.get(p.serverLevel()).bodyNow(
                            entry.system(), body, p.serverLevel().getGameTime());
                    // The observer is placed six radii above the moon's current position; for
                    // example, a radius of 0.001 AU puts it 0.006 AU above.
                    radius = StellarSizes.radiusAU(entry.spec(), true);
                    UniverseTravel.storeAsteroidPosition(p,
                            CollisionPhysics.position(initial).add(0, radius * 6, 0),
                            Vec3.ZERO);
                    p.getServer().getCommands().performPrefixedCommand(
                            p.createCommandSourceStack().withPermission(4), "spaceflight 20");
                    UniverseService.send(p);
                } catch (Throwable t) {
                    failure = t;
                }
            });
            return false;
        }
        if (stage == 1) {
            // The view is measured only after at least 60 ticks and once the pilot reports an
            // observer.
            if (ticks < 60 || !ClientPilot.active() || ClientPilot.observer() == null)
                return false;
            mc.setScreen(null);
            mc.options.keyUp.setDown(false);
            // The offset is taken relative to the body, so later checks measure drift in the
            // moon's frame rather than absolute motion.
            previous = ClientUniverse.observer().subtract(ClientUniverse.body(body));
            initialRadius = previous.length();
            stage = 2;
            ticks = 0;
        }
        if (stage == 2) {
            Vec3 now = ClientUniverse.observer();
            double measured = now.distanceTo(ClientUniverse.body(body));
            // The allowed drift is 1.5% of the radius, so a 0.001 AU moon allows 0.000015 AU.
            if (Math.abs(measured - initialRadius) > radius * 0.015)
                throw new IllegalStateException("Idle planet drift: " + measured
                        + " initial=" + initialRadius);
            // At tick 120 the forward key is pressed, and observerAt(0) is compared before and
            // after; the gap, converted to blocks, must be no more than one block.
            if (ticks == 120) {
                Vec3 idle = ClientPilot.observerAt(0);
                mc.options.keyUp.setDown(true);
                Vec3 resumed = ClientPilot.observerAt(0);
                if (resumed.distanceTo(idle) * ClientUniverse.blocksPerAU() > 1)
                    throw new IllegalStateException("Resuming W teleported the observer");
            }
            // After the burn starts, the body-relative offset may move by at most the same
            // tolerance per tick, so a jump back to the planet fails.
            if (ticks > 120
                    && now.subtract(ClientUniverse.body(body)).distanceTo(previous)
                            > radius * 0.015)
                throw new IllegalStateException("W resume snapped to planet");
            previous = now.subtract(ClientUniverse.body(body));
            // The key is held from tick 120 to tick 124, which makes the burn five ticks long.
            if (ticks == 125) mc.options.keyUp.setDown(false);
            if (ticks >= 170) {
                StellarAscent.LOGGER.info(
                        "ORBIT FOLLOW PASSED: idle, short burn, idle again; radius={}",
                        measured);
                stage = 3;
                ticks = 0;
                UUID id = mc.player.getUUID();
                mc.getSingleplayerServer().execute(() -> {
                    try {
                        var s = mc.getSingleplayerServer();
                        var p = s.getPlayerList().getPlayer(id);
                        UniverseTravel.approach(p, moonPlanet);
                        p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.CONTRAPTION_LIBRARY.get()));
                        p.inventoryMenu.broadcastChanges();
                        // The blueprint is read relative to the working directory, renamed, then
                        // re-encoded so the pasted sub-level can be found by name.
                        byte[] data = java.nio.file.Files.readAllBytes(
                                java.nio.file.Path.of("validation/large-contraption.nbt"));
                        var tag = ContraptionBlueprint.decode(data);
                        tag.putString("Name", "Moon construction");
                        data = ContraptionBlueprint.encode(tag);
                        UUID request = UUID.randomUUID();
                        // Chunks of up to 30,000 bytes are sent under one request UUID, each
                        // carrying the total length and its offset; for example, 70,000 bytes go
                        // as offsets 0, 30,000 and 60,000, with the last chunk holding 10,000
                        // bytes.
                        for (int i = 0; i < data.length; i += 30_000) ContraptionLibraryServer.receive(p,
                                new LibraryActionPacket(1, request, new UUID(0, 0), "Moon construction",
                                        0, data.length, i, Arrays.copyOfRange(data, i,
                                        Math.min(data.length, i + 30_000))));
                    } catch (Throwable t) {
                        failure = t;
                    }
                });
            }
        }
        // The server is polled every 20 ticks, not on every tick.
        if (stage == 3 && ticks % 20 == 0) {
            UUID id = mc.player.getUUID();
            mc.getSingleplayerServer().execute(() -> {
                try {
                    var s = mc.getSingleplayerServer();
                    var p = s.getPlayerList().getPlayer(id);
                    if (SubLevelContainer.getContainer(p.serverLevel()).getAllSubLevels().stream()
                            .anyMatch(b -> "Moon construction".equals(b.getName()))) {
                        // Once the named sub-level exists, the player must still be on the moon,
                        // still flying, and moving at speed 1 or less.
                        if (UniverseTravel.planet(p) != moonPlanet || !p.getAbilities().flying
                                || p.getDeltaMovement().length() > 1)
                            throw new IllegalStateException("Moon paste changed reference or launched builder: "
                                    + p.getDeltaMovement());
                        pasted = true;
                    }
                } catch (Throwable t) {
                    failure = t;
                }
            });
        }
        // Success needs the paste seen on the server and more than 100 ticks spent in stage 3.
        if (stage == 3 && pasted && ticks > 100) {
            StellarAscent.LOGGER.info(
                    "MOON CONSTRUCTION PASSED: approach and paste retain moon reference without launch");
            return true;
        }
        return false;
    }
    private OrbitFollowValidation() {}
}
