/*
 * Tick-driven client self-test for scanner projection, returning true once it passes and throwing
 * IllegalStateException on any failed check. Stage 0 waits for a prerequisite validation. It then
 * spawns a fake remote player 4 blocks ahead holding a scanner. Stage 1 replays real scan packets
 * through the integrated server for the main hand, and stage 2 does the same for the offhand. Each
 * stage checks activation, aim, sweep textures and a screenshot, then cancels and checks the fade
 * and draw count.
 */
package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.StellarAscent;
import com.obrolio.stellarascent.network.ScannerProjectionPacket;
import com.obrolio.stellarascent.world.ModItems;
import com.mojang.authlib.GameProfile;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.player.RemotePlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;

final class ScannerProjectionValidation {
    /**
     * 0 is setup, 1 tests the main hand and 2 tests the offhand; age counts ticks within the
     * current stage.
     */
    private static int stage;
    private static int age;
    private static int startDraws;
    private static RemotePlayer peer;
    /**
     * Sweep texture paths seen on the peer's item model across both stages.
     */
    private static final Set<String> displays = new HashSet<>();

    static boolean tick(Minecraft minecraft) {
        if (stage == 0) {
            // The system property switches the preceding step to the lighting validation.
            if (Boolean.getBoolean("stellarascent.hugeClientScannerLighting")
                    ? !ScannerLightingValidation.tick(minecraft)
                    : !VanillaScannerValidation.tick(minecraft)) return false;
            // More than 20 first-person draws are required from the prerequisite run before going
            // on.
            check(ScannerProjectionClient.firstPersonDraws > 20,
                    "Scanner did not project from the actual first-person item");
            peer = new RemotePlayer(minecraft.level, new GameProfile(
                    UUID.randomUUID(), "ScanObserver"));
            // Fixed id so removeEntity can find the peer again at the end.
            peer.setId(-31415);
            // Placed 4 blocks along +z facing back with yaw 180, while the local player faces it
            // with yaw 0.
            peer.moveTo(minecraft.player.getX(), minecraft.player.getY(),
                    minecraft.player.getZ() + 4, 180, 14);
            peer.setNoGravity(true);
            peer.yHeadRot = peer.yHeadRotO = peer.yBodyRot = peer.yBodyRotO = 180;
            // Setting previous positions equal to the current one stops interpolation from sliding
            // the peer in from elsewhere.
            peer.xo = peer.getX();
            peer.yo = peer.getY();
            peer.zo = peer.getZ();
            peer.setItemInHand(InteractionHand.MAIN_HAND,
                    new ItemStack(ModItems.ALIEN_SCANNER.get()));
            minecraft.level.addEntity(peer);
            minecraft.player.setYRot(0);
            minecraft.player.setXRot(8);
            minecraft.options.setCameraType(CameraType.FIRST_PERSON);
            minecraft.options.hideGui = true;
            startDraws = ScannerProjectionClient.otherPlayerDraws;
            stage = 1;
            age = 0;
            return false;
        }

        age++;
        if (stage == 1 || stage == 2) {
            // A packet every 4 ticks through age 32 with progress age − 4: age 4 sends 0 and age
            // 32 sends 28. The offhand flag is set in stage 2, and the range is 8.
            if (age <= 32 && age % 4 == 0) {
                send(minecraft, new ScannerProjectionPacket(peer.getUUID(),
                        age - 4, stage == 2, 8, true));
            }
            var stack = peer.getItemInHand(stage == 1
                    ? InteractionHand.MAIN_HAND : InteractionHand.OFF_HAND);
            // Checks start after the second packet and stop before the cancel, while the scan must
            // be live.
            if (age > 8 && age < 32) {
                check(ScannerProjectionClient.active(peer, stack),
                        "Remote payload did not activate the correct scanner hand");
                var model = minecraft.getItemRenderer()
                        .getModel(stack, minecraft.level, peer, 0);
                // Fixed seed 4 keeps quad selection repeatable; each sweep phase shows as a
                // different scanner_sweep_ sprite.
                for (var quad : model.getQuads(null, null, RandomSource.create(4))) {
                    var texture = quad.getSprite().contents().name().getPath();
                    if (texture.startsWith("item/scanner_sweep_")) displays.add(texture);
                }
            }
            // Mid-scan, the beam must lie within 60° of the peer's look (dot > 0.5).
            if (age == 16) {
                check(ScannerProjectionClient.remoteDirection.dot(peer.getLookAngle()) > .5,
                        "Scanner beam points away from player's aim: "
                                + ScannerProjectionClient.remoteDirection
                                + " look=" + peer.getLookAngle());
                if (Boolean.getBoolean("stellarascent.hugeClientScannerLighting"))
                    ScannerLightingValidation.verifyLit(minecraft);
                capture(minecraft, stage == 1
                        ? "scanner-projection-other-player.png"
                        : "scanner-projection-left-hand.png");
            }
            // Stop packet one tick after the last active one, starting the 4-tick fade.
            if (age == 33) {
                send(minecraft, new ScannerProjectionPacket(peer.getUUID(),
                        32, stage == 2, 8, false));
            }
            // Past 48 ticks the fade is long over, so the scan must read inactive, and more than
            // 15 remote draws must have happened this stage.
            if (age > 48) {
                check(!ScannerProjectionClient.active(peer, stack),
                        "Cancelled remote beam did not fade away");
                check(ScannerProjectionClient.otherPlayerDraws - startDraws > 15,
                        "Other player's actual scanner did not project");
                if (Boolean.getBoolean("stellarascent.hugeClientScannerLighting"))
                    ScannerLightingValidation.verifyDark(minecraft);
                if (stage == 1) {
                    // Moves the same stack into the offhand and empties the main hand, so stage 2
                    // tests the offhand path.
                    peer.setItemInHand(InteractionHand.OFF_HAND,
                            peer.getMainHandItem());
                    peer.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
                    stage = 2;
                    age = 0;
                    startDraws = ScannerProjectionClient.otherPlayerDraws;
                } else {
                    // All three sweep phases must have appeared across both stages.
                    check(displays.size() == 3,
                            "LCD did not follow all three scan sweep phases");
                    minecraft.level.removeEntity(peer.getId(), Entity.RemovalReason.DISCARDED);
                    minecraft.options.hideGui = false;
                    StellarAscent.LOGGER.info("SCANNER PROJECTION PASSED: actual scan packets, "
                            + "first-person emitter, remote player render, both hands, shared LCD "
                            + "phases, cancellation fade");
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Runs on the integrated server thread and sends to this client's server-side player, so the
     * packet travels the normal network path to receive. An integrated server is required.
     */
    private static void send(Minecraft minecraft, ScannerProjectionPacket packet) {
        var id = minecraft.player.getUUID();
        minecraft.getSingleplayerServer().execute(() -> PacketDistributor.sendToPlayer(
                minecraft.getSingleplayerServer().getPlayerList().getPlayer(id), packet));
    }

    private static void capture(Minecraft minecraft, String name) {
        // Screenshot goes under the game directory; its completion message is ignored.
        Screenshot.grab(minecraft.gameDirectory, name, minecraft.getMainRenderTarget(), message -> {});
    }

    private static void check(boolean ok, String message) {
        // Throwing aborts the whole validation run at the first failure.
        if (!ok) throw new IllegalStateException(message);
    }
}
