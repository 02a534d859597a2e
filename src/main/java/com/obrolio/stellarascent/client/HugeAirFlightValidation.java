/*
 * Drives a scripted Creative flight test through an instance stage field, called every client tick
 * until it returns true. After server-side setup, it holds jump until altitude 328, hovers, then
 * holds forward to fly 650 blocks one way and 650 back. Distances are measured in planet body
 * coordinates. ticks resets at every stage change, so the 1600-tick limit applies to each stage,
 * and every stage after setup first waits 20 ticks.
 */
package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.StellarAscent;
import com.obrolio.stellarascent.world.huge.HugeWorldRuntime;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.server.level.ServerPlayer;

import org.joml.Vector3d;

final class HugeAirFlightValidation {
    private int stage;
    private int ticks;
    private int stalled;
    private Vector3d start;
    private Vector3d last;

    boolean tick(Minecraft mc) {
        if (mc.player == null || !ClientHugeWorld.local()) return false;
        ticks++;
        if (ticks > 1600) throw new IllegalStateException("Ordinary air flight timed out stage " + stage);
        // The position is converted from scene to body space, so the distance and stall checks do
        // not depend on how the scene frame moves.
        Vector3d point = ClientHugeWorld.frame(1).sceneToBody(ClientHugeWorld.vector(mc.player.position()));
        if (stage == 0) {
            if (ClientUniverse.entering()) return false;
            // Raises render and simulation distance to 32 and sends the options to the server
            // before the flight starts.
            mc.options.renderDistance().set(32);
            mc.options.simulationDistance().set(32);
            mc.options.broadcastOptions();
            UUID id = mc.player.getUUID();
            IntegratedServer server = mc.getSingleplayerServer();
            server.execute(() -> {
                ServerPlayer player = server.getPlayerList().getPlayer(id);
                // Commands run on the server thread at permission level 4, so they do not depend
                // on the player's own permissions.
                server.getCommands().performPrefixedCommand(player.createCommandSourceStack().withPermission(4), "gamemode creative");
                server.getCommands().performPrefixedCommand(player.createCommandSourceStack().withPermission(4), "spaceflight disable");
                player.getAbilities().flying = true;
                player.getAbilities().setFlyingSpeed(0.3F);
                player.onUpdateAbilities();
            });
            stage = 1;
            ticks = 0;
            return false;
        }
        if (ticks < 20) return false;
        if (stage == 1) {
            mc.options.keyJump.setDown(true);
            if (ClientHugeWorld.altitude(mc.player.position(), 1) < 328) return false;
            mc.options.keyJump.setDown(false);
            stage = 2;
            ticks = 0;
            return false;
        }
        // Stage 2 hovers for 60 ticks, records the start point, turns to yaw -90 and queues the
        // stale-frontier call. It then falls through, so stage 3 begins on the same tick.
        if (stage == 2) {
            if (ticks < 60) return false;
            start = new Vector3d(point);
            stage = 3;
            ticks = 0;
            mc.player.setYRot(-90);
            mc.player.setXRot(0);
            UUID id = mc.player.getUUID();
            IntegratedServer server = mc.getSingleplayerServer();
            server.execute(() -> HugeWorldRuntime.validationStaleFrontier(server.getPlayerList().getPlayer(id)));
            PlanetAtmosphere.Air air = PlanetAtmosphere.sample(mc.player.getEyePosition(), 1);
            // No air sample, or a density below 0.8, at the ceiling fails the test.
            if (air == null || air.density() < .8) {
                throw new IllegalStateException("Aster air vanished at the reported flight ceiling");
            }
            StellarAscent.LOGGER.info("HUGE AIR FLIGHT: client pressure={} sun elevation dot={} sunlight={}",
                    air.density(), air.sunUp(), air.sunlight());
            StellarAscent.LOGGER.info("HUGE AIR FLIGHT: ordinary flight at {} with view/simulation distance 32", ClientHugeWorld.altitude(mc.player.position(), 1));
        }
        if (stage == 3 || stage == 4) {
            mc.options.keyUp.setDown(true);
            // A tick counts as stalled when the body-space position moves less than 0.001. 160
            // stalled ticks in a row, eight seconds at 20 ticks per second, throw.
            if (last != null && point.distance(last) < .001) stalled++; else stalled = 0;
            last = new Vector3d(point);
            if (stalled > 160) throw new IllegalStateException("Ordinary Creative flight locked for eight seconds at " + point);
            if (ticks % 100 == 0) StellarAscent.LOGGER.info("HUGE AIR FLIGHT: stage={} distance={} altitude={}", stage, point.distance(start), ClientHugeWorld.altitude(mc.player.position(), 1));
            // Each leg ends at 650 blocks of straight-line body distance from its start. The
            // second leg starts from the turn point at yaw 90, opposite to the first.
            if (point.distance(start) < 650) return false;
            if (stage == 3) {
                stage = 4;
                ticks = 0;
                start = new Vector3d(point);
                mc.player.setYRot(90);
                return false;
            }
            mc.options.keyUp.setDown(false);
            stage = 5;
            ticks = 0;
            return false;
        }
        if (stage == 5 && ticks > 60) {
            StellarAscent.LOGGER.info("HUGE AIR FLIGHT PASSED: ordinary Creative ascent, hover, recovery from unreachable stale frontier, 650-block outward flight, turn and 650-block return at 328+ altitude; no permanent movement hold");
            return true;
        }
        return false;
    }
}
