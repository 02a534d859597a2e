/*
 * Runs an in-game script in stages that grabs the player's own planet with the creative physics
 * staff, moves and rotates it, then releases it. Each client tick advances a stage counter
 * (stage); ticks is reset at each stage change, so every stage has its own 600-tick limit. Stage 0
 * waits for the local world, then, on the server, gives the staff, toggles the lock on body 0 and
 * records where that body is. Stage 1 looks straight down and shift-clicks to grab. Stage 2
 * rotates and scrolls, checks the change on the client, then has the server confirm the body
 * moved. Stage 3 waits for that confirmation and takes a screenshot.
 */
package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.StellarAscent;
import com.obrolio.stellarascent.universe.CollisionPhysics;
import com.obrolio.stellarascent.universe.UniverseRegistry;
import com.obrolio.stellarascent.universe.UniverseSavedData;
import com.obrolio.stellarascent.world.huge.HugePlanetDynamics;
import com.obrolio.stellarascent.world.huge.HugeWorldRuntime;
import com.obrolio.stellarascent.world.huge.WorldScale;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaterniond;

/** Real home-planet staff transcript: enter, grab, displace, rotate, scroll, release. */
final class StaffSurfaceValidation {
    private static int stage;
    private static int ticks;
    private static volatile Throwable failure;
    private static Vec3 origin;
    private static Quaterniond rotation;
    /**
     * Server-side body position, in the units that blocksPerAU converts, taken right after the
     * lock toggle.
     */
    private static volatile Vec3 serverOrigin;
    /**
     * Set by the server thread and read by the client thread in stage 3, hence volatile.
     */
    private static volatile boolean serverMoved;

    static boolean tick(Minecraft mc) {
        if (failure != null) throw new IllegalStateException("Surface staff fixture", failure);
        if (mc.player == null || mc.level == null) return false;
        // Keeps the game running when the window loses focus, so the script is not paused.
        mc.options.pauseOnLostFocus = false;
        if (++ticks > 600) throw new IllegalStateException("Surface staff fixture timeout " + stage);

        // Every 100 ticks spent waiting in stage 0, logs the server's validation state for the
        // player.
        if (stage == 0 && ticks % 100 == 0) {
            UUID id = mc.player.getUUID();
            mc.getSingleplayerServer().execute(() -> StellarAscent.LOGGER.info("STAFF ARRIVAL: {}",
                    HugeWorldRuntime.validationState(
                            mc.getSingleplayerServer().getPlayerList().getPlayer(id))));
        }
        if (stage == 0) {
            if (!ClientHugeWorld.local()) return false;
            IntegratedServer server = mc.getSingleplayerServer();
            UUID id = mc.player.getUUID();
            // The stage moves forward before the server task runs, so the setup is queued only
            // once.
            stage = 1;
            ticks = 0;
            server.execute(() -> {
                try {
                    ServerPlayer p = server.getPlayerList().getPlayer(id);
                    p.setGameMode(GameType.CREATIVE);
                    var item = BuiltInRegistries.ITEM.get(
                            ResourceLocation.parse("simulated:creative_physics_staff"));
                    // Puts the staff in the selected hotbar slot; broadcastChanges then syncs the
                    // inventory to the client.
                    p.getInventory().setItem(p.getInventory().selected, new ItemStack(item));
                    p.containerMenu.broadcastChanges();
                    HugePlanetDynamics dynamics = HugePlanetDynamics.get(p.serverLevel());
                    // Toggles the lock on body 0 first, so the later server check proves that a
                    // grab moves a locked planet.
                    dynamics.toggleLock(p, 0);
                    var e = UniverseRegistry.entry(0);
                    serverOrigin = CollisionPhysics.position(
                            UniverseSavedData.get(p.serverLevel()).bodyNow(
                                    e.system(), e.body(), p.level().getGameTime()));
                } catch (Throwable t) {
                    failure = t;
                }
            });
            return false;
        }

        // Waits 50 ticks so the server setup can reach the client before the grab.
        if (stage == 1 && ticks > 50) {
            // A pitch of 90 looks straight down at the ground; xRotO is set as well, so the pitch
            // between ticks is also 90.
            mc.player.setXRot(90);
            mc.player.xRotO = 90;
            mc.options.keyShift.setDown(true);
            // Refreshes mc.hitResult with shift held, so use() sees a shift-click on the ground
            // under the player.
            mc.gameRenderer.pick(1);
            if (!HugeStaffClient.use(mc.hitResult) || !HugeStaffClient.selected()) {
                throw new IllegalStateException("Shift-click could not grab own planet");
            }
            HugeStaffClient.frame();
            // The client position and orientation before any rotation are the baseline for the
            // stage-2 checks.
            origin = ClientUniverse.body(UniverseRegistry.entry(0).body());
            rotation = HugeBodyRotations.orientation(0, ClientUniverse.renderTick());
            mc.options.keyShift.setDown(false);
            stage = 2;
            ticks = 0;
            return false;
        }
        if (stage == 2) {
            HugeStaffClient.rotate(.4, .1);
            // Scrolls once every 20 ticks while rotating on every tick.
            if (ticks % 20 == 0) HugeStaffClient.scroll(1);
            HugeStaffClient.frame();
            if (!HugeStaffClient.selected() || !ClientHugeWorld.local() || !mc.player.isAlive()) {
                throw new IllegalStateException("Moving own planet lost surface/camera");
            }
            if (ticks > 100) {
                // For unit quaternions, an absolute dot product near 1 means no turn, since q and
                // -q are the same rotation.
                if (Math.abs(rotation.dot(HugeBodyRotations
                        .orientation(0, ClientUniverse.renderTick()))) > .99999) {
                    throw new IllegalStateException("Surface rotation did not respond");
                }
                if (origin.distanceTo(ClientUniverse.body(UniverseRegistry.entry(0).body())) < 1.0e-8) {
                    throw new IllegalStateException("Surface staff did not move the body");
                }
                UUID id = mc.player.getUUID();
                mc.getSingleplayerServer().execute(() -> {
                    try {
                        ServerPlayer p = mc.getSingleplayerServer().getPlayerList().getPlayer(id);
                        var e = UniverseRegistry.entry(0);
                        Vec3 at = CollisionPhysics.position(
                                UniverseSavedData.get(p.serverLevel()).bodyNow(
                                        e.system(), e.body(), p.level().getGameTime()));
                        // The server distance is multiplied by blocksPerAU to get blocks and must
                        // be at least 100.
                        double moved = serverOrigin.distanceTo(at) * WorldScale.HUGE.blocksPerAU();
                        if (moved < 100) {
                            throw new IllegalStateException("Authoritative locked planet failed to move: " + moved);
                        }
                        serverMoved = true;
                        StellarAscent.LOGGER.info(
                                "STAFF AUTHORITY PASSED: re-grab released lock, planet moved {} blocks", moved);
                    } catch (Throwable ex) {
                        failure = ex;
                    }
                });
                HugeStaffClient.release();
                stage = 3;
                ticks = 0;
                mc.player.setXRot(0);
            }
            return false;
        }
        // Ends only after 30 ticks and the server's confirmation, and the player must still be on
        // its own surface.
        if (stage == 3 && ticks > 30 && serverMoved) {
            if (!ClientHugeWorld.local() || !mc.player.isAlive()) {
                throw new IllegalStateException("Release lost own surface");
            }
            Screenshot.grab(mc.gameDirectory, "dev75-surface-staff.png", mc.getMainRenderTarget(), m -> {});
            StellarAscent.LOGGER.info(
                    "SURFACE STAFF GAME PASSED: own-planet move, rotate, scroll and release retained native ground and camera");
            return true;
        }
        return false;
    }
}
