/*
 * Client test fixture that, for each cube face in turn, has the integrated server place the player
 * on that face. It then checks walking, landing, crosshair picking and server-confirmed mining
 * through a tick-driven phase machine. begin() starts a face; tick() returns false while work
 * continues, true once the last face passes, and throws IllegalStateException on any failed check.
 * It refuses to start unless the client validation JVM property is set.
 */
package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.StellarAscent;
import com.obrolio.stellarascent.world.huge.CubeSurface;
import com.obrolio.stellarascent.world.huge.HugeWorldRuntime;

import dev.ryanhcode.sable.sublevel.ClientSubLevel;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.minecraft.client.Minecraft;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;

import org.joml.Vector3d;

final class HugeSurfaceInteractionValidation {
    /**
     * Index into CubeSurface.Face.values() of the face under test, advanced after each face
     * passes.
     */
    private int face;
    private int phase; // 0 ground, 1 move, 2 landing, 3 aim, 4 mine, 5 server confirmation
    /**
     * previousSession holds the session from before begin(); tick() waits until a different one is
     * active, so checks start only after the switch.
     */
    private int ticks, groundTicks; private UUID previousSession;
    private Vector3d start;
    private BlockPos target;
    private Vector3d targetBodyPoint;
    private CompletableFuture<Boolean> broken;

    void begin(Minecraft mc) {
        if (!Boolean.getBoolean("stellarascent.hugeClientValidation"))
            throw new IllegalStateException("Not a client fixture");
        phase = 0; groundTicks = 0; ticks = 0; previousSession = ClientHugeWorld.active().session();
        UUID id = mc.player.getUUID(); IntegratedServer server = mc.getSingleplayerServer();
        CubeSurface.Face next = CubeSurface.Face.values()[face];
        // The surface move runs on the server thread, which looks the player up by UUID.
        server.execute(() -> HugeWorldRuntime.validationClientSurface(server.getPlayerList().getPlayer(id), next));
    }

    /**
     * Does nothing until the player is on a local huge world with a body, is not entering, is not
     * in spaceflight, and is in a new session.
     */
    boolean tick(Minecraft mc) throws Exception {
        CubeSurface.Face expected = CubeSurface.Face.values()[face];
        if (mc.player == null || !ClientHugeWorld.local() || ClientUniverse.entering()
                || ClientHugeWorld.body() == null
                || ClientSpaceState.flight().enabled()
                || ClientHugeWorld.active().session().equals(previousSession)) return false;
        if (ClientHugeWorld.active().patch().face() != expected)
            throw new IllegalStateException("Wrong walking face " + expected);
        // Player position in the body's frame, in which walking distance is measured.
        Vector3d point = ClientHugeWorld.frame(1f).sceneToBody(ClientHugeWorld.vector(mc.player.position()));
        if (phase == 0) {
            // Phases 0 and 2 need 20 unbroken ground ticks within 200 ticks; leaving the ground
            // resets the streak.
            if (++ticks > 200) throw new IllegalStateException("No ground contact on " + expected + ": " + point);
            if (!mc.player.onGround()) { groundTicks = 0; return false; }
            if (++groundTicks < 20) return false;
            if (FreeFlightCamera.active(mc.player) || mc.player.getAbilities().flying)
                throw new IllegalStateException("Walking test still flying");
            start = new Vector3d(point);
            // Faces yaw 0 with level pitch, then holds forward and jump for 60 ticks.
            mc.player.setYRot(0f); mc.player.setXRot(0f); phase = 1; ticks = 0;
            mc.options.keyUp.setDown(true); mc.options.keyJump.setDown(true); return false;
        }
        if (phase == 1) {
            if (++ticks < 60) return false;
            mc.options.keyUp.setDown(false); mc.options.keyJump.setDown(false);
            // Movement must be between 2 and 32 units to count as ordinary walking.
            if (point.distance(start) < 2.0 || point.distance(start) > 32.0)
                throw new IllegalStateException("Ordinary walking failed on " + expected + ": " + start + " -> " + point);
            StellarAscent.LOGGER.info("HUGE CLIENT WALK: face={} moved={} unit blocks without spaceflight", expected, point.distance(start));
            phase = 2; groundTicks = 0; ticks = 0; return false;
        }
        if (phase == 2) {
            if (++ticks > 200) throw new IllegalStateException("Failed to land after walking on " + expected);
            if (!mc.player.onGround()) { groundTicks = 0; return false; }
            if (++groundTicks < 20) return false;
            // Pitch 80 degrees down is set on both the current and previous-tick values, and
            // picking waits 6 more ticks.
            mc.player.setXRot(80f); mc.player.xRotO = 80f; phase = 3; ticks = 0; return false;
        }
        if (phase == 3) {
            if (++ticks < 6) return false;
            mc.gameRenderer.pick(1f);
            if (!(mc.hitResult instanceof BlockHitResult hit) || hit.getType() != HitResult.Type.BLOCK)
                throw new IllegalStateException("Crosshair did not hit ground on " + expected + ": " + mc.hitResult);
            target = hit.getBlockPos();
            ClientSubLevel body = ClientHugeWorld.body();
            // The block centre is moved into scene space and then into the body frame, kept for
            // recording the mined point.
            Vector3d hitWorld = body.renderPose(1f).transformPosition(new Vector3d(
                    target.getX() + 0.5, target.getY() + 0.5, target.getZ() + 0.5));
            targetBodyPoint = ClientHugeWorld.frame(1f).sceneToBody(hitWorld);
            Vector3d eye = ClientHugeWorld.vector(mc.gameRenderer.getMainCamera().getPosition());
            Vector3d dir = new Vector3d(mc.gameRenderer.getMainCamera().getLookVector());
            // Splits the eye-to-block offset into distance along the look direction and distance
            // off it; a block 3 along and 0.4 across passes, while one 7 along fails.
            Vector3d delta = new Vector3d(hitWorld).sub(eye);
            double along = delta.dot(dir);
            double across = new Vector3d(delta).sub(new Vector3d(dir).mul(along)).length();
            if (along < 0.0 || along > 6.0 || across > 1.0)
                throw new IllegalStateException("Crosshair hit differs from camera ray on " + expected
                        + ": target=" + target + ", eye=" + eye + ", along=" + along + ", across=" + across);
            if (mc.level.getBlockState(target).isAir())
                throw new IllegalStateException("Picking returned empty terrain");
            mc.gameMode.startDestroyBlock(target, hit.getDirection());
            phase = 4; ticks = 0; return false;
        }
        if (phase == 4) {
            if (++ticks < 10) return false;
            // After 10 ticks of digging, the server thread checks whether the block is now air,
            // records the mined point only in that case, and completes the future; the lambda
            // captures the target and a copy of the point.
            broken = new CompletableFuture<>();
            IntegratedServer server = mc.getSingleplayerServer(); UUID id = mc.player.getUUID();
            BlockPos block = target; Vector3d permanentPoint = new Vector3d(targetBodyPoint);
            server.execute(() -> {
                ServerPlayer player = server.getPlayerList().getPlayer(id);
                boolean air = player.serverLevel().getBlockState(block).isAir();
                if (air) HugeWorldRuntime.validationRecordMined(player, permanentPoint);
                broken.complete(air);
            });
            phase = 5; return false;
        }
        // Phase 5 polls the future on each tick; a false result fails the face.
        if (!broken.isDone()) return false;
        if (!broken.join()) throw new IllegalStateException("Server did not break crosshair target on " + expected + ": " + target);
        StellarAscent.LOGGER.info("HUGE CLIENT INTERACTION: face={} camera-aligned crosshair and server-confirmed mining at {}", expected, target);
        // After the last face the test is complete; otherwise the next face begins.
        if (++face == CubeSurface.Face.values().length) return true;
        begin(mc); return false;
    }
}
