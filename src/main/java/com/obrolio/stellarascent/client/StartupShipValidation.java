/*
 * Runs a startup check on the integrated server: it pastes a saved ship from
 * validation/user-test-1.nbt in front of the player, drags it with the physics staff and logs
 * timing statistics. The client calls tick repeatedly. tick queues one job at a time onto the
 * server thread through execute and returns true only once the run is done, or once the follow-up
 * deep-space check reports true. The first job places the ship, and each later job records the gap
 * since the previous job and drags the ship along a circle. When a system property enables it,
 * server tick events time each server tick alongside. Volatile flags carry state between the two
 * threads.
 */
package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.StellarAscent;
import com.obrolio.stellarascent.world.huge.HugeWorldRuntime;
import com.obrolio.stellarascent.world.library.ContraptionBlueprint;
import com.obrolio.stellarascent.world.library.ContraptionCopies;

import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.simulated_team.simulated.content.physics_staff.PhysicsStaffItem;
import dev.simulated_team.simulated.content.physics_staff.PhysicsStaffServerHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.joml.Vector3d;

@EventBusSubscriber(modid = "stellarascent", value = Dist.CLIENT)
public final class StartupShipValidation {
    /**
     * Start of the current server tick in nanoseconds, written by pre and read by post on the
     * server thread.
     */
    private static long tickStarted;
    /**
     * Server tick durations in milliseconds, collected only after the ship exists and before the
     * run ends.
     */
    private static final List<Double> serverWork = new ArrayList<>();
    private static double maxClockLag;
    /**
     * These flags are written on the server thread and read on the client thread.
     */
    private static volatile boolean busy, done;
    /**
     * Holds any error from a server job, and the next tick call rethrows it wrapped.
     */
    private static volatile Throwable failure;
    private static ServerSubLevel ship;
    private static int ticks;
    /**
     * Nanosecond time of the previous job, used to measure the gap to the next one.
     */
    private static long last;
    private static Vector3d origin;
    /**
     * Largest distance from the paste origin seen so far, and the check passes once it reaches 1
     * block.
     */
    private static double travelled;

    @SubscribeEvent
    public static void pre(ServerTickEvent.Pre event) {
        if (Boolean.getBoolean("stellarascent.hugeClientStaffSurface")) tickStarted = System.nanoTime();
    }

    @SubscribeEvent
    public static void post(ServerTickEvent.Post event) {
        if (Boolean.getBoolean("stellarascent.hugeClientStaffSurface") && ship != null && !done)
            serverWork.add((System.nanoTime() - tickStarted) / 1_000_000.0);
    }

    /**
     * Gaps between consecutive drag jobs, in milliseconds.
     */
    private static final List<Double> times = new ArrayList<>();
    /**
     * Returns false while a job is pending or cannot start yet.
     */
    static boolean tick(Minecraft mc) {
        if (failure != null) throw new IllegalStateException("Startup full-ship staff fixture", failure);
        // With the cabin-release property set, control passes to DeepSpaceValidation after this
        // check ends.
        if (done) return Boolean.getBoolean("stellarascent.hugeClientCabinRelease") ? DeepSpaceValidation.tick(mc) : true;
        // busy keeps at most one job queued at a time.
        if (busy || mc.player == null || !ClientHugeWorld.local()) return false;
        // Lag is sampled on the client before each job is queued, so the maximum covers the whole
        // run.
        maxClockLag = Math.max(maxClockLag, NativeMotionClock.receivedLag());
        busy = true;
        UUID id = mc.player.getUUID();
        // An early return inside this job still reaches finally and clears busy, so the next call
        // retries.
        mc.getSingleplayerServer().execute(() -> {
            try {
                ServerPlayer player = mc.getSingleplayerServer().getPlayerList().getPlayer(id);
                if (ship == null) {
                    var spawnHabitat = HugeWorldRuntime.habitat(player);
                    // Without a habitat the ship stays null and the next call tries again.
                    if (spawnHabitat == null) return;
                    var staff = net.minecraft.core.registries.BuiltInRegistries.ITEM.stream().filter(i -> i instanceof PhysicsStaffItem).findFirst().orElseThrow();
                    player.setItemInHand(net.minecraft.world.InteractionHand.MAIN_HAND, new net.minecraft.world.item.ItemStack(staff));
                    var rotation = new org.joml.Quaterniond(spawnHabitat.scene().body().logicalPose().orientation());
                    // The paste point sits 5 up and 12 forward in the habitat's frame, offset from
                    // the player's position.
                    var at = rotation.transform(new org.joml.Vector3d(0, 5, 12)).add(player.getX(), player.getY(), player.getZ());
                    var tag = ContraptionBlueprint.decode(java.nio.file.Files.readAllBytes(java.nio.file.Path.of("validation/user-test-1.nbt")));
                    // Pasting fails until the terrain there is loaded; retry on a later tick.
                    try { ship = (ServerSubLevel) ContraptionCopies.paste(player, tag, new ContraptionCopies.Placement(at, rotation)).getFirst(); } catch (IllegalArgumentException notReady) { if (notReady.getMessage().contains("loaded terrain")) return; throw notReady; }
                    // Records the pasted position so travelled can be measured against it.
                    origin = new org.joml.Vector3d(ship.logicalPose().position());
                    last = System.nanoTime();
                } else {
                    long now = System.nanoTime();
                    times.add((now - last) / 1_000_000.0);
                    last = now; ticks++;
                    var habitat = HugeWorldRuntime.habitat(player);
                    var orientation = habitat == null ? new org.joml.Quaterniond() : new org.joml.Quaterniond(habitat.scene().body().logicalPose().orientation());
                    // The target circles at radius 8 around (0, 5, 12) in the habitat frame,
                    // advancing 0.04 radians per job (about 157 jobs per lap), and is lowered by
                    // the eye height.
                    var target = orientation.transform(new org.joml.Vector3d(Math.sin(ticks * .04) * 8, 5, 12 + Math.cos(ticks * .04) * 8)).sub(0, player.getEyeHeight(), 0);
                    PhysicsStaffServerHandler.get(player.serverLevel()).drag(player.getUUID(), ship.getUniqueId(), target, new org.joml.Vector3d(ship.logicalPose().rotationPoint()), new org.joml.Quaterniond(ship.logicalPose().orientation()));
                    travelled = Math.max(travelled, origin.distance(ship.logicalPose().position()));
                    // The run ends after 240 drag jobs, and with 240 samples the median is index
                    // 120 and p95 is index 228.
                    if (ticks >= 240) {
                        // This exception is thrown inside the job, so it is stored in failure and
                        // surfaces on the next tick call.
                        if (travelled < 1) throw new IllegalStateException("Full ship staff did not respond");
                        StellarAscent.LOGGER.info("STARTUP RENDER CLOCK LAG: {} ticks", maxClockLag);
                        serverWork.sort(Double::compare); StellarAscent.LOGGER.info("STARTUP SERVER WORK: samples={} median={}ms p95={}ms max={}ms", serverWork.size(), serverWork.get(serverWork.size() / 2), serverWork.get(serverWork.size() * 95 / 100), serverWork.getLast());
                        times.sort(Double::compare); StellarAscent.LOGGER.info("STARTUP FULL SHIP STAFF: samples={} median={}ms p95={}ms max={}ms movement={}", times.size(), times.get(times.size() / 2), times.get(times.size() * 95 / 100), times.getLast(), travelled);
                        done = true;
                    }
                }
            } catch (Throwable error) {
                // The error is stored rather than thrown so the client thread sees it on its next
                // call.
                failure = error;
            } finally { busy = false; }
        });
        return false;
    }
}
