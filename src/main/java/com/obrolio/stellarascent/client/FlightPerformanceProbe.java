/*
 * Measures client frame times after level rendering and logs median, 95th and 99th percentile
 * times and average frame rate for each ten-second window. Collection happens only in a loaded
 * world with no screen open and the game unpaused; leaving that state clears the previous
 * timestamp so the gap is not counted as a frame. All state is static and shared across frames.
 */
package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.StellarAscent;

import java.util.Arrays;

import net.minecraft.client.Minecraft;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

// Logs frame time statistics every ten seconds while the
// stellarascent.hugeClientProfile system property is set.
@EventBusSubscriber(modid = "stellarascent", value = Dist.CLIENT)
public final class FlightPerformanceProbe {
    private static long previous;
    private static long start;
    private static int count;
    /**
     * Frame times in milliseconds; frames beyond 12000 in one window are dropped.
     */
    private static final double[] samples = new double[12000];

    @SubscribeEvent
    public static void frame(RenderLevelStageEvent event) {
        if (!Boolean.getBoolean("stellarascent.hugeClientProfile")
                || event.getStage()
                != RenderLevelStageEvent.Stage.AFTER_LEVEL) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null || mc.screen != null
                || mc.isPaused()) { previous = 0; return; }
        // Vsync is forced off and the limit set to 260 on every measured frame so the cap does not
        // hide real frame cost.
        mc.options.enableVsync().set(false);
        mc.options.framerateLimit().set(260);
        long now = System.nanoTime();
        if (start == 0) start = now;
        if (previous != 0 && count < samples.length)
            samples[count++] = (now - previous) * 1.0e-6;
        previous = now;
        // The window is measured in wall time from start, so paused periods still count toward the
        // ten seconds.
        if (now - start < 10_000_000_000L) return;
        double[] sorted = Arrays.copyOf(samples, count);
        Arrays.sort(sorted);
        if (count > 0) {
            StellarAscent.LOGGER.info(
                "FLIGHT FRAME TIMINGS: {}x{} view={} samples={} median={}ms p95={}ms p99={}ms average={}fps",
                mc.getWindow().getWidth(), mc.getWindow().getHeight(),
                mc.options.renderDistance().get(), count,
                sorted[count / 2], sorted[(int) (count * .95)],
                sorted[(int) (count * .99)],
                1000 / Arrays.stream(sorted).average().orElse(1000));
        }
        count = 0;
        start = now;
    }

    private FlightPerformanceProbe() {}
}
