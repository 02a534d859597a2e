/*
 * Drives a client check that the planet spawn is revealed only once its destination is ready, both
 * on first join and after a real death and respawn. A render-frame listener counts drawn frames,
 * and it also counts exposed frames: those drawn while no screen is open and the destination is
 * not ready. Repeated calls to tick advance a three-stage state machine held in static fields,
 * returning true once the run passes. Stage 0 waits for the first reveal and then kills the player
 * on the integrated server. Stage 1 waits for that kill and requests a respawn. Stage 2 checks
 * that the new player stays still before passing.
 */
package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.SpaceData;
import com.obrolio.stellarascent.StellarAscent;

import java.util.concurrent.CompletableFuture;

import net.minecraft.client.Minecraft;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameType;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderFrameEvent;

import org.joml.Vector3d;

/** Exercises the actual join and death-respawn presentation path. */
@EventBusSubscriber(modid = "stellarascent", value = Dist.CLIENT)
final class SmoothSpawnValidation {
    /**
     * stage is the state-machine step and ticks counts tick calls for the timeout. exposed and
     * frames are fed by the frame listener. settled counts steady ticks within a stage and is
     * reset when the respawn is requested.
     */
    private static int stage, ticks, exposed, frames, settled;
    private static Object oldPlayer;
    private static CompletableFuture<Void> killed;
    private static Vector3d point;

    @SubscribeEvent
    public static void frame(RenderFrameEvent.Pre event) {
        // Both system properties must be set, so normal play never counts frames.
        if (!Boolean.getBoolean("stellarascent.hugeClientValidation")
                || !Boolean.getBoolean("stellarascent.hugeClientSmoothSpawn")) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || !ClientHugeWorld.enabled() || mc.player.isDeadOrDying()) return;
        frames++;
        // Stage 2 requires this count to still be zero, so a single frame drawn before the
        // destination is ready fails the run.
        if (mc.screen == null && !PlanetSpawnArrival.destinationReady()) exposed++;
    }

    static boolean tick(Minecraft mc) {
        // After 2,400 calls the run fails and names the stage it was stuck in, rather than waiting
        // forever.
        if (++ticks > 2_400) throw new IllegalStateException("Smooth spawn timed out at stage " + stage);
        if (mc.player == null) return false;
        if (stage == 0) {
            if (mc.screen != null || !PlanetSpawnArrival.destinationReady()) return false;
            check(PlanetSpawnArrival.reveals() >= 1, "Initial screen bypassed native spawn readiness");
            // After the first reveal the player must hold for 30 ready ticks. The current player
            // object is kept so stage 2 can tell when the respawn has replaced it.
            if (++settled < 30) return false; Object old = mc.player; oldPlayer = old;
            // The integrated server is used as the executor, so the game mode, space-flight flag
            // and flying ability are changed and the kill is made on the server thread.
            killed = CompletableFuture.runAsync(() -> {
                ServerPlayer player = mc.getSingleplayerServer().getPlayerList().getPlayer(mc.player.getUUID());
                player.setGameMode(GameType.SURVIVAL); SpaceData data = SpaceData.load(player);
                data.spaceFlyEnabled = false; data.save(player); player.getAbilities().flying = false;
                player.onUpdateAbilities(); player.kill();
            }, mc.getSingleplayerServer()); stage = 1;
        } else if (stage == 1) {
            // join rethrows on this thread any failure raised inside the server task.
            if (!killed.isDone()) return false; killed.join();
            // A respawn is only requested once the client player itself is seen as dead.
            if (!mc.player.isDeadOrDying()) return false; mc.player.respawn(); stage = 2; settled = 0;
        } else if (stage == 2) {
            if (mc.player == oldPlayer || mc.player.isDeadOrDying() || mc.screen != null) return false;
            check(PlanetSpawnArrival.destinationReady(), "Respawn exposed an uncommitted planet frame");
            check(PlanetSpawnArrival.reveals() >= 2, "Death respawn bypassed the loading screen gate");
            Vector3d at = ClientHugeWorld.frame(1F).sceneToBody(ClientHugeWorld.vector(mc.player.position()));
            // The first settled sample fixes the reference point in body coordinates. Every later
            // sample must stay within 0.12 of it, so any drift after the reveal fails at once.
            if (settled++ == 0) point = at; check(point.distance(at) < 0.12, "Player jitters after spawn reveal: " + point.distance(at));
            if (settled < 35) return false;
            check(exposed == 0, "Displayed " + exposed + " staging/space frames during spawn");
            StellarAscent.LOGGER.info("SMOOTH SPAWN PASSED: initial join and actual death/respawn; reveals={} observedFrames={} exposedStagingFrames={} stableGroundSamples={}",
                    PlanetSpawnArrival.reveals(), frames, exposed, settled);
            return true;
        }
        return false;
    }

    /**
     * Every failed condition throws with its message, which stops the run at the first broken
     * rule.
     */
    private static void check(boolean okay, String detail) { if (!okay) throw new IllegalStateException(detail); }
    private SmoothSpawnValidation() {}
}
