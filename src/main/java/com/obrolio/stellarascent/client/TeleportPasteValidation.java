/*
 * Runs a one-time server-side check that a portal arrival on a habitat surface, followed by
 * pasting a saved contraption, keeps server ticks within budget. start asks for a portal site and
 * hands the arrival back to the server thread, which records the arrival game time; an
 * asynchronous failure is stored for step to rethrow. step is polled repeatedly: more than 40 game
 * ticks after arrival it pastes once, runs the collision checks and resets the counters. The two
 * tick-event handlers then time each server tick until step sees 400 samples and judges the
 * average.
 */
package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.StellarAscent;
import com.obrolio.stellarascent.world.huge.CubeSurface;
import com.obrolio.stellarascent.world.huge.HugeWorldRuntime;
import com.obrolio.stellarascent.world.huge.ResidentWorldCollisions;
import com.obrolio.stellarascent.world.library.ContraptionBlueprint;
import com.obrolio.stellarascent.world.library.ContraptionCopies;

import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.joml.Quaterniond;
import org.joml.Vector3d;

@EventBusSubscriber(modid = "stellarascent", value = Dist.CLIENT)
public final class TeleportPasteValidation {
    /**
     * None of these flags is ever reset to false, so the sequence runs at most once per class
     * load.
     */
    private static boolean arriving;
    private static boolean arrived;
    private static boolean pasted;
    private static long started, begin;
    /**
     * Volatile because the exceptionally callback can run on whichever thread completes the
     * future, not the thread polling step.
     */
    private static volatile Throwable failure;
    private static int samples;
    /**
     * Milliseconds accumulated by after: total is summed, worst is the maximum.
     */
    private static double total, worst;

    static void start(ServerPlayer p) {
        arriving = true;
        HugeWorldRuntime.portalSite(p, 0, CubeSurface.Face.TOP, 0L, 0L, false)
            .thenAccept(point -> p.server.execute(() -> HugeWorldRuntime.portalArrival(p, 0, point, h -> {
                arrived = true;
                started = p.serverLevel().getGameTime();
            }))).exceptionally(t -> { failure = t; return null; });
    }

    /**
     * Returns true only when the measurement passes, and false means keep polling. It throws if
     * the teleport failed, the paste produced no sub-levels, a collision check failed, or the
     * average tick exceeded 50 ms.
     */
    static boolean step(ServerPlayer p) throws Exception {
        if (failure != null) throw new IllegalStateException("Teleport/paste failed", failure);
        if (!arrived) return false;
        // pasted keeps the paste to a single run; the game-time gap must exceed 40 ticks.
        if (!pasted && p.serverLevel().getGameTime() - started > 40) {
            HugeWorldRuntime.Habitat h = HugeWorldRuntime.habitat(p);
            CompoundTag blueprint = ContraptionBlueprint.decode(Files.readAllBytes(
                Path.of("C:/Users/player/curseforge/minecraft/Instances/Create Universe/stellarascent/contraptions/e5c3d965-ec10-401f-b19b-11e6aff9f5f9.nbt")));
            // The player's position is converted to the habitat's source coordinates and offset by
            // (12, 18, 12). It then goes through bodyPoint and bodyToScene, and the paste uses the
            // same frame's rotation.
            Vector3d at = h.frame().bodyToScene(h.bodyPoint(h.source(p.position()).offset(12, 18, 12)));
            List<ServerSubLevel> ships = ContraptionCopies.paste(p, blueprint, new ContraptionCopies.Placement(
                at, new Quaterniond(h.frame().bodyToSceneRotation())));
            if (ships.isEmpty()) throw new IllegalStateException("Second paste missing");
            validateResidentCollisions(p);
            // Counters are cleared here so only ticks after the paste count; after starts sampling
            // once pasted is true.
            pasted = true; samples = 0; worst = 0; total = 0;
        }
        // Example: 400 samples totalling 12,000 ms average 30 ms, under the 50 ms limit (one tick
        // at 20 ticks per second), so it passes.
        if (pasted && samples >= 400) {
            double avg = total / samples;
            StellarAscent.LOGGER.info("TELEPORT PASTE MEASURED: samples={} averageMs={} worstMs={}", samples, avg, worst);
            if (avg > 50.0) throw new IllegalStateException("Post-teleport simulation exceeds tick budget: " + avg);
            StellarAscent.LOGGER.info("TELEPORT PASTE PASSED: live autopilot left active, surface teleport, user's test rocket 1 pasted and 400 ticks measured");
            return true;
        }
        return false;
    }

    /**
     * A stone block is placed 50 blocks above the player. Both a query inflated by 0.2 and one
     * stretched 3000 blocks along +X and +Z must return a shape overlapping it, and a query
     * 100,000 blocks away must leave the loaded-chunk count unchanged. The finally block restores
     * the old state even when a check throws; flag 3 notifies neighbours and clients.
     */
    static void validateResidentCollisions(ServerPlayer p) {
        ServerLevel level = p.serverLevel();
        BlockPos at = p.blockPosition().above(50);
        BlockState old = level.getBlockState(at);
        try {
            level.setBlock(at, Blocks.STONE.defaultBlockState(), 3);
            AABB box = new AABB(at);
            Iterable<VoxelShape> near = ResidentWorldCollisions.collect(level, p, box.inflate(0.2));
            Iterable<VoxelShape> far = ResidentWorldCollisions.collect(level, p, box.expandTowards(3000.0, 0.0, 3000.0));
            boolean a = false;
            boolean b = false;
            for (VoxelShape shape : near) if (shape.bounds().intersects(box)) a = true;
            for (VoxelShape shape : far) if (shape.bounds().intersects(box)) b = true;
            if (!a || !b) throw new IllegalStateException("Resident solid lost on short/long collision query");
            int chunks = level.getChunkSource().getLoadedChunksCount();
            // The result is discarded; only the query's effect on the loaded-chunk count matters.
            ResidentWorldCollisions.collect(level, p, box.move(100000.0, 0.0, 100000.0));
            if (level.getChunkSource().getLoadedChunksCount() != chunks) throw new IllegalStateException("Collision query loaded distant terrain");
            StellarAscent.LOGGER.info("RESIDENT COLLISION PASSED: small and 3000-block sweeps preserve solids; distant empty query loads no chunks");
        } finally { level.setBlock(at, old, 3); }
    }

    /**
     * HIGHEST on Pre and LOWEST on Post make the timed window cover as many of the tick's other
     * handlers as possible. begin is refreshed from the start, so it is current once pasted turns
     * true.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void before(ServerTickEvent.Pre event) { if (arriving) begin = System.nanoTime(); }
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void after(ServerTickEvent.Post event) {
        if (!pasted) return;
        // Example: begin at 1,000,000,000 ns and Post at 1,035,000,000 ns give 35.0 ms.
        double ms = (System.nanoTime() - begin) / 1_000_000.0;
        total += ms; worst = Math.max(worst, ms);
        if (++samples % 100 == 0) StellarAscent.LOGGER.info("TELEPORT PASTE SAMPLE: ticks={} averageMs={} worstMs={}", samples, total / samples, worst);
    }
}
