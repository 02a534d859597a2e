/*
 * Runs a staged in-game check, advanced once per client tick, of how the scanner's dynamic light
 * behaves in a dark sealed room. It returns true when the check passes and throws when any check
 * fails. Stage 0 waits and then has the integrated server build a concrete shell, place a frozen
 * chicken, move the player and hand over a scanner. Stage 1 verifies the room is dark. Stage 2
 * aims at the chicken, holds use and checks the light inside the room, behind the wall and near
 * the aperture. Stage 3 verifies the light is gone after release and takes the scanner back.
 * Screenshots are saved along the way.
 */
package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.SpaceData;
import com.obrolio.stellarascent.StellarAscent;
import com.obrolio.stellarascent.universe.TravelTeleport;
import com.obrolio.stellarascent.world.ModItems;
import com.obrolio.stellarascent.world.huge.HugeWorldRuntime;

import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

/** Builds a sealed habitat room whose scan target begins in darkness and checks the scanner's light. */
final class ScannerLightingValidation {
    /**
     * stage runs from 0 to 3, and ticks counts client ticks within the current stage.
     */
    private static int stage, ticks;
    /**
     * Written on the server thread and read on the client thread.
     */
    private static volatile boolean ready;
    private static volatile Throwable failure;
    private static BlockPos room;
    private static UUID subject;
    private static Vec3 aim;
    private static List<BlockPos> inside = List.of(), outside = List.of();

    static boolean tick(Minecraft mc) {
        // Rethrows on the client thread any failure captured inside the server task.
        if (failure != null) throw new IllegalStateException("Dark scanner fixture", failure);
        // Waits, without counting ticks, until a player exists in a local huge world and is not
        // entering one.
        if (mc.player == null || !ClientHugeWorld.local() || ClientUniverse.entering()) return false;
        // Keeps the game ticking when the window loses focus.
        mc.options.pauseOnLostFocus = false;
        ticks++;
        if (stage == 0 && ticks > 120) {
            stage = 1;
            ticks = 0;
            UUID playerId = mc.player.getUUID();
            // The setup runs as a task on the integrated server, because it changes server-side
            // world and player state.
            mc.getSingleplayerServer().execute(() -> {
                try {
                    var player = mc.getSingleplayerServer().getPlayerList().getPlayer(playerId);
                    var habitat = HugeWorldRuntime.habitat(player);
                    room = habitat.source(player.position()).above(5);
                    player.setGameMode(GameType.CREATIVE);
                    player.getAbilities().flying = true;
                    player.onUpdateAbilities();
                    SpaceData flight = SpaceData.load(player);
                    flight.spaceFlyEnabled = false;
                    flight.save(player);
                    // Builds an 11×7×11 shell with concrete walls where |x| or |z| is 5, a floor
                    // at y 0 and a ceiling at y 6, and leaves the interior as air.
                    habitat.scene().prepareArrival(() -> {
                        for (int x = -5; x <= 5; x++) for (int z = -5; z <= 5; z++) for (int y = 0; y <= 6; y++) {
                            player.serverLevel().setBlock(habitat.plot(room.offset(x, y, z)),
                                    (Math.abs(x) == 5 || Math.abs(z) == 5 || y == 0 || y == 6
                                            ? Blocks.LIGHT_GRAY_CONCRETE : Blocks.AIR).defaultBlockState(), 3);
                        }
                    });
                    // A chicken with no AI and no gravity stays at (0,1,2) as a fixed scan
                    // subject.
                    var mob = EntityType.CHICKEN.create(player.serverLevel());
                    var pos = habitat.frame().bodyToScene(habitat.bodyPoint(room.offset(0, 1, 2)));
                    mob.moveTo(pos.x, pos.y, pos.z, 180, 0);
                    mob.setNoAi(true);
                    mob.setNoGravity(true);
                    mob.setPersistenceRequired();
                    player.serverLevel().addFreshEntity(mob);
                    subject = mob.getUUID();
                    aim = mob.getBoundingBox().getCenter();
                    // The player stands at (0,1,−3), five blocks back along z, facing the subject.
                    var eye = habitat.frame().bodyToScene(habitat.bodyPoint(room.offset(0, 1, -3)));
                    TravelTeleport.move(player, eye.x, eye.y, eye.z, 0, 0);
                    player.setDeltaMovement(Vec3.ZERO);
                    player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.ALIEN_SCANNER.get()));
                    player.inventoryMenu.broadcastChanges();
                    // inside samples the 7×9×4 interior at x −3..3, z −4..4, y 1..4, which is 252
                    // positions. outside samples 28 positions at z 6, just past the wall at z 5.
                    ArrayList<BlockPos> a = new ArrayList<>(), b = new ArrayList<>();
                    for (int x = -3; x <= 3; x++) for (int z = -4; z <= 4; z++) for (int y = 1; y <= 4; y++) {
                        a.add(habitat.plot(room.offset(x, y, z)));
                    }
                    for (int x = -3; x <= 3; x++) for (int y = 1; y <= 4; y++) {
                        b.add(habitat.plot(room.offset(x, y, 6)));
                    }
                    inside = List.copyOf(a);
                    outside = List.copyOf(b);
                    habitat.scene().flushPackets(128);
                    // ready is written last, and because it is volatile, the fields set before it
                    // are visible to the client thread that reads it.
                    ready = true;
                } catch (Throwable t) {
                    failure = t;
                }
            });
        }
        // Gives the room 150 ticks to reach the client before the darkness is checked.
        if (stage == 1 && ready && ticks > 150) {
            verifyDark(mc);
            capture(mc, "scanner-dark-before.png");
            stage = 2;
            ticks = 0;
        }
        if (stage == 2) {
            // Follows the client copy of the subject, so the aim uses its rendered position.
            for (Entity entity : mc.level.entitiesForRendering()) if (entity.getUUID().equals(subject)) {
                aim = entity.getBoundingBox().getCenter();
            }
            Vec3 delta = aim.subtract(mc.player.getEyePosition());
            // Yaw is atan2(−dx, dz) in degrees, so a subject straight ahead along +z gives yaw 0.
            // Pitch is negated so a target above looks up.
            mc.player.setYRot((float) Math.toDegrees(Math.atan2(-delta.x, delta.z)));
            mc.player.setXRot((float) -Math.toDegrees(Math.atan2(delta.y, delta.horizontalDistance())));
            // Holds the use key from tick 8, because ScannerFeedback drops the scan once the key
            // is released.
            if (ticks == 8) {
                mc.options.keyUse.setDown(true);
                mc.gameMode.useItem(mc.player, InteractionHand.MAIN_HAND);
            }
            // Twenty ticks after use, the scan must be running and the interior lit.
            if (ticks == 28) {
                check(mc.player.isUsingItem(), "Actual scan never started");
                verifyLit(mc);
                for (Entity entity : mc.level.entitiesForRendering()) if (entity.getUUID().equals(subject)) {
                    // Only the low 16 bits of the light value are compared.
                    int local = NativeTerrainLighting.entityLight(0, entity, 1f) & 0xffff;
                    StellarAscent.LOGGER.info("SCAN SUBJECT LIGHT: value={}, probe={}, beam={}",
                            local, entity.getLightProbePosition(1f),
                            ScannerProjectionClient.illumination(mc.player));
                    var container = SubLevelContainer.getContainer(mc.level);
                    // Logs the probe's light in each known body's local frame, as diagnostics
                    // only.
                    for (var vessel : ClientHugeWorld.knownFrames()) {
                        var body = container.getSubLevel(vessel.body());
                        if (body == null) continue;
                        Vec3 local3 = body.logicalPose()
                                .transformPositionInverse(entity.getLightProbePosition(1f));
                        StellarAscent.LOGGER.info("SCAN BODY LIGHT: body={}, probe={}, light={}",
                                vessel.body(), local3,
                                DynamicLights.light(0, mc.level, BlockPos.containing(local3)) & 0xffff);
                    }
                    check(local >= 64, "Scanned subject remained dark");
                }
                capture(mc, "scanner-dark-sweep.png");
                var beam = ScannerProjectionClient.illumination(mc.player);
                // The beam origin must lie within 2 blocks of the eye, since a squared distance
                // under 4 means under 2.
                check(beam != null && beam.origin().distanceToSqr(mc.player.getEyePosition()) < 4,
                        "Light did not follow scanner aperture");
                mc.options.keyUse.setDown(false);
                mc.gameMode.releaseUsingItem(mc.player);
                stage = 3;
                ticks = 0;
            }
        }
        // Sixty ticks after release, every interior sample must be back to zero.
        if (stage == 3 && ticks > 60) {
            verifyDark(mc);
            capture(mc, "scanner-dark-after.png");
            UUID playerId = mc.player.getUUID();
            mc.getSingleplayerServer().execute(() -> {
                var player = mc.getSingleplayerServer().getPlayerList().getPlayer(playerId);
                player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
                player.inventoryMenu.broadcastChanges();
            });
            StellarAscent.LOGGER.info("SCANNER LIGHTING PASSED: sealed native room, actual scan, lit terrain, wall occlusion, cancellation cleanup");
            return true;
        }
        // Fails if any one stage runs for 500 ticks, since ticks resets at each transition.
        check(ticks < 500, "Dark scanner fixture stalled at " + stage);
        return false;
    }

    static void verifyLit(Minecraft mc) {
        // Passes if at least one interior sample reaches 128, and requires every outside sample to
        // read exactly 0.
        int lit = inside.stream().mapToInt(p -> DynamicLights.light(0, mc.level, p) & 0xffff)
                .max().orElse(0);
        check(lit >= 128, "Sweep did not illuminate dark terrain: " + lit);
        for (BlockPos p : outside) check((DynamicLights.light(0, mc.level, p) & 0xffff) == 0,
                "Scanner shone through sealed wall at " + p);
    }

    static void verifyDark(Minecraft mc) {
        for (BlockPos p : inside) check((DynamicLights.light(0, mc.level, p) & 0xffff) == 0,
                "Scanner left light after stopping at " + p);
    }

    private static void capture(Minecraft mc, String name) {
        // Saves a screenshot under the given name from the game directory and ignores the result
        // message.
        Screenshot.grab(mc.gameDirectory, name,
                mc.getMainRenderTarget(), component -> { });
    }

    private static void check(boolean ok, String message) {
        if (!ok) throw new IllegalStateException(message);
    }
}
