/*
 * Runs a self-test of ordinary walking at spawn in a singleplayer huge world, advanced by calling
 * tick once per client tick until it returns true. It waits 100 ticks, samples the player's
 * body-frame position on the integrated server, holds forward and jump for 60 ticks, then samples
 * again after a collision probe. Server work runs on the server thread and returns through a
 * future that tick polls. State, counters and start positions are static, so only one run can be
 * in progress. Any failed check ends in an exception out of tick, thrown directly or from join on
 * a failed sample.
 */
package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.StellarAscent;
import com.obrolio.stellarascent.world.huge.HugeWorldRuntime;
import com.obrolio.stellarascent.world.huge.NativePlayerSweep;

import dev.ryanhcode.sable.companion.math.Pose3d;

import java.util.concurrent.CompletableFuture;

import net.minecraft.client.Minecraft;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3d;

final class SpawnMovementClientValidation {
    private enum State { AWAIT_STABLE_SPAWN, SAMPLE_START, ATTACH_INPUT, IN_GAME }

    private static State state = State.AWAIT_STABLE_SPAWN;
    private static int ticks;
    private static Vector3d clientStart;
    private static Vector3d serverStart;
    private static CompletableFuture<Vector3d> sample;

    static boolean tick(Minecraft mc) {
        // Until the player exists, the world is local and no entry is under way, nothing advances
        // and no ticks are counted.
        if (mc.player == null || !ClientHugeWorld.local() || ClientUniverse.entering()) return false;
        // Keep the game running when the window loses focus.
        mc.options.pauseOnLostFocus = false;
        // The client position goes into the same body frame that server samples use, so the two
        // can be compared.
        var client = ClientHugeWorld.frame(1.0F).sceneToBody(ClientHugeWorld.vector(mc.player.position()));
        if (state == State.AWAIT_STABLE_SPAWN) {
            // 100 ticks, five seconds at 20 ticks per second, for spawn to settle.
            if (++ticks < 100) return false;
            require(!mc.player.getAbilities().flying && !ClientSpaceState.flight().enabled(),
                    "ordinary walking mode at spawn");
            sample = sample(mc, false);
            state = State.SAMPLE_START;
            return false;
        }
        if (state == State.SAMPLE_START) {
            // Waits across as many ticks as the server needs to run the sample.
            if (!sample.isDone()) return false;
            serverStart = sample.join();
            clientStart = new Vector3d(client);
            // Facing yaw 0 and pitch 0 gives forward input a fixed direction during the walk.
            mc.player.setYRot(0);
            mc.player.setXRot(0);
            mc.options.keyUp.setDown(true);
            mc.options.keyJump.setDown(true);
            ticks = 0;
            state = State.ATTACH_INPUT;
            return false;
        }
        if (state == State.ATTACH_INPUT) {
            // Input is held for 60 ticks, then released before the closing sample.
            if (++ticks < 60) return false;
            mc.options.keyUp.setDown(false);
            mc.options.keyJump.setDown(false);
            sample = sample(mc, true);
            state = State.IN_GAME;
            return false;
        }
        // Final state: waits for the second sample, which includes the collision probe.
        if (!sample.isDone()) return false;
        var end = sample.join();
        var clientMoved = client.distance(clientStart);
        var serverMoved = end.distance(serverStart);
        // Compare distances rather than directions, and require client and server to agree.
        require(serverMoved > 2.0 && serverMoved < 40.0,
                "server accepted ordinary walking/jumping: distance=" + serverMoved);
        require(clientMoved > 2.0 && clientMoved < 40.0,
                "client retained ordinary walking/jumping: distance=" + clientMoved);
        require(end.distance(client) < 4.0, "server and client agree after walking");
        StellarAscent.LOGGER.info("SPAWN MOVEMENT PASSED: normal input moved client={} server={} blocks",
                clientMoved, serverMoved);
        return true;
    }

    /**
     * Schedules work on the integrated server and returns a future completed with the player's
     * body-frame position, or completed exceptionally with whatever the task threw. A singleplayer
     * server is needed, since the work runs on it.
     */
    private static CompletableFuture<Vector3d> sample(Minecraft mc, boolean collision) {
        var result = new CompletableFuture<Vector3d>();
        var server = mc.getSingleplayerServer();
        var id = mc.player.getUUID();
        server.execute(() -> {
            try {
                var p = server.getPlayerList().getPlayer(id);
                var habitat = HugeWorldRuntime.habitat(p);
                require(habitat != null, "spawn has native terrain");
                if (collision) {
                    // Place a single native block 40 blocks below the player and check that
                    // a fast 80-block descent is stopped by it.
                    var floor = habitat.plot(habitat.source(p.position()).above(40));
                    var level = p.serverLevel();
                    // Saved so the finally block can put the original block back.
                    var original = level.getBlockState(floor);
                    var atSpawn = p.position();
                    // The finally block restores the player's position and the block even when a
                    // check throws.
                    try {
                        level.setBlock(floor, Blocks.NETHERRACK.defaultBlockState(), 3);
                        Pose3d local = habitat.scene().body().logicalPose();
                        // Puts the player's feet 40 blocks above the block's centre in
                        // habitat-local terms, converted to scene coordinates.
                        p.setPos(local.transformPosition(Vec3.atCenterOf(floor).add(0, 40, 0)));
                        var client = local.transformNormal(new Vector3d(0, -80, 0));
                        var delta = new Vec3(client.x, client.y, client.z);
                        delta = NativePlayerSweep.constrain(p, delta);
                        // The feet start 40 above the block centre and the top face is 0.5 above
                        // it, so a stopped descent moves 39.5, inside the required range of -40 to
                        // -39.
                        var localSettled = local.transformNormalInverse(new Vector3d(delta.x, delta.y, delta.z));
                        require(localSettled.y > -40 && localSettled.y < -39,
                                "fast descent still stops on one native voxel: " + localSettled);
                        StellarAscent.LOGGER.info("SPAWN COLLISION PASSED: 80-block descent stops after {} blocks",
                                -localSettled.y);
                    } finally {
                        p.setPos(atSpawn);
                        level.setBlock(floor, original, 3);
                    }
                }
                // Read after any probe has restored the spawn position.
                result.complete(habitat.frame().sceneToBody(new Vector3d(p.getX(), p.getY(), p.getZ())));
            } catch (Throwable t) {
                result.completeExceptionally(t);
            }
        });
        return result;
    }

    private static void require(boolean value, String message) {
        if (!value) throw new IllegalStateException(message);
    }

    private SpawnMovementClientValidation() {}
}
