/*
 * Runs a staged movement check from repeated client ticks, advancing one stage whenever that
 * stage's tick wait and readiness conditions hold, and returning true once inward flight passes.
 * Server-side steps go through run onto the integrated server thread; they signal completion
 * through ready, and any error they throw is stored in failure and rethrown on the next client
 * tick. The stages cover the zero-animal survey, a bottom-face edge portal landing, a neutral
 * corridor, and flight towards the core, in that order. Every stage change resets ticks, so the
 * stall check limits each stage separately.
 */
package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.StellarAscent;
import com.obrolio.stellarascent.universe.PlanetEnvironment;
import com.obrolio.stellarascent.universe.TravelTeleport;
import com.obrolio.stellarascent.universe.UniverseRegistry;
import com.obrolio.stellarascent.world.discovery.LifeSurvey;
import com.obrolio.stellarascent.world.huge.CubeSurface;
import com.obrolio.stellarascent.world.huge.HugeSurfaceFrame;
import com.obrolio.stellarascent.world.huge.HugeWorldRuntime;
import com.obrolio.stellarascent.world.portal.LayerPortals;

import dev.ryanhcode.sable.Sable;

import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3d;

final class MobilityValidation {
    /**
     * Current stage; ticks counts client ticks since the last stage change.
     */
    private static int stage;
    private static int ticks;
    private static int planet;
    /**
     * Volatile because server callbacks set these while the client thread polls them.
     */
    private static volatile boolean ready;
    private static volatile Throwable failure;
    /**
     * Planet-local position snapshot that later positions are compared against.
     */
    private static Vector3d anchor;
    /**
     * Stage 10 accounting: previous body y, summed inward movement and count of reverse steps.
     */
    private static double lastDepth, travel;
    private static int backwards;

    static boolean tick(Minecraft mc) {
        // Wrapping the stored cause makes a server-thread failure end the check on the client
        // thread.
        if (failure != null) throw new IllegalStateException("Mobility fixture", failure);
        // Ticks are not counted while there is no player, the local huge world is inactive, or
        // entry is in progress.
        if (mc.player == null || !ClientHugeWorld.local()
                || ClientUniverse.entering()) return false;
        ticks++;
        // Keeps the game unpaused if the window loses focus mid-run.
        mc.options.pauseOnLostFocus = false;
        if (stage == 0 && ticks > 100) {
            stage = 1;
            ticks = 0;
            run(mc, p -> {
                p.setGameMode(GameType.CREATIVE);
                p.getAbilities().flying = true;
                p.onUpdateAbilities();
                planet = HugeWorldRuntime.habitat(p).planet();
                int checked = 0;
                // Each catalog world whose fauna is NO_ANIMALS must yield an empty roster, and at
                // least one such world must exist.
                for (var entry : UniverseRegistry.entries()) {
                    if (PlanetEnvironment.of(entry.spec()).fauna()
                            != PlanetEnvironment.Fauna.NO_ANIMALS) continue;
                    var roster = LifeSurvey.roster(
                            p.registryAccess(), entry.planet());
                    require(roster.mobs().isEmpty(),
                            "zero-animal world has no discoverable mobs");
                    checked++;
                }
                require(checked > 0, "catalog contains a zero-animal test world");
                StellarAscent.LOGGER.info("NO ANIMAL SURVEY PASSED: {} worlds",
                        checked);
                var surface = HugeWorldRuntime.habitat(p).frame()
                        .patch().surface();
                // Targets a spot 48 blocks inside the face edge; a half extent of 1000 gives 952
                // on both axes.
                long edge = surface.halfExtent() - 48;
                // The site lookup completes asynchronously, so arrival is hopped back onto the
                // server thread; a failed lookup is recorded instead of lost.
                HugeWorldRuntime.portalSite(p, planet,
                        CubeSurface.Face.BOTTOM, edge, edge, false)
                        .thenAccept(point -> p.server.execute(() ->
                                HugeWorldRuntime.portalArrival(p, planet, point, arrived -> {
                                    p.getAbilities().flying = true;
                                    p.onUpdateAbilities(); ready = true; })))
                        .exceptionally(error -> { failure = error; return null; });
            });
        }
        if (stage == 1 && ready && ticks > 200) {
            stage = 2; ticks = 0; ready = false;
            run(mc, p -> {
                var h = HugeWorldRuntime.habitat(p);
                require(h.frame().patch().face() == CubeSurface.Face.BOTTOM, "bottom source face");
                // Frame is built two blocks above the player's source position, inside
                // prepareArrival, and pending packets are flushed before the move.
                BlockPos feet = h.source(p.position()).above(2);
                h.scene().prepareArrival(() -> LayerPortals.buildFrame(p.serverLevel(), h, feet));
                h.scene().flushPackets(128);
                // The player is placed one block along +z from the frame base, converted from body
                // to scene space.
                var at = h.frame().bodyToScene(h.bodyPoint(feet.offset(0, 0, 1)));
                TravelTeleport.move(p, at.x, at.y, at.z, 180, 0);
                // Cleared velocity keeps leftover motion from carrying the player out before
                // contact triggers the portal.
                p.setDeltaMovement(Vec3.ZERO);
                LayerPortals.contact(p, h.plot(feet.offset(0, 0, 1)));
                ready = true;
            });
        }
        // Also waits until the client's own frame reports an inverted patch, so the client has
        // caught up with the arrival.
        if (stage == 2 && ready && ClientHugeWorld.frame(1).patch().inverted()
                && ticks > 180) {
            stage = 3; ticks = 0;
            run(mc, p -> {
                var h = HugeWorldRuntime.habitat(p);
                require(h.inner() && h.frame().patch().face() == CubeSurface.Face.BOTTOM,
                        "edge portal stays in bottom Nether face");
                BlockPos feet = h.source(p.position());
                require(p.serverLevel().getBlockState(h.plot(feet.below())).is(Blocks.OBSIDIAN),
                        "edge portal arrival has an actual floor");
                // Flight is switched off so the next stage can confirm the player stays on the
                // obsidian after 100 ticks of gravity.
                p.getAbilities().flying = false; p.onUpdateAbilities();
                p.setDeltaMovement(Vec3.ZERO);
            });
        }
        if (stage == 3 && ticks > 100) {
            stage = 4; ticks = 0; ready = false;
            run(mc, p -> {
                var h = HugeWorldRuntime.habitat(p);
                BlockPos feet = h.source(p.position());
                require(p.serverLevel().getBlockState(h.plot(feet.below())).is(Blocks.OBSIDIAN),
                        "bottom arrival does not fall through floor");
                StellarAscent.LOGGER.info(
                        "BOTTOM EDGE PORTAL PASSED: stable supported landing on intended Nether face");
                p.getAbilities().flying = true; p.onUpdateAbilities();
                // Moves to the top face at body y of half extent minus 144; ready is set only from
                // the arrival callback.
                HugeWorldRuntime.portalArrival(p, planet,
                        CubeSurface.Face.TOP.toBody(0.5, h.frame().patch().surface().halfExtent() - 144, 0.5),
                        arrived -> ready = true);
            });
        }
        if (stage == 4 && ready && ticks > 180) {
            stage = 5; ticks = 0; ready = false;
            run(mc, p -> {
                var h = HugeWorldRuntime.habitat(p); BlockPos at = h.source(p.position());
                // Clears a 17 by 17 by 13 block box around the player so nothing supports them in
                // the corridor.
                h.scene().prepareArrival(() -> {
                    for (int x = -8; x <= 8; x++) for (int z = -8; z <= 8; z++)
                        for (int y = -6; y <= 6; y++) p.serverLevel().setBlock(
                                h.plot(at.offset(x, y, z)), Blocks.AIR.defaultBlockState(), 3);
                });
                p.getAbilities().flying = false; p.onUpdateAbilities();
                p.setDeltaMovement(Vec3.ZERO); ready = true;
            });
        }
        if (stage == 5 && ready && ticks > 60) {
            // Checked on the client, after 60 ticks without flight.
            require(SeamFlight.active(mc.player), "neutral corridor controls are active");
            stage = 6; ticks = 0; anchor = point(mc); mc.player.setDeltaMovement(Vec3.ZERO);
            // Roll is held down for the whole of stage 6 to prove it has no effect here.
            FreeFlightCamera.ROLL_LEFT.setDown(true);
        }
        if (stage == 6) {
            // Checked every tick of stage 6: no inertial camera, the planet stays the tracked
            // sub-level, and body-space drift stays under one block.
            require(!FreeFlightCamera.active(mc.player),
                    "roll key cannot enter inertial camera in corridor");
            require(Sable.HELPER.getTrackingOrVehicleSubLevel(mc.player)
                    == ClientHugeWorld.body(), "corridor retains rotating planet reference");
            require(point(mc).distance(anchor) < 1,
                    "planet-local position must not drift while planet turns: "
                            + point(mc).distance(anchor));
            // Mouse look mid-stage must not detach the player from the carrier either.
            if (ticks == 20) mc.player.turn(80, 35);
            if (ticks > 70) {
                FreeFlightCamera.ROLL_LEFT.setDown(false); stage = 7; ticks = 0;
                // A fresh anchor isolates the jump rise from any earlier movement.
                anchor = point(mc); mc.options.keyJump.setDown(true);
            }
        }
        if (stage == 7 && ticks > 20) {
            mc.options.keyJump.setDown(false); double moved = point(mc).y - anchor.y;
            // Body y must rise by more than 1 and less than 6 blocks after 20 ticks of jump.
            require(moved > 1 && moved < 6, "gentle up input in neutral gravity: " + moved);
            StellarAscent.LOGGER.info(
                    "NEUTRAL CORRIDOR PASSED: no roll, no orbit drift, mouse look retained carrier, controlled rise={}",
                    moved); stage = 8; ticks = 0; ready = false;
            run(mc, p -> {
                p.getAbilities().flying = true; p.onUpdateAbilities();
                var h = HugeWorldRuntime.habitat(p);
                HugeWorldRuntime.portalArrival(p, planet, CubeSurface.Face.TOP.toBody(0.5,
                        h.frame().patch().surface().halfExtent() - 560, 0.5),
                        arrived -> ready = true);
            });
        }
        if (stage == 8 && ready && ticks > 150) {
            stage = 9; ticks = 0;
            // Both commands are queued on the server with permission level 4.
            command(mc, "spaceflight 200"); command(mc, "spaceflight assist on");
        }
        // Waits until the client reports spaceflight enabled.
        if (stage == 9 && ticks > 40 && ClientSpaceState.flight().enabled()) {
            // aim the camera along the body's downward axis, towards the core
            HugeSurfaceFrame f = ClientHugeWorld.frame(1); var d = f.bodyToSceneRotation()
                    .transform(new Vector3d(0, -1, 0));
            // Yaw is atan2(-x, z) and pitch is -asin(y) in degrees; the body's down axis
            // unrotated, (0,-1,0), gives yaw 0 and pitch 90, straight down.
            FreeFlightCamera.aim((float)Math.toDegrees(Math.atan2(-d.x, d.z)),
                    (float)Math.toDegrees(-Math.asin(d.y))); stage = 10; ticks = 0;
            lastDepth = point(mc).y; travel = 0; mc.options.keyUp.setDown(true);
        }
        if (stage == 10) {
            // Step is positive when body y falls, so body y going from 400 to 396 adds 4 to
            // travel.
            var now = point(mc); double step = lastDepth - now.y;
            // After the first 15 ticks, any step of more than half a block outward counts as a
            // reverse correction.
            lastDepth = now.y; travel += step; if (ticks > 15 && step < -0.5) backwards++;
            if (ticks > 160) {
                // After 160 ticks forward, more than 1000 blocks of net inward travel with zero
                // reverse steps are required.
                mc.options.keyUp.setDown(false); require(travel > 1000 && backwards == 0,
                        "inward flight must not be rewound: travelled=" + travel
                                + " backwards=" + backwards);
                StellarAscent.LOGGER.info(
                        "INWARD CORE FLIGHT PASSED: {} blocks, {} reverse corrections",
                        travel, backwards); return true;
            }
        }
        // Since ticks resets on each stage change, this fails any single stage that waits 1500
        // ticks.
        require(ticks < 1500, "mobility fixture stalled at " + stage);
        return false;
    }

    private static org.joml.Vector3d point(Minecraft mc) {
        // Converts the player's scene position into body space using the client's frame.
        return ClientHugeWorld.frame(1).sceneToBody(ClientHugeWorld.vector(mc.player.position()));
    }
    /**
     * Looks up the ServerPlayer by UUID on the server thread; anything thrown is stored in failure
     * for the client to rethrow.
     */
    private static void run(Minecraft mc, Consumer<ServerPlayer> action) {
        UUID id = mc.player.getUUID();
        mc.getSingleplayerServer().execute(() -> {
            try { action.accept(mc.getSingleplayerServer().getPlayerList().getPlayer(id)); }
            catch (Throwable error) { failure = error; }
        });
    }

    private static void command(Minecraft mc, String command) {
        run(mc, p -> p.server.getCommands().performPrefixedCommand(
                p.createCommandSourceStack().withPermission(4), command));
    }

    /**
     * Thrown on the client thread it ends tick directly; thrown inside run it is caught and stored
     * in failure.
     */
    private static void require(boolean value, String message) {
        if (!value) throw new IllegalStateException(message);
    }
}
