/*
 * Checks local telescope and spyglass optics through a tick-driven stage sequence on the client,
 * with position and item changes made by tasks on the integrated server. The first server task
 * records the player's body-frame position and lifts the player 250 blocks above the surface. It
 * then searches rings around that spot for dry ground, turns the result into the yaw and pitch the
 * client holds, and hands over a telescope. While the telescope is in use, the client tracks aim
 * drift in the body frame, times fast textures and scope chunks, and screenshots and validates the
 * combined view. It then repeats a shorter check with a spyglass. tick returns true once stage
 * reaches 6, and restored then returns the player to the recorded spot.
 */
package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.StellarAscent;
import com.obrolio.stellarascent.universe.TravelTeleport;
import com.obrolio.stellarascent.universe.UniverseRegistry;
import com.obrolio.stellarascent.world.ModItems;
import com.obrolio.stellarascent.world.huge.CubeSurface;
import com.obrolio.stellarascent.world.huge.HugeWorldRuntime;
import com.mojang.blaze3d.platform.NativeImage;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.joml.Quaterniond;
import org.joml.Vector3d;

final class LocalOpticsValidation {
    /**
     * First telescope forward vector in the body frame, the baseline for drift.
     */
    private static Vector3d initialAim;
    /**
     * Body-frame position before the lift, written by the stage 0 server task and used by restored
     * to send the player back.
     */
    private static volatile Vector3d original;
    /**
     * Largest angle seen between initialAim and later aims; the run fails if it exceeds 1e-4.
     */
    private static double aimDrift;
    /**
     * Forced onto the player every tick before stage 6. They start at 45 and 5 and are replaced by
     * the direction to the dry target found in stage 0.
     */
    private static float lookYaw = 45, lookPitch = 5;
    private static int stage;
    /**
     * quickTexture and firstBlocks make their screenshots happen once; restoring marks that
     * restored has already queued the return teleport.
     */
    private static boolean quickTexture, firstBlocks, restoring;
    /**
     * scopeStarted is the nanoTime when the telescope was used; since is set at stage 0 and reset
     * when the spyglass starts.
     */
    private static long scopeStarted, since;
    /**
     * Stays 0 until the return teleport has run on the server.
     */
    private static volatile long restoredAt;

    /**
     * Performs one stage step per call and returns false until stage 6, then true. Stage 5 is
     * never used, because the spyglass stage jumps straight to 6. Screenshot writes can throw,
     * which is why the method declares a checked exception.
     */
    static boolean tick(Minecraft mc) throws Exception {
        // Reapplies the look direction before each stage step, so the view stays on the chosen
        // target while detail loads.
        if (stage < 6) {
            mc.player.setXRot(lookPitch); mc.player.setYRot(lookYaw);
        }
        if (stage == 0) {
            // since times the whole detail check: stage 2 waits at least 5 seconds and gives up
            // after 150.
            stage = 1; since = System.nanoTime();
            UUID id = mc.player.getUUID();
            mc.getSingleplayerServer().execute(() -> {
                ServerPlayer p = mc.getSingleplayerServer().getPlayerList().getPlayer(id);
                HugeWorldRuntime.Habitat h = HugeWorldRuntime.habitat(p);
                // Maps the player's scene position to body coordinates and then to a cube point,
                // giving face, u, v and height.
                CubeSurface.Point point = h.frame().patch().surface().fromBody(h.frame().sceneToBody(
                        new Vector3d(p.getX(), p.getY(), p.getZ())));
                original = h.frame().sceneToBody(new Vector3d(p.getX(), p.getY(), p.getZ()));
                // Same face, u and v with 250 added to the height, mapped back to scene
                // coordinates.
                Vector3d at = h.frame().bodyToScene(h.frame().patch().surface().toBody(new CubeSurface.Point(
                        point.face(), point.u(), point.v(), point.height() + 250.0)));
                TravelTeleport.move(p, at.x, at.y, at.z);
                // Aim at dry generated ground; water may receive no surface texture and cannot prove detail arrival.
                UniverseRegistry.Entry entry = UniverseRegistry.entry(h.planet());
                // Candidate spots are sampled by cube coordinates from a PlanetTerrainSource built
                // for this planet's spec and the catalog seed.
                PlanetTerrainSource source = new PlanetTerrainSource(entry.spec(), h.planet(), 290,
                        p.serverLevel().registryAccess(), UniverseRegistry.catalog().seed());
                boolean found = false;
                // Tries four rings with 16 directions each, 22.5° apart. For n = 4 the angle is
                // π/2, so u stays put and v moves by the full radius. The first hit ends both
                // loops through the inner condition and the break.
                for (int radius : new int[] {1024, 1536, 2048, 3072}) {
                    for (int n = 0; n < 16 && !found; n++) {
                        long u = Math.round(point.u() + Math.cos(n * Math.PI / 8) * radius);
                        long v = Math.round(point.v() + Math.sin(n * Math.PI / 8) * radius);
                        PlanetTerrainSource.Sample sample = source.at(point.face(), u, v, null);
                        // Water and spots lower than height 8 are skipped.
                        if (sample.water() || sample.height() < 8) continue;
                        // Direction from the player's eyes after the lift to one block above the
                        // sampled ground, computed in scene coordinates.
                        Vector3d target = h.frame().bodyToScene(point.face().toBody(u,
                                h.frame().patch().surface().halfExtent() + sample.height() + 1, v)).sub(at).sub(0,
                                p.getEyeHeight(), 0).normalize();
                        // Yaw 0 looks along +z: a target of (0, 0, 1) gives 0°, and (-1, 0, 0)
                        // gives 90°. Pitch is the negated arcsine, so a downward target gives
                        // positive pitch. The clamp keeps the arcsine input within ±1 despite
                        // rounding.
                        lookYaw = (float) Math.toDegrees(Math.atan2(-target.x, target.z));
                        lookPitch = (float) -Math.toDegrees(Math.asin(Math.clamp(target.y, -1, 1)));
                        found = true;
                    }
                    if (found) break;
                }
                // All 64 candidates (4 radii × 16 directions) were water or too low.
                if (!found) throw new IllegalStateException("No dry local optical target");
                p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.TELESCOPE.get()));
                // Pushes the new hand item to the client, where stage 1 waits to see it.
                p.containerMenu.broadcastChanges();
            });
            return false;
        }
        if (stage == 1) {
            // Waits until the client sees the telescope in hand.
            if (!mc.player.getMainHandItem().is(ModItems.TELESCOPE.get())) return false;
            // Holds the use key down so use continues across ticks, then starts using the item and
            // zooms.
            mc.options.keyUse.setDown(true);
            mc.gameMode.useItem(mc.player, InteractionHand.MAIN_HAND);
            StellarTelescope.zoomBy(2); stage = 2; scopeStarted = System.nanoTime(); return false;
        }
        if (stage == 2) {
            // Track the telescope's aim in terrain coordinates; it must stay fixed while the body rotates.
            if (StellarTelescope.precise() && System.nanoTime() - scopeStarted > 2_000_000_000L) {
                float partial = mc.getTimer().getGameTimeDeltaPartialTick(false);
                // The copy comes before conjugate because JOML conjugates in place. The product
                // takes body directions to cosmic ones, so its conjugate expresses the cosmic aim
                // in the body frame.
                Quaterniond terrain = new Quaterniond(ClientUniverse.cosmicToScene(partial)).conjugate()
                        .mul(ClientHugeWorld.frame(partial).bodyToSceneRotation());
                Vector3d local = terrain.conjugate().transform(StellarTelescope.cosmicForward());
                // The first sample becomes the baseline; later ones only raise the maximum drift.
                if (initialAim == null) initialAim = local;
                else aimDrift = Math.max(aimDrift, TelescopeFrame.angle(initialAim, local));
            }
            // The first tick the scope chunk renderer is ready, logs the elapsed seconds and saves
            // one picture.
            if (!firstBlocks && ScopeChunkRenderer.ready(ClientUniverse.planet())) {
                firstBlocks = true;
                StellarAscent.LOGGER.info("FULL OPTICAL FIRST DETAIL: {} seconds; {}",
                        (System.nanoTime() - scopeStarted) * 1e-9, ScopeChunkRenderer.status());
                try (NativeImage picture = Screenshot.takeScreenshot(mc.getMainRenderTarget())) {
                    picture.writeToFile(mc.gameDirectory.toPath().resolve("optics034-first-native.png"));
                }
            }
            // From 1 second on, fast textures must be ready before 3 seconds. Until then the early
            // return skips the rest of this stage, but aim tracking above still runs.
            if (!quickTexture && System.nanoTime() - scopeStarted > 1_000_000_000L) {
                if (!FastSurfaceTextures.ready(ClientUniverse.planet())) {
                    // Fast optical textures must arrive without waiting for full chunk generation;
                    // blocks stay asynchronous.
                    if (System.nanoTime() - scopeStarted > 3_000_000_000L)
                        throw new IllegalStateException("Fast optical textures waited for full chunk generation");
                    return false;
                }
                quickTexture = true;
                try (NativeImage picture = Screenshot.takeScreenshot(mc.getMainRenderTarget())) {
                    picture.writeToFile(mc.gameDirectory.toPath().resolve("optics028-local-quick-texture.png"));
                }
                StellarAscent.LOGGER.info("FAST OPTICAL FIRST VIEW READY: {} seconds; asynchronous full blocks keep the fast first view",
                        (System.nanoTime() - scopeStarted) * 1e-9);
            }
            // Overall limit of 150 seconds since stage 0; the message reports horizon and block
            // status.
            if (System.nanoTime() - since > 150_000_000_000L)
                throw new IllegalStateException("Local optical detail did not arrive: " +
                        SurfaceTerrainHorizon.opticalStatus() + " blocks=" + ScopeChunkRenderer.status());
            // Nothing is captured in the first 5 seconds after stage 0.
            if (System.nanoTime() - since < 5_000_000_000L) return false;
            // Capture only once the optical horizon, fast textures and scope chunks are all ready.
            if (!(SurfaceTerrainHorizon.opticalReady() && FastSurfaceTextures.ready(ClientUniverse.planet())
                    && ScopeChunkRenderer.ready(ClientUniverse.planet()))) return false;
            try (NativeImage picture = Screenshot.takeScreenshot(mc.getMainRenderTarget())) {
                picture.writeToFile(mc.gameDirectory.toPath().resolve("optics034-local-telescope.png"));
            }
            // Wait until the combined snapshot has actually been drawn before validating it.
            if (!ScopeChunkRenderer.validateCombinedWhenDrawn()) return false;
            FastSurfaceTextures.validate(ClientUniverse.planet());
            ScopeChunkRenderer.validate(ClientUniverse.planet()); ScopeChunkRenderer.validateMask();
            // Fails if no aim sample was ever taken, if drift passed 1e-4, or if target() is
            // non-negative.
            if (initialAim == null || aimDrift > 1e-4 || StellarTelescope.target() >= 0)
                throw new IllegalStateException("Local telescope left its surface frame: drift=" + aimDrift
                        + " target=" + StellarTelescope.target());
            StellarAscent.LOGGER.info("LOCAL TELESCOPE FRAME PASSED: maximum terrain-relative angular drift {} radians",
                    aimDrift);
            StellarAscent.LOGGER.info("LOCAL OPTICAL DETAIL PASSED: {}", SurfaceTerrainHorizon.opticalStatus());
            // Stops using the telescope, then has the server swap in a spyglass.
            mc.options.keyUse.setDown(false); mc.gameMode.releaseUsingItem(mc.player); stage = 3;
            UUID id = mc.player.getUUID();
            mc.getSingleplayerServer().execute(() -> {
                ServerPlayer p = mc.getSingleplayerServer().getPlayerList().getPlayer(id);
                p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.SPYGLASS));
                p.containerMenu.broadcastChanges();
            });
            return false;
        }
        if (stage == 3) {
            // Waits for the spyglass to reach the client's hand.
            if (!mc.player.getMainHandItem().is(Items.SPYGLASS)) return false;
            mc.options.keyUse.setDown(true); mc.gameMode.useItem(mc.player, InteractionHand.MAIN_HAND);
            stage = 4; since = System.nanoTime(); return false;
        }
        if (stage == 4) {
            // Gives the spyglass 4 seconds.
            if (System.nanoTime() - since < 4_000_000_000L) return false;
            // Expects magnification on with the telescope itself inactive, and fast textures still
            // ready.
            if (!StellarTelescope.magnifying() || StellarTelescope.active() ||
                    !FastSurfaceTextures.ready(ClientUniverse.planet()))
                throw new IllegalStateException("Spyglass detail inactive");
            try (NativeImage picture = Screenshot.takeScreenshot(mc.getMainRenderTarget())) {
                picture.writeToFile(mc.gameDirectory.toPath().resolve("optics034-local-spyglass.png"));
            }
            // Releases use and jumps to stage 6, which also ends the forced look direction.
            mc.options.keyUse.setDown(false); mc.gameMode.releaseUsingItem(mc.player); stage = 6; return false;
        }
        return true;
    }

    /**
     * The first call queues a server teleport back to original and returns false. Later calls
     * return true only once that teleport has run and more than 6 seconds have passed. The
     * body-frame point is mapped to scene coordinates through the frame as it stands when the task
     * runs.
     */
    static boolean restored(Minecraft mc) {
        if (!restoring) {
            restoring = true;
            UUID id = mc.player.getUUID();
            mc.getSingleplayerServer().execute(() -> {
                ServerPlayer p = mc.getSingleplayerServer().getPlayerList().getPlayer(id);
                HugeWorldRuntime.Habitat h = HugeWorldRuntime.habitat(p);
                Vector3d at = h.frame().bodyToScene(original);
                TravelTeleport.move(p, at.x, at.y, at.z); restoredAt = System.nanoTime();
            });
            return false;
        }
        return restoredAt != 0 && System.nanoTime() - restoredAt > 6_000_000_000L;
    }

    private LocalOpticsValidation() {}
}
