/*
 * Runs an in-game check of portal audio as a staged state machine, driven by calling tick each
 * client tick until it returns true. Stage 0 verifies that all eight sounds are registered and
 * decode; later stages queue server-side actions that route the player to a core, select orbit,
 * open, close and reopen a projector gateway, then fly the player through it. A listener records
 * every stellarascent sound path played, and a stage advances only once the expected sounds
 * appear. Errors from the listener or from server tasks are stored in failure and rethrown on the
 * next tick.
 */
package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.StellarAscent;
import com.obrolio.stellarascent.network.CoreTravelRequest;
import com.obrolio.stellarascent.universe.TravelTeleport;
import com.obrolio.stellarascent.universe.UniverseTravel;
import com.obrolio.stellarascent.world.huge.CoreNetwork;
import com.obrolio.stellarascent.world.huge.GatewayValidationSupport;
import com.obrolio.stellarascent.world.huge.HugeWorldRuntime;
import com.obrolio.stellarascent.world.portal.GatewayGeometry;
import com.obrolio.stellarascent.world.portal.PortalDestination;
import com.obrolio.stellarascent.world.portal.StellarGateways;
import com.obrolio.stellarascent.world.portal.StellarPortalBlockEntity;

import java.io.InputStream;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.sounds.JOrbisAudioStream;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.sound.PlaySoundEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.joml.Vector3d;

final class PortalAudioValidation {
    /**
     * stage is the current step from 0 to 6, ticks counts ticks since that step began, and planet
     * is set by the stage 1 server task.
     */
    private static int stage, ticks, planet;
    /**
     * Volatile because server tasks write it on the integrated server thread while tick reads it
     * on the client.
     */
    private static volatile Throwable failure;
    /**
     * Set by server tasks once their work is done, so the client side knows when it may advance.
     */
    private static volatile boolean ready;
    private static BlockPos monitor, controller;
    private static UUID id;
    private static Vec3 look;
    /**
     * Holds distinct sound paths such as core_portal.hum, so the later count of 8 counts different
     * sounds, not plays.
     */
    private static final Set<String> heard = new HashSet<>();

    /**
     * Records each stellarascent sound, and marks a failure for any travel sound that is not
     * relative, which PortalAudioClient.travel always plays as relative.
     */
    private static void sound(PlaySoundEvent event) {
        if (event.getSound() == null) return;
        ResourceLocation key = event.getSound().getLocation();
        if (key.getNamespace().equals("stellarascent")) {
            heard.add(key.getPath());
            if (key.getPath().endsWith(".travel") && !event.getSound().isRelative())
                failure = new IllegalStateException("Portal transit sound was attached to an old scene position");
        }
    }

    /**
     * Returns true only when the whole sequence passes; it throws on a stored failure, a failed
     * check or a stall.
     */
    static boolean tick(Minecraft mc) throws Exception {
        if (failure != null) throw new IllegalStateException("Portal audio stage " + stage, failure);
        // While the player is missing, outside the local huge world or entering the universe, it
        // waits without counting those ticks toward a stall.
        if (mc.player == null || !ClientHugeWorld.local() || ClientUniverse.entering()) return false;
        // Keeps the game running when the window loses focus, so the run is not paused.
        mc.options.pauseOnLostFocus = false;
        // ticks resets at every stage change, so each stage gets 1,800 ticks, about 90 seconds at
        // 20 ticks per second.
        if (++ticks > 1_800) throw new IllegalStateException("Portal audio stalled at " + stage + "; received " + heard);

        // In stage 3, every 20 ticks, a gateway that is not open is opened again, but only after
        // refreshing power and seeing it powered.
        if (stage == 3 && ticks % 20 == 0) server(mc, player -> {
            if (!StellarGateways.isOpen(player.serverLevel(), id)) {
                var be = (StellarPortalBlockEntity) player.serverLevel().getBlockEntity(controller);
                be.refreshPower();
                if (be.powered()) StellarGateways.open(player, be);
            }
        });

        // After 80 settling ticks, stage 0 registers the listener and turns master and block
        // volume up to full.
        if (stage == 0 && ticks > 80) {
            NeoForge.EVENT_BUS.addListener(PortalAudioValidation::sound);
            mc.options.getSoundSourceOptionInstance(SoundSource.MASTER).set(1.0);
            mc.options.getSoundSourceOptionInstance(SoundSource.BLOCKS).set(1.0);
            // Two families times four actions gives eight sounds; each must be registered, and its
            // Ogg file must decode to mono audio with more than 20,000 bytes.
            for (String family : List.of("portal_projector", "core_portal"))
                for (String action : List.of("open", "hum", "close", "travel")) {
                    ResourceLocation key = ResourceLocation.parse("stellarascent:" + family + "." + action);
                    check(mc.getSoundManager().getSoundEvent(key) != null, "Missing sound registration " + key);
                    try (InputStream input = mc.getResourceManager().open(ResourceLocation.parse(
                             "stellarascent:sounds/" + family + "/" + action + ".ogg"));
                         JOrbisAudioStream stream = new JOrbisAudioStream(input)) {
                        check(stream.getFormat().getChannels() == 1 && stream.readAll().remaining() > 20_000,
                                "Game decoder rejected " + key);
                    }
                }
            stage = 1; ticks = 0;
            // Records the player's planet, unlocks gateways there, gives creative flight, and
            // routes the player to the core.
            server(mc, player -> {
                planet = UniverseTravel.planet(player);
                GatewayValidationSupport.unlock(player, planet);
                player.setGameMode(GameType.CREATIVE);
                player.getAbilities().flying = true;
                player.onUpdateAbilities();
                CoreNetwork.legacyRoute(player, planet, false);
            });
        } else if (stage == 1 && ticks > 160 && atCore(mc) && heard.contains("core_portal.hum")) {
            check(heard.contains("core_portal.travel") && heard.contains("core_portal.hum"),
                    "Core arrival/ambient packets absent: " + heard);
            stage = 2; ticks = 0;
            // Picks a monitor plot offset (4, 1, -3) from the block under the core landing, and
            // uses it to select the ORBIT destination.
            server(mc, player -> {
                var habitat = HugeWorldRuntime.habitat(player);
                Vector3d core = habitat.frame().bodyToScene(CoreNetwork.landing(planet));
                BlockPos local = habitat.source(new Vec3(core.x, core.y, core.z));
                monitor = habitat.plot(local.offset(4, 1, -3));
                CoreNetwork.select(player, new CoreTravelRequest(monitor, planet, "ORBIT"));
            });
        } else if (stage == 2 && ticks > 140 && heard.contains("core_portal.open")) {
            check(heard.contains("core_portal.open"), "Core open packet absent");
            stage = 3; ticks = 0;
            // Selects CORE with planet -1, moves the player 28 units along body x from the
            // landing, then configures the controller's portal for orbit and opens it, keeping its
            // identity in id.
            server(mc, player -> {
                CoreNetwork.select(player, new CoreTravelRequest(monitor, -1, "CORE"));
                var habitat = HugeWorldRuntime.habitat(player);
                Vector3d access = habitat.frame().bodyToScene(CoreNetwork.landing(planet).add(28, 0, 0));
                TravelTeleport.move(player, access.x, access.y, access.z, 0, 0);
                controller = GatewayValidationSupport.controller(player);
                var be = (StellarPortalBlockEntity) player.serverLevel().getBlockEntity(controller);
                id = be.identity();
                be.configure(planet, PortalDestination.ORBIT);
                StellarGateways.open(player, be);
            });
        } else if (stage == 3 && ticks > 180 && heard.contains("portal_projector.hum")) {
            check(heard.contains("core_portal.close") && heard.contains("portal_projector.open")
                    && heard.contains("portal_projector.hum"), "Portal lifecycle packets absent: " + heard);
            stage = 4; ticks = 0;
            // ready is set on the server thread only after the close has been issued.
            server(mc, player -> {
                StellarGateways.close(player.serverLevel(), id);
                ready = true;
            });
        } else if (stage == 4 && ready && ticks > 30) {
            check(heard.contains("portal_projector.close"), "Projector close packet absent");
            stage = 5; ticks = 0; ready = false;
            server(mc, player -> StellarGateways.open(player,
                    (StellarPortalBlockEntity) player.serverLevel().getBlockEntity(controller)));
        } else if (stage == 5 && ticks > 120 && ticks % 20 == 0) {
            server(mc, player -> {
                CompoundTag data = StellarGateways.inspect(player.serverLevel(), id);
                if (!data.contains("SourceScene")) return;
                var aperture = GatewayGeometry.load(data.getCompound("SourceScene"));
                // The player is placed 3 units out along the aperture normal and 1.2 above its
                // bottom edge (center minus up times height/2 - 1.2), facing back in along the
                // negative normal.
                look = aperture.normal().scale(-1);
                Vec3 by = aperture.center().subtract(aperture.up().scale(
                        aperture.height() * .5 - 1.2)).add(aperture.normal().scale(3));
                player.getAbilities().flying = true;
                player.onUpdateAbilities();
                TravelTeleport.move(player, by.x, by.y, by.z, 180, 0);
                ready = true;
            });
        } else if (stage == 5 && ready) {
            stage = 6; ticks = 0;
        } else if (stage == 6 && ready) {
            // Converts look to Minecraft yaw and pitch; for example, (0,0,1) gives yaw 0 and pitch
            // 0, and (-1,0,0) gives yaw 90.
            float yaw = (float) Math.toDegrees(Math.atan2(-look.x, look.z));
            float pitch = (float) Math.toDegrees(-Math.asin(look.y));
            if (FreeFlightCamera.active(mc.player)) FreeFlightCamera.aim(yaw, pitch);
            else {
                mc.player.setYRot(yaw);
                mc.player.setXRot(pitch);
            }
            // Forward is held every tick until the crossing sound arrives.
            mc.options.keyUp.setDown(true);
            if (heard.contains("portal_projector.travel")) {
                mc.options.keyUp.setDown(false);
                // The pass requires exactly eight distinct sounds across both families.
                check(heard.stream().filter(s -> s.startsWith("core_portal.")
                        || s.startsWith("portal_projector.")).count() == 8, "Not all effects played: " + heard);
                StellarAscent.LOGGER.info("PORTAL AUDIO PASSED: 8 registered original Vorbis clips decoded by Minecraft; actual core arrival/open/close/ambient and powered projector open/close/ambient/crossing packets received: {}", heard);
                return true;
            }
        }
        return false;
    }

    /**
     * Maps the player's scene position into body coordinates, then measures the distance to the
     * core landing.
     */
    private static boolean atCore(Minecraft mc) {
        Vector3d body = ClientHugeWorld.frame(1).sceneToBody(ClientHugeWorld.vector(mc.player.position()));
        return body.distance(CoreNetwork.landing(planet)) < 24;
    }

    private static void check(boolean ok, String message) {
        if (!ok) throw new IllegalStateException(message);
    }

    /**
     * Runs the action on the integrated server against the player found by UUID when the task
     * runs, and stores any thrown error for the next tick to rethrow.
     */
    private static void server(Minecraft mc, Consumer<ServerPlayer> action) {
        UUID uuid = mc.player.getUUID();
        mc.getSingleplayerServer().execute(() -> {
            try { action.accept(mc.getSingleplayerServer().getPlayerList().getPlayer(uuid)); }
            catch (Throwable error) { failure = error; }
        });
    }
}
