/*
 * Drives an automated client-side check of the rope cutters, run only when the
 * stellarascent.hugeClientCutters system property is set. tick() runs the client half: it waits,
 * checks the cutter models, opens a gallery screen and takes screenshots. It also queues owner()
 * on the integrated server thread, where the scenario is staged. The two halves advance one shared
 * stage counter: owner() moves even stages to the next odd one after a server-side action. tick()
 * then moves each odd stage on once the matching cut packet has arrived and the blades were seen
 * closing in both first- and third-person views. Errors thrown on the server thread are kept in
 * failure and thrown again on the next client tick.
 */
package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.StellarAscent;
import com.obrolio.stellarascent.network.RopeCutPacket;
import com.obrolio.stellarascent.world.oxygen.OxygenContent;
import com.obrolio.stellarascent.world.oxygen.PlayerTethers;
import com.obrolio.stellarascent.world.oxygen.RopeCutters;
import com.mojang.authlib.GameProfile;
import com.mojang.blaze3d.vertex.PoseStack;
import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;

import dev.simulated_team.simulated.content.blocks.rope.RopeStrandHolderBehavior;

import java.util.List;
import java.util.UUID;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.RemotePlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

final class RopeCuttersArtValidation {
    /**
     * Written by the server-thread task and read by the client thread, hence volatile; even values
     * mean a server step is pending, odd values mean the client is waiting on cut feedback, and 7
     * is the final check.
     */
    private static volatile int stage;
    private static int ticks;
    /**
     * Counts tick() calls since the last accepted cut packet or stage change, so waits in tick()
     * measure time after an event rather than since start.
     */
    private static int age;
    /**
     * Number of cut packets for the local player; it doubles as a 1-based index into closed, so
     * only values 1 to 3 are recorded.
     */
    private static int packets;
    /**
     * Set while a server task is queued, so at most one owner() call is in flight at a time.
     */
    private static volatile boolean busy;
    private static volatile Throwable failure;
    private static BlockPos first;
    private static BlockPos second;
    private static RemotePlayer peer;
    private static boolean offhand;
    /**
     * Indexed [cut number - 1][0 = first-person, 1 = third-person]; a flag turns true once that
     * view drew the blades at least 80% closed during that cut.
     */
    private static final boolean[][] closed = new boolean[3][2];

    static void received(RopeCutPacket packet) {
        // The observer peer is built with the local player's UUID, so the packets that matter all
        // carry that UUID.
        if (!packet.player().equals(Minecraft.getInstance().player.getUUID())) return;
        packets++;
        age = 0;
        offhand = packet.offhand();
        // Moves the cutters into the hand the cut was made with and empties the other hand, so the
        // gallery's middle slot follows the real hand.
        if (peer != null) {
            peer.setItemInHand(offhand ? InteractionHand.MAIN_HAND : InteractionHand.OFF_HAND, ItemStack.EMPTY);
            peer.setItemInHand(offhand ? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND, new ItemStack(OxygenContent.ROPE_CUTTERS.get()));
        }
    }

    static void rendered(ItemDisplayContext context, double closure) {
        // Closure values below .8 are ignored, so a flag records a near-full close and not just
        // the start of the motion.
        if (packets < 1 || packets > 3 || closure < .8) return;
        if (context.firstPerson()) closed[packets - 1][0] = true;
        if (context == ItemDisplayContext.THIRD_PERSON_RIGHT_HAND || context == ItemDisplayContext.THIRD_PERSON_LEFT_HAND) {
            closed[packets - 1][1] = true;
        }
    }

    static boolean tick(Minecraft mc) {
        // Throws again, on the client thread, a failure caught on the server thread, so the run
        // stops with the stage where it happened.
        if (failure != null) throw new IllegalStateException("Cutters fixture stage " + stage, failure);
        // Does nothing until a local player exists in the huge world and no universe transition is
        // running; such calls also don't count toward the timeout.
        if (mc.player == null || !ClientHugeWorld.local() || ClientUniverse.entering()) return false;
        mc.options.pauseOnLostFocus = false;
        mc.options.hideGui = false;
        mc.options.setCameraType(CameraType.FIRST_PERSON);
        // The run fails after 1600 counted calls if it has not yet returned true.
        if (++ticks > 1600) throw new IllegalStateException("Cutters fixture timeout " + stage);
        age++;

        // Only at call 35 of stage 0: the models are checked, the peer is created, and owner() can
        // start, since its task is queued only once peer is non-null.
        if (stage == 0 && ticks == 35) {
            for (ModelResourceLocation key : RopeCuttersClient.models()) {
                net.minecraft.client.resources.model.BakedModel model = mc.getModelManager().getModel(key);
                check(model != mc.getModelManager().getMissingModel(), "Missing scissor half");
                List<BakedQuad> quads = model.getQuads(null, null, RandomSource.create(3));
                check(!quads.isEmpty(), "Empty scissor geometry");
                for (BakedQuad quad : quads) {
                    check(!quad.getSprite().contents().name().getPath().equals("missingno"), "Missing scissor material");
                }
            }
            net.minecraft.client.resources.model.BakedModel model = mc.getItemRenderer().getModel(new ItemStack(OxygenContent.ROPE_CUTTERS.get()), mc.level, mc.player, 0);
            // The item must use a custom renderer, otherwise renderByItem and its closure
            // animation would never run.
            check(model.isCustomRenderer(), "Scissors bypass their moving blade renderer");
            peer = new RemotePlayer(mc.level, new GameProfile(mc.player.getUUID(), "CutObserver"));
            peer.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(OxygenContent.ROPE_CUTTERS.get()));
            mc.setScreen(new Gallery());
        }

        // Captures the first cut six calls after its packet arrived.
        if (packets == 1 && age == 6) capture(mc, "rope-cutters-snipping.png");
        // Each odd stage expects one more packet than the last (1, 2, 3); once more than 25 calls
        // have passed since that packet, long enough for the 16-unit closure curve, both view
        // flags for that cut must be set before moving to the next even stage.
        if (((stage == 1 && packets == 1) || (stage == 3 && packets == 2) || (stage == 5 && packets == 3)) && age > 25) {
            int i = packets - 1;
            check(closed[i][0] && closed[i][1], "Confirmed cut did not close scissors in first/third-person hands " + i
                    + " first=" + closed[i][0] + " third=" + closed[i][1]);
            stage++;
            age = 0;
        }
        if (stage == 7 && age > 30) {
            // Stage 6 makes two cut attempts that should fail, so the count must still be 3 by
            // now.
            check(packets == 3, "Missed cut incorrectly triggered feedback");
            // closure(25) falls past the 16-unit window and must be 0, which confirms the curve
            // ends fully open.
            check(RopeCuttersClient.closure(25) == 0, "Scissors did not reopen");
            capture(mc, "rope-cutters-open.png");
            StellarAscent.LOGGER.info("ROPE CUTTERS ART PASSED: native anchor cut, native strand destruction, self-harness release, main/offhand, actual success packets, first/third-person blade closure and missed-cut silence");
            return true;
        }

        if (!busy && peer != null) {
            busy = true;
            UUID id = mc.player.getUUID();
            // The server work runs through execute on the integrated server, and the player is
            // looked up there by UUID; failure and busy are the only outputs that cross back to
            // the client.
            mc.getSingleplayerServer().execute(() -> {
                try { owner(mc.getSingleplayerServer().getPlayerList().getPlayer(id)); }
                catch (Throwable t) { failure = t; }
                finally { busy = false; }
            });
        }
        return false;
    }

    /**
     * Runs on the server thread and does nothing if the player or its habitat is missing, so a
     * pending step is simply tried again on a later tick.
     */
    private static void owner(ServerPlayer player) {
        if (player == null) return;
        ServerLevel level = player.serverLevel();
        var habitat = com.obrolio.stellarascent.world.huge.HugeWorldRuntime.habitat(player);
        if (habitat == null) return;
        if (stage == 0) {
            player.setGameMode(GameType.CREATIVE);
            player.getAbilities().flying = true;
            player.onUpdateAbilities();
            // Both anchors sit 8 blocks above the habitat source for the player's position, 4
            // blocks apart on the east axis, and plot maps each one into level coordinates.
            BlockPos origin = habitat.source(player.position()).above(8);
            first = habitat.plot(origin);
            second = habitat.plot(origin.east(4));
            var connector = (net.minecraft.world.level.block.Block)
                    net.minecraft.core.registries.BuiltInRegistries.BLOCK.get(
                    net.minecraft.resources.ResourceLocation.parse("simulated:rope_connector"));
            level.setBlockAndUpdate(first, connector.defaultBlockState());
            level.setBlockAndUpdate(second, connector.defaultBlockState());
            player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(OxygenContent.ROPE_CUTTERS.get()));
            // Builds a real rope between the two connectors with the mod's rope behaviour, so the
            // cut acts on an actual strand.
            check(holder(level, first).createRope(holder(level, second), false), "Could not create actual rope");

            BlockHitResult hit = new BlockHitResult(Vec3.atCenterOf(second), Direction.NORTH, second, false);
            // Runs a right-click with the main-hand cutters on the second anchor through
            // PlayerTethers.use; the event must be cancelled and both ends detached.
            PlayerInteractEvent.RightClickBlock event = new PlayerInteractEvent.RightClickBlock(player, InteractionHand.MAIN_HAND, second, hit);
            PlayerTethers.use(event);
            check(event.isCanceled() && !holder(level, first).isAttached() && !holder(level, second).isAttached(), "Anchor click did not remove native rope");
            stage = 1;
        } else if (stage == 2) {
            // Moves the cutters to the off hand so the second cut covers the off-hand path.
            player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
            player.setItemInHand(InteractionHand.OFF_HAND, new ItemStack(OxygenContent.ROPE_CUTTERS.get()));
            check(holder(level, first).createRope(holder(level, second), false), "Could not recreate native rope");
            // Breaks the rope through the holder's own destroyRope instead of a cutter click.
            holder(level, first).destroyRope(player, null, false);
            check(!holder(level, first).isAttached() && !holder(level, second).isAttached(), "Native rope break did not detach both endpoints");
            stage = 3;
        } else if (stage == 4) {
            check(PlayerTethers.attachEntity(player, first) && PlayerTethers.attached(player), "Could not attach harness");
            // Sneak is set only around the use call, so the cutters' sneak branch releases the
            // player's own harness.
            player.setShiftKeyDown(true);
            var result = ((RopeCutters) OxygenContent.ROPE_CUTTERS.get()).use(level, player, InteractionHand.OFF_HAND);
            player.setShiftKeyDown(false);
            check(result.getResult().consumesAction() && !PlayerTethers.attached(player), "Sneak cut did not release harness");
            stage = 5;
        } else if (stage == 6) {
            // With no rope left at the anchor, cutAt must report no cut; the sneak use below must
            // also not consume the action, since no harness is attached.
            check(!PlayerTethers.cutAt(player, first), "Empty anchor reported a cut");
            player.setShiftKeyDown(true);
            var result = ((RopeCutters) OxygenContent.ROPE_CUTTERS.get()).use(level, player, InteractionHand.OFF_HAND);
            player.setShiftKeyDown(false);
            check(!result.getResult().consumesAction(), "Missing harness reported a cut");
            // Removes the two connectors placed in stage 0 once the missed-cut checks are done.
            level.removeBlock(first, false);
            level.removeBlock(second, false);
            stage = 7;
        }
    }

    private static RopeStrandHolderBehavior holder(ServerLevel level, BlockPos pos) {
        // Expects pos to hold a connector placed in stage 0, whose block entity carries the rope
        // strand behaviour.
        return ((SmartBlockEntity) level.getBlockEntity(pos)).getBehaviour(RopeStrandHolderBehavior.TYPE);
    }

    private static void check(boolean ok, String message) { if (!ok) throw new IllegalStateException(message); }
    private static void capture(Minecraft mc, String name) { Screenshot.grab(mc.gameDirectory, name, mc.getMainRenderTarget(), m -> {}); }

    /**
     * Shows three versions of the cutters side by side: fixed open, the peer's live held stack,
     * and fixed closed.
     */
    private static final class Gallery extends Screen {
        Gallery() { super(Component.literal("ROPE CUTTERS")); }
        @Override public boolean isPauseScreen() { return false; }
        @Override public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
            graphics.fill(0, 0, width, height, 0xFF0A1820);
            graphics.drawCenteredString(font, title, width / 2, 20, 0xFFD9ECEE);
            PoseStack pose = graphics.pose();
            MultiBufferSource.BufferSource buffers = minecraft.renderBuffers().bufferSource();
            // A single scale fits the three models into about a quarter of the width or just over
            // half the height, whichever is smaller.
            float scale = Math.min(width * .24F, height * .58F);
            for (int i = 0; i < 3; i++) {
                float cx = width * (.18F + i * .32F);
                pose.pushPose();
                pose.translate(cx, height * .57F, 150);
                // The negative Y scale flips the model upright, because GUI Y grows downward; the
                // next translate centres the unit model on the slot.
                pose.scale(scale, -scale, scale);
                pose.translate(-.5, -.5, -.5);
                // The middle slot shows the observer's held stack so the live cut animation is visible.
                ItemStack stack = i == 1 ? peer.getItemInHand(offhand ? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND) : new ItemStack(OxygenContent.ROPE_CUTTERS.get());
                if (i == 1) {
                    // The middle slot is drawn through the item renderer with a third-person hand
                    // context, so it goes through renderByItem and the rendered() hook like a held
                    // item.
                    pose.translate(.5, .5, .5);
                    net.minecraft.client.resources.model.BakedModel model = minecraft.getItemRenderer().getModel(stack, minecraft.level, peer, 0);
                    minecraft.getItemRenderer().render(stack, offhand ? ItemDisplayContext.THIRD_PERSON_LEFT_HAND : ItemDisplayContext.THIRD_PERSON_RIGHT_HAND,
                            false, pose, buffers, 15728880, OverlayTexture.NO_OVERLAY, model);
                } else {
                    RopeCuttersClient.draw(stack, pose, buffers, 15728880, OverlayTexture.NO_OVERLAY, i == 0 ? 0 : 1);
                }
                pose.popPose();
                // Flushes the buffered geometry for each slot before the label text is drawn.
                buffers.endBatch();
                graphics.drawCenteredString(font, (new String[] { "Open blades", "Actual cutting animation", "Closed blades" })[i], (int) cx, height - 45, 0xFFA9C5D0);
            }
        }
    }
}
