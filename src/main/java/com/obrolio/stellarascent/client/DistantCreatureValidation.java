/*
 * Drives a client-side check, polled once per tick, that a naturally spawned space whale belonging
 * to a planet other than the player's can be seen from far away. After a warm-up, one task queued
 * on the integrated server picks the whale, hands the player a telescope and moves them to a point
 * along the whale's orbit direction. That task reports back through the volatile fields. The
 * client then keeps aiming at the whale, screenshots it, uses the telescope and screenshots again.
 * tick returns false while waiting, true once everything passes, and throws on failure or timeout.
 */
package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.StellarAscent;
import com.obrolio.stellarascent.network.StellarCreaturePacket;
import com.obrolio.stellarascent.universe.OrbitalGravity;
import com.obrolio.stellarascent.universe.UniverseRegistry;
import com.obrolio.stellarascent.universe.UniverseSavedData;
import com.obrolio.stellarascent.universe.UniverseService;
import com.obrolio.stellarascent.universe.UniverseTravel;
import com.obrolio.stellarascent.world.ModItems;
import com.obrolio.stellarascent.world.huge.CreatureOrbit;
import com.obrolio.stellarascent.world.huge.ProceduralLife;
import com.obrolio.stellarascent.world.huge.StellarSpaceWhaleEntity;
import com.obrolio.stellarascent.world.huge.WorldScale;
import com.mojang.blaze3d.platform.NativeImage;

import java.util.UUID;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3d;

final class DistantCreatureValidation {
    /**
     * Reset to 0 when stage 1 starts, so the 160, 180, 220 and 500 thresholds count from the
     * moment the server task is queued.
     */
    private static int ticks;
    private static int stage;
    /**
     * The next three fields are written on the server thread and read on the client thread, hence
     * volatile.
     */
    private static volatile UUID whale;
    private static volatile Throwable failure;
    private static volatile double distance;

    static boolean tick(Minecraft mc) throws Exception {
        // Any throwable stored by the server task surfaces here on the next client tick, wrapped
        // so the fixture stops.
        if (failure != null) throw new IllegalStateException("Distant creature fixture failed", failure);
        // Ticks are not counted until player, level and universe are all ready.
        if (mc.player == null || mc.level == null || !ClientUniverse.active()) return false;
        mc.options.pauseOnLostFocus = false;
        mc.options.hideGui = true;
        ticks++;
        // Stage switches to 1 at once, so the server task is queued exactly once.
        if (stage == 0 && ticks > 100) {
            stage = 1;
            ticks = 0;
            IntegratedServer server = mc.getSingleplayerServer();
            UUID id = mc.player.getUUID();
            server.execute(() -> {
                try {
                    ServerPlayer p = server.getPlayerList()
                        .getPlayer(id);
                    // orElseThrow raises NoSuchElementException when no whale matches; the catch
                    // below stores it in failure.
                    StellarSpaceWhaleEntity mob = ProceduralLife.creatures()
                        .stream()
                        .filter(m -> m instanceof StellarSpaceWhaleEntity
                            && m.getPersistentData()
                                .getBoolean("NaturallySpawned")
                            && m.getPersistentData()
                                .getInt("StellarHomePlanet") != UniverseTravel.planet(p))
                        .map(m -> (StellarSpaceWhaleEntity) m)
                        .findFirst()
                        .orElseThrow();
                    StellarCreaturePacket snapshot = mob.snapshot();
                    whale = mob.getUUID();
                    UniverseRegistry.Entry host = UniverseRegistry.entry(snapshot.planet());
                    UniverseSavedData data = UniverseSavedData.get(p.serverLevel());
                    OrbitalGravity.State state = data.bodyNow(
                        host.system(),
                        host.body(),
                        p.serverLevel()
                            .getGameTime());
                    Vec3 position = snapshot.position();
                    Vec3 direction = snapshot.direction();
                    // The sampled orbit point is normalized, so only its direction from the origin
                    // is used to place the observer.
                    Vector3d orbit = CreatureOrbit.sample(
                        new Vector3d(position.x, position.y, position.z),
                        new Vector3d(direction.x, direction.y, direction.z),
                        snapshot.spine().getFirst().x,
                        p.serverLevel()
                            .getGameTime() - snapshot.tick())
                        .normalize();
                    // At least two million blocks, or 32 whale radii if larger; a radius of 100000
                    // gives 3200000.
                    distance = Math.max(2E06, snapshot.radius() * 32D);
                    p.setGameMode(GameType.CREATIVE);
                    p.getInventory()
                        .setItem(p.getInventory().selected, new ItemStack(ModItems.TELESCOPE.get()));
                    p.containerMenu.broadcastChanges();
                    UniverseTravel.depart(p);
                    // Dividing by blocksPerAU turns the block offset into the units of the host
                    // body state, and the host's velocity is reused so the player drifts with the
                    // body.
                    UniverseTravel.asteroidFrame(p, host.system(),
                        new Vec3(state.x(), state.y(), state.z()).add(orbit.x * distance / WorldScale.HUGE.blocksPerAU(),
                            orbit.y * distance / WorldScale.HUGE.blocksPerAU(),
                            orbit.z * distance / WorldScale.HUGE.blocksPerAU()),
                        new Vec3(state.vx(), state.vy(), state.vz()));
                    UniverseService.send(p);
                    StellarAscent.LOGGER.info(
                        "DISTANT INHABITANT: natural whale {} at unvisited body {}, observation distance {} blocks",
                        whale, host.planet(), distance);
                } catch (Throwable e) {
                    failure = e;
                }
            });
        }
        // whale stays null until the server task finishes, so aiming waits for it.
        if (stage == 1 && whale != null) {
            Vec3 target = StellarCreatureClient.target(whale, mc.player.getEyePosition(), 1F);
            // Target is null until the client can place the whale; waiting is limited to 500
            // ticks.
            if (target == null) {
                if (ticks > 500) throw new IllegalStateException("Distant whale readiness timeout");
                return false;
            }
            Vec3 aim = target.subtract(mc.player.getEyePosition()).normalize();
            // Minecraft yaw is atan2(-x, z) and pitch is negative upward: aim (0, 0, 1) gives yaw
            // 0, and aim (0, 1, 0) gives pitch -90.
            float yaw = (float) Math.toDegrees(Math.atan2(-aim.x, aim.z));
            float pitch = (float) -Math.toDegrees(Math.asin(aim.y));
            FreeFlightCamera.aim(yaw, pitch);
            mc.player.setYRot(yaw);
            mc.player.setXRot(pitch);
            // After 160 ticks the whale must have been drawn in at least 20 frames.
            if (ticks == 160) {
                capture(mc, "native-whale-millions-before-landing.png");
                if (StellarCreatureClient.drawnFrames(whale) < 20)
                    throw new IllegalStateException("Natural whale did not render");
            }
            // Holding the use key and using the main-hand item starts the telescope handed over by
            // the server task.
            if (ticks == 180) {
                mc.options.setCameraType(CameraType.FIRST_PERSON);
                mc.options.keyUse.setDown(true);
                mc.gameMode.useItem(mc.player, InteractionHand.MAIN_HAND);
            }
            // Forty ticks after use, the telescope must be active; the key and item are released
            // before reporting success.
            if (ticks == 220) {
                capture(mc, "native-whale-telescope.png");
                if (!StellarTelescope.active()) throw new IllegalStateException("Telescope not active");
                StellarAscent.LOGGER.info(
                    "DISTANT CREATURE PASSED: seed inhabitant visible before landing at {} blocks; "
                        + "native telescope {}x", distance, StellarTelescope.zoom());
                mc.options.keyUse.setDown(false);
                mc.gameMode.releaseUsingItem(mc.player);
                return true;
            }
        }
        // Overall timeout for both stages.
        if (ticks > 500) throw new IllegalStateException("Distant whale readiness timeout");
        return false;
    }

    /**
     * Writes the current main render target as a PNG into the game directory; try-with-resources
     * frees the native image.
     */
    private static void capture(Minecraft mc, String name) throws Exception {
        try (NativeImage pic = Screenshot.takeScreenshot(mc.getMainRenderTarget())) {
            pic.writeToFile(mc.gameDirectory.toPath().resolve(name));
        }
    }

    private DistantCreatureValidation() {
    }
}
