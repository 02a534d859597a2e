/*
 * Runs a staged on-screen check, driven by one `tick` call per client tick, that a portal framed
 * on a separate craft shows its destination before and after the craft moves. Work that touches
 * the world is sent to the integrated server through `server`, while the camera aiming and
 * screenshot pixel counts happen on the client. The two sides share the static `stage`, `ticks`,
 * `ready`, `look` and `failure` fields, and some stage changes are written from server tasks. Any
 * exception thrown in a server task is stored and rethrown on the next client tick.
 */
package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.StellarAscent;
import com.obrolio.stellarascent.universe.TravelTeleport;
import com.obrolio.stellarascent.world.huge.HugeWorldRuntime;
import com.obrolio.stellarascent.world.portal.ImmersivePortalAccess;
import com.mojang.blaze3d.platform.NativeImage;

import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3d;

final class ShipPortalViewValidation {
    /**
     * Stage 0 waits, 1 has the fixture built and looks for the portal, 2 has the destination
     * marker built, 3 has the craft moved, and 4 is the failure path that waits before throwing.
     */
    private static int stage;
    /**
     * Counts client ticks since the last stage change; every transition resets it, so the
     * 1200-tick stall limit applies to each stage separately.
     */
    private static int ticks;
    /**
     * Set by a server task that threw, and rethrown on the next client tick together with the
     * current stage.
     */
    private static volatile Throwable failure;
    /**
     * Becomes true once the server has built the fixture; the portal search waits for it, so it
     * cannot run against a missing craft.
     */
    private static volatile boolean ready;
    /**
     * Unit vector along the craft's local +Z axis, computed on the server by `approach` and read
     * on the client to aim the camera.
     */
    private static volatile Vec3 look;

    static boolean tick(Minecraft mc) throws Exception {
        if (failure != null) throw new IllegalStateException("Ship portal view fixture " + stage, failure);
        // These early returns come before `ticks++`, so time spent with no player, outside the
        // local huge world, or while entering does not count toward any timeout.
        if (mc.player == null || !ClientHugeWorld.local() || ClientUniverse.entering()) return false;
        // Without this the integrated server pauses when the window loses focus, and the fixture
        // would stall.
        mc.options.pauseOnLostFocus = false;
        ticks++;
        if (ticks > 1200) throw new IllegalStateException("Ship portal view stalled at " + stage);
        // Gives the world 100 ticks to settle before the fixture is built.
        if (stage == 0 && ticks > 100) {
            stage = 1;
            ticks = 0;
            server(mc, p -> {
                p.setGameMode(GameType.CREATIVE);
                p.addEffect(new MobEffectInstance(MobEffects.NIGHT_VISION, 2400, 0, false, false));
                InteriorValidation.ship(p);
                approach(p);
                ready = true;
            });
        }
        // Every second tick, adds the negated linear and angular velocity so the craft ends at
        // rest, then places the player in front of the portal again.
        if (stage >= 1 && ticks % 2 == 0) server(mc, p -> {
            ServerSubLevel body = InteriorValidation.craft;
            RigidBodyHandle h = RigidBodyHandle.of(body);
            if (h != null && h.isValid()) h.addLinearAndAngularVelocity(
                    h.getLinearVelocity(new Vector3d()).negate(), h.getAngularVelocity(new Vector3d()).negate());
            approach(p);
        });
        if (look != null) {
            // Turns the direction into Minecraft yaw and pitch: look (0,0,1) gives yaw 0 and pitch
            // 0, and look (1,0,0) gives yaw atan2(-1,0) = -90.
            float yaw = (float) Math.toDegrees(Math.atan2(-look.x, look.z));
            float pitch = (float) Math.toDegrees(-Math.asin(look.y));
            if (FreeFlightCamera.active(mc.player)) FreeFlightCamera.aim(yaw, pitch);
            else {
                // Setting the previous-tick rotations as well as the current ones stops the
                // rendered view from blending with the old angles.
                mc.player.setYRot(yaw);
                mc.player.yRotO = yaw;
                mc.player.setXRot(pitch);
                mc.player.xRotO = pitch;
            }
        }
        // Checks once a second; 4096 is 64 squared, so only flagged portals within 64 blocks are
        // considered.
        if (stage == 1 && ready && ticks % 20 == 0) server(mc, p -> {
            for (Entity portal : p.serverLevel().getAllEntities())
                if (portal.getPersistentData().getBoolean("StellarLayerView") && portal.distanceToSqr(p) < 4096.0) {
                    Vec3 destination = ImmersivePortalAccess.vector(portal, "getDestPos");
                    HugeWorldRuntime.Habitat remote = HugeWorldRuntime.anyHabitat(p.serverLevel(), destination);
                    if (remote == null) continue;
                    BlockPos c = remote.source(destination);
                    // Builds a hollow 11×11×11 red concrete shell around the destination, covering
                    // every cell where any offset is ±5, with a sea lantern at (0,4,0) just inside
                    // the top so the red faces are lit.
                    remote.scene().prepareArrival(() -> {
                        for (int x = -5; x <= 5; x++)
                            for (int y = -5; y <= 5; y++)
                                for (int z = -5; z <= 5; z++)
                                    if (Math.abs(x)==5 || Math.abs(y)==5 || Math.abs(z)==5)
                                        p.serverLevel().setBlock(remote.plot(c.offset(x, y, z)), Blocks.RED_CONCRETE.defaultBlockState(), 3);
                        p.serverLevel().setBlock(remote.plot(c.offset(0, 4, 0)), Blocks.SEA_LANTERN.defaultBlockState(), 3);
                    });
                    remote.scene().flushPackets(256);
                    // Written from the server task, so the client sees stage 2 on a later tick and
                    // then starts its 200-tick wait.
                    stage = 2;
                    ticks = 0;
                    ready = true;
                    // Stops after the first matching portal that has a remote habitat.
                    break;
                }
        });
        if (stage == 2 && ticks > 200) {
            // Saves the image to disk only; the pixel count comes from a separate capture in
            // `red`.
            Screenshot.grab(mc.gameDirectory, "ship-framed-portal-view.png", mc.getMainRenderTarget(), m -> {});
            int red = red(mc);
            StellarAscent.LOGGER.info("SHIP PORTAL PIXELS: {}", red);
            diagnoseClient(mc);
            // Fewer than 100 reddish pixels counts as failure: server diagnostics are queued, and
            // stage 4 throws 10 ticks later, which leaves the queued task time to log.
            if (red < 100) {
                server(mc, ShipPortalViewValidation::diagnose);
                stage = 4;
                ticks = 0;
            } else {
                stage = 3;
                ticks = 0;
                server(mc, p -> {
                    ServerSubLevel body = InteriorValidation.craft;
                    // Turns the craft 0.35 rad about Y and shifts it by (4,0,3), pushes that pose
                    // into the physics pipeline, refreshes the last pose and bounds, and moves the
                    // player back in front of the portal.
                    body.logicalPose().orientation().rotateY(0.35);
                    body.logicalPose().position().add(4, 0, 3);
                    SubLevelContainer.getContainer(p.serverLevel()).physicsSystem()
                            .getPipeline().teleport(body, body.logicalPose().position(), body.logicalPose().orientation());
                    body.updateLastPose();
                    body.forceUpdateGlobalBounds();
                    approach(p);
                });
            }
        } else if (stage == 3 && ticks > 160) {
            Screenshot.grab(mc.gameDirectory, "ship-framed-portal-moved-view.png", mc.getMainRenderTarget(), m -> {});
            int red = red(mc);
            if (red < 100) throw new IllegalStateException("Moving craft portal lost destination pixels: " + red);
            StellarAscent.LOGGER.info("SHIP PORTAL VIEW PASSED: actual obsidian frame on separate craft shows lit destination blocks before and after translation/rotation, {} red pixels", red);
            return true;
        } else if (stage == 4 && ticks > 10) {
            throw new IllegalStateException("Framed craft portal hides destination pixels");
        }
        return false;
    }

    /**
     * Counts reddish pixels in a central window spanning 44–56% of the width and 42–56% of the
     * height; at 1920×1080 that is x 844 to 1074 and y 453 to 603.
     */
    private static int red(Minecraft mc) {
        // Try-with-resources closes the native image once counting ends.
        try (NativeImage im = Screenshot.takeScreenshot(mc.getMainRenderTarget())) {
            int red = 0;
            for (int x = im.getWidth() * 44 / 100; x < im.getWidth() * 56 / 100; x++)
                for (int y = im.getHeight() * 42 / 100; y < im.getHeight() * 56 / 100; y++) {
                    int c = im.getPixelRGBA(x, y);
                    int r = c & 255, g = c >> 8 & 255, b = c >> 16 & 255;
                    // A pixel counts when red exceeds 20 and 1.6 times both green and blue:
                    // (200,100,100) counts because 200 > 160, while (150,100,90) does not because
                    // 150 < 160.
                    if (r > 20 && r > g * 1.6 && r > b * 1.6) red++;
                }
            return red;
        }
    }

    /**
     * Puts the player's eyes 6 blocks in front of the portal centre along the craft's local -Z,
     * facing local +Z, flying with zero motion. The same call also publishes `look` for the
     * client.
     */
    private static void approach(ServerPlayer p) {
        ServerSubLevel body = InteriorValidation.craft;
        // The point is offset from the portal block's centre by half a block in X and one block
        // up, and is still in craft-local space at this step.
        Vec3 center = Vec3.atCenterOf(InteriorValidation.craftPortal).add(0.5, 1, 0);
        Vec3 point = body.logicalPose().transformPosition(center.add(0, 0, -6)).subtract(0, p.getEyeHeight(), 0);
        Vector3d dir = body.logicalPose().transformNormal(new Vector3d(0, 0, 1)).normalize();
        look = new Vec3(dir.x, dir.y, dir.z);
        p.getAbilities().flying = true;
        p.onUpdateAbilities();
        TravelTeleport.move(p, point.x, point.y, point.z,
                (float) Math.toDegrees(Math.atan2(-dir.x, dir.z)), (float) Math.toDegrees(-Math.asin(dir.y)));
        p.setDeltaMovement(Vec3.ZERO);
    }

    /**
     * Logs every flagged portal in the level, at any distance, to show why the destination was
     * hidden.
     */
    private static void diagnose(ServerPlayer p) {
        for (Entity portal : p.serverLevel().getAllEntities())
            if (portal.getPersistentData().getBoolean("StellarLayerView"))
        StellarAscent.LOGGER.info("SHIP PORTAL DIAGNOSTIC: origin={} dest={} visible={} distance={}",
                        portal.position(), ImmersivePortalAccess.vector(portal, "getDestPos"),
                        ImmersivePortalAccess.call(portal, "isVisible"), portal.distanceTo(p));
    }

    /**
     * Logs every client-side portal entity with its validity, visibility and rough-visibility
     * result from the current camera position.
     */
    private static void diagnoseClient(Minecraft mc) {
        for (Entity p : mc.level.entitiesForRendering())
            if (ImmersivePortalAccess.isPortal(p))
                StellarAscent.LOGGER.info("SHIP PORTAL CLIENT: origin={} dest={} valid={} visible={} facing={} camera={}",
                        p.position(), ImmersivePortalAccess.vector(p, "getDestPos"),
                        ImmersivePortalAccess.call(p, "isPortalValid"), ImmersivePortalAccess.call(p, "isVisible"),
                        ImmersivePortalAccess.call(p, "isRoughlyVisibleTo", new Class<?>[]{Vec3.class},
                                mc.gameRenderer.getMainCamera().getPosition()),
                        mc.gameRenderer.getMainCamera().getPosition());
    }

    /**
     * Queues `action` on the integrated server thread with the server-side player found by UUID;
     * it runs later, not before this method returns. Any throwable is kept in `failure`, so it
     * surfaces on the client instead of being lost on the server thread.
     */
    private static void server(Minecraft mc, Consumer<ServerPlayer> action) {
        UUID id = mc.player.getUUID();
        mc.getSingleplayerServer().execute(() -> {
            try { action.accept(mc.getSingleplayerServer().getPlayerList().getPlayer(id)); }
            catch (Throwable error) { failure = error; }
        });
    }
}
