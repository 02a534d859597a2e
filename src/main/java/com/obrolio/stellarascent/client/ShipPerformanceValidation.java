/*
 * Runs a scripted client benchmark as a state machine that advances on each call to tick and
 * returns true once it has finished. Stage 0 turns off vsync, caps frames at 260 and after 160
 * ticks has the integrated server prewarm portals at six points. Stage 8 waits 200 ticks, then
 * pastes a saved blueprint at those six points and moves the player. Stage 1 waits for the server
 * to report ready plus 500 ticks. Stage 2 records frame intervals from the render event for 20
 * seconds, and the final step logs the statistics, checks the monitor feed, takes a screenshot and
 * returns true. Server-side work runs through execute, and its errors are stored in failure and
 * rethrown on the next tick.
 */
package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.StellarAscent;
import com.obrolio.stellarascent.world.huge.HugeWorldRuntime;
import com.obrolio.stellarascent.world.library.ContraptionBlueprint;
import com.obrolio.stellarascent.world.library.ContraptionCopies;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderFrameEvent;

/** Client benchmark that pastes six saved ships on a planet and measures frame times. */
@EventBusSubscriber(modid = "stellarascent", value = Dist.CLIENT)
public final class ShipPerformanceValidation {
    /**
     * ticks restarts at zero on each stage change; the stages run in the order 0, 8, 1, 2, 3.
     */
    private static int ticks, stage;
    /**
     * ready and failure are volatile because the integrated server thread writes them and tick
     * reads them.
     */
    private static volatile boolean ready;
    private static volatile Throwable failure;
    /**
     * last holds the previous frame time in nanoseconds, with 0 meaning no frame yet; started
     * marks the start of measuring.
     */
    private static long last, started;
    private static final List<Double> frames = new ArrayList<>();

    @SubscribeEvent
    public static void frame(RenderFrameEvent.Post event) {
        // Intervals are recorded only during stage 2, and only when the hugeClientShips system
        // property is true.
        if (!Boolean.getBoolean("stellarascent.hugeClientShips") || stage != 2) return;
        long now = System.nanoTime();
        // The first frame only sets last; frames 16,700,000 ns apart add an entry of 16.7 ms.
        if (last != 0L) frames.add((now - last) / 1_000_000D);
        last = now;
    }

    static boolean tick(Minecraft mc) {
        // A failure from the server thread is rethrown here with its original cause attached.
        if (failure != null) throw new IllegalStateException("Ships benchmark", failure);
        // Returning false keeps the benchmark waiting without counting ticks.
        if (mc.player == null || !ClientHugeWorld.local() || ClientUniverse.entering()) return false;
        mc.options.pauseOnLostFocus = false;
        ticks++;
        // ticks equals 1 only on the first counted call of stage 0, so the video settings are
        // applied once.
        if (stage == 0 && ticks == 1) {
            mc.options.enableVsync().set(false);
            mc.options.framerateLimit().set(260);
        }
        if (stage == 0 && ticks > 160) {
            // The stage changes before the task is scheduled, so the task is queued once, and the
            // player UUID is captured so the server thread can look up its own player.
            stage = 8; ticks = 0; UUID id = mc.player.getUUID();
            mc.getSingleplayerServer().execute(() -> {
                try {
                    ServerPlayer p = mc.getSingleplayerServer().getPlayerList().getPlayer(id);
                    HugeWorldRuntime.Habitat h = HugeWorldRuntime.habitat(p);
                    BlockPos source = h.source(p.position());
                    // Two rows of three points: x offsets of -28, 0 and 28, and z offsets of 20
                    // and 48, all 35 blocks above the source.
                    for (int z = 0; z < 2; z++) for (int x = -1; x <= 1; x++)
                        HugeWorldRuntime.prewarmPortal(p, h.id(), h.bodyPoint(
                                source.offset(x * 28, 35, 20 + z * 28)));
                } catch (Throwable t) {
                    failure = t;
                }
            });
        }
        if (stage == 8 && ticks > 200) {
            stage = 1; ticks = 0; UUID id = mc.player.getUUID();
            mc.getSingleplayerServer().execute(() -> {
                try {
                    ServerPlayer p = mc.getSingleplayerServer().getPlayerList().getPlayer(id);
                    HugeWorldRuntime.Habitat h = HugeWorldRuntime.habitat(p);
                    p.setGameMode(GameType.CREATIVE); p.getAbilities().flying = true; p.onUpdateAbilities();
                    BlockPos source = h.source(p.position());
                    // The blueprint path is resolved against the process working directory.
                    CompoundTag tag = ContraptionBlueprint.decode(
                            Files.readAllBytes(Path.of("validation/large-contraption.nbt")));
                    for (int z = 0; z < 2; z++) for (int x = -1; x <= 1; x++) {
                        // These are the same six points that were prewarmed, converted from body
                        // coordinates to scene coordinates.
                        var anchor = h.frame().bodyToScene(h.bodyPoint(source.offset(x * 28, 35, 20 + z * 28)));
                        // Each paste is oriented to the body's logical orientation, and every copy
                        // it returns is renamed.
                        for (var copy : ContraptionCopies.paste(p, tag,
                                new ContraptionCopies.Placement(anchor,
                                        new org.joml.Quaterniond(h.scene().body().logicalPose().orientation()))))
                            copy.setName("Performance spacecraft");
                    }
                    // The viewpoint is 45 blocks up and 30 blocks toward negative z from the
                    // source, with yaw 0 and pitch 15.
                    var eye = h.frame().bodyToScene(h.bodyPoint(source.offset(0, 45, -30)));
                    p.connection.teleport(eye.x, eye.y, eye.z, 0F, 15F);
                    // ready is set only after every step has succeeded, so a failure leaves it
                    // false.
                    ready = true;
                } catch (Throwable t) {
                    failure = t;
                }
            });
        }
        // Every tick re-pins flight, motion and view angles, so every measured frame sees the same
        // scene.
        if (ready) {
            mc.player.getAbilities().flying = true;
            mc.player.setDeltaMovement(Vec3.ZERO);
            mc.player.setYRot(0);
            mc.player.setXRot(28F);
        }
        if (stage == 1 && ready && ticks > 500) {
            // The work meter is reset together with the start time so that its report covers only
            // the measured window.
            stage = 2; ticks = 0; started = System.nanoTime(); RenderWorkMeter.reset();
            StellarAscent.LOGGER.info(
                    "SHIPS BENCHMARK START: six saved ships on planet, {}x{}",
                    mc.getWindow().getWidth(), mc.getWindow().getHeight());
        }
        if (stage == 2 && System.nanoTime() - started > 20_000_000_000L) {
            stage = 3; RenderWorkMeter.report(frames.size());
            // Percentiles index into the sorted intervals: with 1000 frames, p50 is element 500,
            // p95 is 950, p99 is 990 and max is 999; an average of 5 ms reports 200 FPS, and no
            // frames at all throws.
            double[] sorted = frames.stream().mapToDouble(Double::doubleValue).sorted().toArray();
            double average = frames.stream().mapToDouble(Double::doubleValue).average().orElseThrow();
            StellarAscent.LOGGER.info(
                    "SHIPS BENCHMARK RESULT: frames={} averageFPS={} p50ms={} p95ms={} p99ms={} maxms={}",
                    sorted.length, 1000D / average, sorted[sorted.length / 2],
                    sorted[(int) (sorted.length * 0.95)], sorted[(int) (sorted.length * 0.99)],
                    sorted[sorted.length - 1]);
            // The run fails unless at least one camera monitor capture completed.
            if (CameraMonitorClient.completedCaptures == 0L)
                throw new IllegalStateException("Visible spacecraft monitors never rendered a live feed");
            StellarAscent.LOGGER.info("SHIP MONITORS PASSED: {} completed live feed captures",
                    CameraMonitorClient.completedCaptures);
            // The screenshot is written under the game directory, and the status-message callback
            // ignores its message.
            Screenshot.grab(mc.gameDirectory, "dev172-ships.png", mc.getMainRenderTarget(), m -> {});
            return true;
        }
        // The 1,800-tick limit counts from the latest stage change; stage 2 itself ends on elapsed
        // time, not on ticks.
        if (ticks > 1_800) throw new IllegalStateException("Ship benchmark timed out at " + stage);
        return false;
    }
}
