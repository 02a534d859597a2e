/*
 * Runs a client-tick-driven self-test of portal compatibility in a singleplayer session. Each call
 * to tick advances one stage. First it checks that an 80-block self-move is not cancelled, on the
 * client and then on the server. Next it builds an obsidian frame, ignites it by reflection and
 * polls until layer-portal blocks appear. After that it spawns a giant portal with a sheep
 * touching it and checks that both survive. Finally it hands control to PlanetEscapeValidation.
 * Server work is queued through server() and shares the static fields below. Any throwable from
 * that work is rethrown on the next client tick.
 */
package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.StellarAscent;
import com.obrolio.stellarascent.world.ModBlocks;
import com.obrolio.stellarascent.world.huge.HugeWorldRuntime;
import com.obrolio.stellarascent.world.portal.ImmersivePortalAccess;

import dev.ryanhcode.sable.mixinterface.entity.entity_sublevel_collision.EntityMovementExtension;

import java.lang.reflect.Method;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.animal.Sheep;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3d;

final class PortalCompatibilityValidation {
    /**
     * Stages used are 0, 1, 6 and 7; stage 1 jumps straight to 6.
     */
    private static int stage;
    /**
     * Client ticks since the last stage change; not reset when stage 6 becomes 7.
     */
    private static int ticks;
    /**
     * Written on the server thread by server() and rethrown by tick on the client thread.
     */
    private static volatile Throwable failure;
    /**
     * Reused: in stage 1 it means portal blocks were found; in stage 7 it means the giant-portal
     * check finished and the gate was discarded.
     */
    private static volatile boolean ready;
    private static volatile BlockPos fire;
    private static Entity gate;
    private static Vec3 view;
    private static UUID sheep;
    /**
     * Counts client ticks after ready first turns true in stage 1; never reset.
     */
    private static int readyTicks;

    /**
     * Returns false while the test is still running, PlanetEscapeValidation's result once stage 7
     * is done, and throws on a server-side failure or a timeout.
     */
    static boolean tick(Minecraft mc) {
        if (failure != null) throw new IllegalStateException("Portal compatibility", failure);
        // Before the test starts, it waits until the huge world is local and no universe entry is
        // in progress; after that only a missing player pauses it.
        if (mc.player == null || stage == 0 && (!ClientHugeWorld.local() || ClientUniverse.entering())) return false;
        // Keeps the integrated server ticking when the window loses focus, so queued server work
        // still runs.
        mc.options.pauseOnLostFocus = false;
        ticks++;
        if (stage == 0 && ticks > 100) {
            Vec3 old = mc.player.position();
            mc.player.move(MoverType.SELF, new Vec3(0, 80, 0));
            // The threshold is 70 of the 80 blocks, so a little clipping is tolerated but a
            // cancelled move fails.
            require(mc.player.position().distanceTo(old) > 70.0,
                "client fast flight must move, not be cancelled by IP");
            StellarAscent.LOGGER.info(
                "PORTAL FAST CLIENT PASSED: 80-block move kept native collision pipeline");
            stage = 1;
            ticks = 0;
            server(mc, PortalCompatibilityValidation::setup);
        }
        // Polls every 20 ticks until the server reports portal blocks.
        if (stage == 1 && !ready && ticks % 20 == 0) {
            server(mc, p -> {
                int nativeBlocks = 0;
                // Scans a 10 by 7 by 5 box around the fire position, which is 350 blocks.
                for (int x = -4; x <= 5; x++) for (int y = 0; y <= 6; y++)
                    for (int z = -2; z <= 2; z++)
                        if (p.serverLevel().getBlockState(fire.offset(x, y, z))
                                .is((Block) ModBlocks.LAYER_PORTAL.get())) nativeBlocks++;
                if (nativeBlocks > 0) {
                    ready = true;
                    StellarAscent.LOGGER.info("NATIVE LAYER PORTAL LIT: {} authoritative portal blocks",
                        nativeBlocks);
                }
            });
        }
        // Fires on the 61st tick after ready, giving the lit portal time to render before the
        // screenshot.
        if (stage == 1 && ready && ++readyTicks > 60) {
            Screenshot.grab(mc.gameDirectory, "dev78-nether-lit.png", mc.getMainRenderTarget(),
                message -> { });
            stage = 6; ticks = 0;
            server(mc, PortalCompatibilityValidation::giant);
        }
        if (stage == 6 && ticks > 240) {
            Screenshot.grab(mc.gameDirectory, "dev78-giant-portal.png", mc.getMainRenderTarget(),
                message -> { });
            // Clearing ready makes stage 7 wait until the server lambda has checked and discarded
            // the gate.
            stage = 7; ready = false;
            server(mc, p -> {
                require(gate != null && !gate.isRemoved(), "giant portal remains valid");
                require(p.serverLevel().getEntity(sheep) != null,
                    "sheep survived collision beside giant portal");
                StellarAscent.LOGGER.info(
                    "GIANT PORTAL PASSED: 800000-block aperture remained active for 240 client ticks with native mob contacts");
                gate.discard(); ready = true;
            });
        }
        if (stage == 7 && ready) return PlanetEscapeValidation.tick(mc);
        // Each stage must finish within 1200 ticks; stage 7 escapes this check once it delegates.
        require(ticks < 1200, "portal stage " + stage + " timed out");
        return false;
    }
    /**
     * Runs work on the server thread with the ServerPlayer that has the client player's UUID, and
     * stores any throwable in failure.
     */
    private static void server(Minecraft mc, Consumer<ServerPlayer> work) {
        mc.getSingleplayerServer().execute(() -> {
            try { work.accept(mc.getSingleplayerServer()
                .getPlayerList().getPlayer(mc.player.getUUID())); }
            catch (Throwable t) { failure = t; }
        });
    }
    private static void setup(ServerPlayer p) {
        p.setGameMode(GameType.CREATIVE); p.getAbilities().flying = true;
        p.onUpdateAbilities();
        Vec3 old = p.position();
        p.move(MoverType.SELF, new Vec3(0, 80, 0));
        require(p.position().distanceTo(old) > 70.0, "server fast flight");
        StellarAscent.LOGGER.info(
            "PORTAL FAST SERVER PASSED: 80-block move kept native collision pipeline");
        HugeWorldRuntime.Habitat h = HugeWorldRuntime.habitat(p);
        BlockPos base = h.source(old).above(3);
        // Lays a 10 by 10 stone floor one block below base, so the frame and the viewing spot have
        // ground.
        for (int x = -3; x < 7; x++) for (int z = -5; z < 5; z++)
            p.serverLevel().setBlock(h.plot(base.offset(x, -1, z)), Blocks.STONE.defaultBlockState(), 3);
        // Builds a frame 4 wide and 5 tall with obsidian edges and a 2 by 3 air interior.
        for (int x = 0; x < 4; x++) for (int y = 0; y < 5; y++)
            p.serverLevel().setBlock(h.plot(base.offset(x, y, 0)),
                x == 0 || x == 3 || y == 0 || y == 4 ? Blocks.OBSIDIAN.defaultBlockState() : Blocks.AIR.defaultBlockState(), 3);
        // fire is the lowest-left interior cell, where the ignition is applied.
        fire = h.plot(base.offset(1, 1, 0));
        // view is four blocks in -z from that cell, mapped to scene coordinates; the giant stage
        // reuses it.
        Vector3d at = h.frame().bodyToScene(h.bodyPoint(base.offset(1, 1, -4)));
        view = new Vec3(at.x, at.y, at.z);
        p.connection.teleport(at.x, at.y, at.z, 0, 0);
        try {
            Class<?> type = Class.forName(
                "qouteall.imm_ptl.peripheral.portal_generation.IntrinsicPortalGeneration");
            Method method = type.getMethod("onFireLitOnObsidian",
                ServerLevel.class, BlockPos.class, Entity.class);
            // The ignition handler is looked up by name; the first call must return true, and four
            // more calls follow.
            require((Boolean) method.invoke(null, p.serverLevel(), fire, p), "ignition accepted");
            for (int i = 0; i < 4; i++) method.invoke(null, p.serverLevel(), fire, p);
        } catch (ReflectiveOperationException ex) { throw new IllegalStateException(ex); }
    }
    private static void giant(ServerPlayer p) {
        // The portal sits 8 blocks in +x from view, targets a point 2,000,000 blocks further along
        // x, and passes 800000 for both size arguments.
        gate = ImmersivePortalAccess.create(p.serverLevel(), view.add(8, 0, 0),
            view.add(2_000_000, 0, 0), new Vec3(0, 0, 1), new Vec3(0, 1, 0), 800000, 800000);
        // Yaw -90 faces +x, toward the portal.
        p.connection.teleport(view.x, view.y, view.z, -90, 0);
        Sheep mob = EntityType.SHEEP.create(p.serverLevel());
        // The sheep stands 0.1 past the portal plane and faces back toward the player.
        mob.moveTo(view.x + 8.1, view.y, view.z, 90, 0);
        p.serverLevel().addFreshEntity(mob);
        sheep = mob.getUUID();
        try {
            Entity.class.getMethod("ip_notifyCollidingWithPortal", Entity.class)
                .invoke(mob, gate);
        } catch (ReflectiveOperationException ex) { throw new IllegalStateException(ex); }
        // A small move runs the collision pipeline while the portal contact is active, so the
        // collision info below is populated.
        mob.move(MoverType.SELF, new Vec3(-0.1, -0.1, 0));
        require(((EntityMovementExtension) mob).sable$getCollisionInfo() != null,
            "native contacts initialized during IP contact");
    }
    private static void require(boolean value, String message) {
        if (!value) throw new IllegalStateException(message);
    }
}
