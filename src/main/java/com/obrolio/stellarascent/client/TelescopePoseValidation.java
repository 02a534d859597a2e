/*
 * Builds six remote players holding the telescope in different poses and shows them in a
 * full-screen gallery. checkAttachment validates each rendered telescope handed to it. tick is
 * polled every client tick: the first ready call creates the peers and opens the gallery, the 30th
 * later poll saves a screenshot, and after 45 it passes only if all six peers were checked. It
 * also needs at least 60 passing checks. The checked set and frames counter link the render-side
 * checks to tick.
 */
package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.StellarAscent;
import com.obrolio.stellarascent.world.ModItems;
import com.mojang.authlib.GameProfile;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.RemotePlayer;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.client.ClientHooks;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/** Renders six telescope-holding peers in a gallery and checks where the rendered telescope sits on the head. */
public final class TelescopePoseValidation {
    /**
     * ticks counts polls after setup; frames counts every passing checkAttachment across all
     * peers.
     */
    private static int ticks, frames;
    private static boolean started;
    private static final Set<UUID> checked = new HashSet<>();
    private static List<RemotePlayer> peers;

    static boolean tick(Minecraft mc) {
        // Returns false while there is no local player, ClientHugeWorld.local() is false, or
        // ClientUniverse is entering.
        if (mc.player == null || !ClientHugeWorld.local() || ClientUniverse.entering()) return false;
        mc.options.pauseOnLostFocus = false; // keep running when the game window loses focus
        if (!started) {
            started = true; peers = new ArrayList<>();
            for (int i = 0; i < 6; i++) {
                // The override writes the flag byte before delegating: main hand gives 1, and
                // offhand gives 1 | 2 = 3.
                class Peer extends RemotePlayer {
                    Peer(ClientLevel level, GameProfile profile) { super(level, profile); }
                    @Override public void startUsingItem(InteractionHand hand) {
                        // Set the using-item flags directly so the peer renders in its using pose.
                        entityData.set(DATA_LIVING_ENTITY_FLAGS, (byte) (1 | (hand == InteractionHand.OFF_HAND ? 2 : 0)));
                        super.startUsingItem(hand);
                    }
                }
                // Random UUIDs keep the six peers distinct in the checked set.
                RemotePlayer player = new Peer(mc.level, new GameProfile(UUID.randomUUID(), "ScopePose" + i));
                // Peer layout: 0 right main hand, 1 offhand, 2 left-handed main arm yawed 25°, 3
                // looking up (pitch −75), 4 offhand looking down (+75), 5 crouching.
                if (i == 2) player.setMainArm(HumanoidArm.LEFT);
                InteractionHand used = i == 1 || i == 4 ? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND;
                player.setItemInHand(used, new ItemStack(ModItems.TELESCOPE.get()));
                player.startUsingItem(used);
                float pitch = i == 3 ? -75.0f : i == 4 ? 75.0f : 0.0f;
                // Previous-tick rotations are set equal to the current ones, so interpolated
                // rendering draws the exact pose.
                player.setXRot(pitch); player.xRotO = player.getXRot(); player.setYRot(i == 2 ? 25.0f : 0.0f);
                player.yRotO = player.getYRot(); player.yHeadRot = player.yHeadRotO = player.getYRot();
                player.yBodyRotO = player.yBodyRot = 0.0f;
                if (i == 5) { player.setShiftKeyDown(true); player.setPose(Pose.CROUCHING); }
                peers.add(player);
            }
            // Setup ends here; the tick counting starts on the next poll.
            mc.setScreen(new Gallery());
            return false;
        }
        if (++ticks == 30) Screenshot.grab(mc.gameDirectory, "telescope-third-person-poses.png", mc.getMainRenderTarget(), ignored -> {});
        if (ticks <= 45) return false;
        // Exactly six distinct peers must have passed, plus 60 passing renders in total.
        if (checked.size() != 6 || frames < 60) throw new IllegalStateException("Missing actual telescope head renders " + checked.size() + " / " + frames);
        StellarAscent.LOGGER.info("TELESCOPE POSE PASSED: six actual player/head/item renders; rear eyepiece at eye, outward barrel axis; both hands, left-handed main arm, crouching, +/-75 degree pitch");
        return true;
    }

    /** Checks that the rendered eyepiece sits at the eye and the barrel follows the head aim. */
    public static void checkAttachment(LivingEntity entity, ItemStack stack, HumanoidArm arm, PoseStack source, Matrix4f head) {
        Minecraft mc = Minecraft.getInstance();
        BakedModel model = mc.getItemRenderer().getModel(stack, mc.level, entity, 0);
        PoseStack pose = new PoseStack(); pose.mulPose(source.last().pose());
        ClientHooks.handleCameraTransforms(pose, model, ItemDisplayContext.HEAD, false);
        // Centres the model's 0 to 1 unit cube on the origin, as item rendering does, before the
        // model points are transformed.
        pose.translate(-0.5, -0.5, -0.5);
        Vector3f eye = new Vector3f(0.5f, 0.625f, 1.040625f).mulPosition(pose.last().pose());
        Vector3f pupil = new Vector3f(arm == HumanoidArm.LEFT ? 0.09765625f : -0.09765625f, -0.2109375f, -0.26f).mulPosition(head);
        // Length of head's z basis vector, used to express the eyepiece gap in head-scaled units.
        float pixel = new Vector3f(0, 0, 1).mulDirection(head).length();
        if (eye.distance(pupil) / pixel > 0.012) throw new IllegalStateException("Telescope eyepiece misses pupil: " + eye.distance(pupil) / pixel);
        Vector3f front = new Vector3f(0.5f, 0.625f, 0.146875f).mulPosition(pose.last().pose());
        Vector3f rendered = front.sub(eye).normalize(), aim = new Vector3f(0, 0, -1).mulDirection(head).normalize();
        if (rendered.dot(aim) < 0.999) throw new IllegalStateException("Telescope barrel differs from head aim");
        checked.add(entity.getUUID()); frames++;
    }

    /**
     * Non-pausing screen that draws the six peers in a 3-by-2 grid with labels in the same order
     * as the peer layout.
     */
    private static final class Gallery extends Screen {
        Gallery() { super(Component.literal("TELESCOPE / THIRD-PERSON POSES")); }
        @Override public boolean isPauseScreen() { return false; }
        @Override public void render(GuiGraphics g, int mouseX, int mouseY, float delta) {
            g.fill(0, 0, width, height, 0xFF07141D);
            g.drawCenteredString(font, title, width / 2, 12, 0xFFC6F3EF);
            String[] labels = {"Right hand", "Offhand / left", "Left-handed main", "Looking up 75 degrees", "Looking down 75 degrees", "Crouching"};
            for (int i = 0; i < 6; i++) {
                // Example: width 900 places columns at 150, 450 and 750. Rows sit at 49% and 92%
                // of the height.
                float x = width * (1 + 2 * (i % 3)) / 6.0f, y = height * (i < 3 ? 0.49f : 0.92f);
                float scale = Math.min(width / 8.0f, height * 0.22f);
                InventoryScreen.renderEntityInInventory(g, x, y, scale, new Vector3f(), new Quaternionf().rotateZ((float) Math.PI).rotateY(-0.55f), null, peers.get(i));
                g.drawCenteredString(font, labels[i], (int) x, (int) y + 3, 0xFFA5C6C9);
            }
        }
    }

    private TelescopePoseValidation() {}
}
