/*
 * A client-side state machine runs the check. tick is called once per client tick and returns true
 * once stage reaches 5, and from then on every call returns true at once. Stages run from 0 to 5
 * in order. Server-side steps are posted through server and report back through the volatile
 * fields subject, record and known, which later ticks poll. A throwable stored in failure is
 * rethrown before any other work.
 */
package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.StellarAscent;
import com.obrolio.stellarascent.world.ModItems;
import com.obrolio.stellarascent.world.discovery.DiscoveryData;
import com.obrolio.stellarascent.world.discovery.VanillaScans;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

/**
 * Uses the Alien Scanner for real on a vanilla mob: the server hands the player a scanner and
 * places a still pig in front of them, the client aims at it and holds use until the record
 * screen opens, and the server must then hold the pig's discovery record.
 */
final class VanillaScannerValidation {
    /**
     * stage is the step reached, ticks counts ticks since the last stage change, and aimed counts
     * aiming ticks in stage 1. All three are read and written only by tick.
     */
    private static int stage, ticks, aimed;
    /**
     * Latches true once ScannerFeedback reports sweeping in stage 2, because the sweep may be over
     * before the screen opens.
     */
    private static boolean swept;
    private static volatile Throwable failure;
    /**
     * Filled in by server tasks. While subject is null, stages 1 and 2 do nothing, and while known
     * is null, stage 3 waits.
     */
    private static volatile UUID subject;
    private static volatile String record;
    private static volatile Boolean known;

    static boolean tick(Minecraft mc) {
        if (failure != null) throw new IllegalStateException("Vanilla scanner fixture", failure);
        if (stage == 5) return true;
        if (mc.player == null || mc.level == null || mc.getSingleplayerServer() == null) return false;
        ticks++;
        UUID id = mc.player.getUUID();
        // Stage 1 starts as soon as the setup task is posted, not when it finishes, so the aiming
        // step checks subject rather than assume the pig exists.
        if (stage == 0 && ticks > 20) {
            server(mc, () -> {
                ServerPlayer player = mc.getSingleplayerServer().getPlayerList().getPlayer(id);
                player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.ALIEN_SCANNER.get()));
                Mob pig = EntityType.PIG.create(player.level());
                // Zeroing the look vector's y before normalizing puts the pig 3 blocks ahead at
                // the player's height whatever the pitch. Yaw plus 180 turns it to face the
                // player.
                Vec3 look = player.getLookAngle().multiply(1, 0, 1).normalize();
                Vec3 at = player.position().add(look.scale(3));
                pig.moveTo(at.x, at.y, at.z, player.getYRot() + 180, 0);
                pig.setNoAi(true);
                player.level().addFreshEntity(pig);
                record = VanillaScans.mobId(pig);
                subject = pig.getUUID();
            });
            stage = 1;
            ticks = 0;
        }
        // Aiming goes on through stage 2, so the view stays on the pig while use is held.
        if ((stage == 1 || stage == 2) && subject != null && mc.player.getMainHandItem().is(ModItems.ALIEN_SCANNER.get())) {
            Entity pig = null;
            for (Entity e : mc.level.entitiesForRendering()) if (e.getUUID().equals(subject)) { pig = e; break; }
            // The pig may not have reached the client yet, so false retries on the next tick.
            if (pig == null) return false;
            // Yaw is atan2(-x, z) and pitch is positive looking down, as Minecraft measures them.
            Vec3 d = pig.getBoundingBox().getCenter().subtract(mc.player.getEyePosition());
            // For example, d = (5, -1, 0) gives yaw atan2(-5, 0) = -90 and pitch -atan2(-1, 5) ≈
            // 11.3, which looks slightly down toward +x.
            mc.player.setYRot((float) Math.toDegrees(Math.atan2(-d.x, d.z)));
            mc.player.setXRot((float) -Math.toDegrees(Math.atan2(d.y, d.horizontalDistance())));
            // Use is pressed after more than 30 aiming ticks. keyUse stays down until the screen
            // opens, so this is a held use.
            if (stage == 1 && ++aimed > 30) {
                mc.options.keyUse.setDown(true);
                mc.gameMode.useItem(mc.player, InteractionHand.MAIN_HAND);
                stage = 2;
                ticks = 0;
            }
        }
        if (stage == 2) {
            swept |= ScannerFeedback.sweeping();
            if (mc.screen instanceof AlienScannerScreen) {
                mc.options.keyUse.setDown(false);
                if (!swept) throw new IllegalStateException("Scanner completed without its sweep feedback");
                // The lookup runs on the server thread, and known stays null until it has
                // finished.
                server(mc, () -> known = DiscoveryData.get(mc.getSingleplayerServer().getPlayerList().getPlayer(id)).known(record));
                stage = 3;
                ticks = 0;
            } else if (ticks > 200) throw new IllegalStateException("Scanner did not complete a held-use scan of a vanilla mob");
        }
        if (stage == 3 && known != null) {
            if (!known) throw new IllegalStateException("Vanilla mob scan left no discovery record " + record);
            mc.setScreen(null);
            stage = 4;
            ticks = 0;
        }
        if (stage == 4 && ticks > 10) {
            StellarAscent.LOGGER.info("VANILLA SCANNER PASSED: held-use scan of {} opened its record and stored the discovery", record);
            stage = 5;
            return true;
        }
        return false;
    }

    /** Runs on the integrated server thread; a failure surfaces on the next client tick. */
    private static void server(Minecraft mc, Runnable action) {
        mc.getSingleplayerServer().execute(() -> {
            try { action.run(); } catch (Throwable t) { failure = t; }
        });
    }

    private VanillaScannerValidation() {}
}
