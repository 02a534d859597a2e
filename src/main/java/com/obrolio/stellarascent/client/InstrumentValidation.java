/*
 * Runs a staged client-side check of the expedition instruments, then shows and screenshots a
 * gallery of them. In stage 0, tick waits for VanillaScannerValidation.tick to report done, while
 * scanning checks each frame that the held scanner uses its animated sweep model, counts those
 * frames in activeFrames and takes screenshots. Once the scanner run ends, tick checks the frame
 * count, item models, sweep texture and sounds, then opens the Gallery screen and enters stage 1.
 * Stage 1 takes one screenshot at its 20th tick and finishes after 40. Every failed check throws
 * IllegalStateException, which stops the sequence.
 */
package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.world.ModItems;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

/** Client-only automatic instrument validation and one gallery capture. */
final class InstrumentValidation {
    /**
     * 0 while the scanner validation runs, 1 once the gallery is open.
     */
    private static int stage;
    /**
     * Counts ticks in stage 1 only.
     */
    private static int ticks;
    /**
     * Incremented by scanning for each frame that passed the sweep-model check.
     */
    private static int activeFrames;

    /**
     * Returns true only when the whole sequence is done. In stage 1 the screenshot is taken on the
     * 20th call and true is returned from the 41st call on.
     */
    static boolean tick(Minecraft mc) {
        if (stage == 0) {
            if (!VanillaScannerValidation.tick(mc)) return false;
            // Needs at least 13 passing scanning calls before leaving stage 0.
            check(activeFrames > 12, "No active instrument frames observed");
            check(!ScannerFeedback.sweeping(), "Completed scan left sweep playing");
            models(mc);
            mc.setScreen(new Gallery());
            stage = 1;
            return false;
        }
        if (++ticks == 20) capture(mc, "instruments-gallery.png");
        return ticks > 40;
    }

    /**
     * Frames with age 0 to 4 are skipped. From age 5 on, every call must find a sweep quad in the
     * held item's model, or it throws.
     */
    static void scanning(Minecraft mc, int age, int target) {
        if (age < 5) return;
        ItemStack stack = mc.player.getMainHandItem();
        BakedModel model = mc.getItemRenderer().getModel(stack, mc.level, mc.player, 0);
        check(quads(model).stream().anyMatch(q -> q.getSprite().contents().name().getPath()
                .startsWith("item/scanner_sweep")), "Held scanner did not select animated LCD");
        ++activeFrames;
        // Only a run with target 0 takes screenshots, and only at ages 8, 16 and 24.
        if (target == 0 && (age == 8 || age == 16 || age == 24))
            capture(mc, "scanner-active-" + age + ".png");
    }

    private static void models(Minecraft mc) {
        for (Item item : List.of(ModItems.ALIEN_SCANNER.get(), ModItems.TELESCOPE.get())) {
            BakedModel model = mc.getItemRenderer().getModel(new ItemStack(item), mc.level, null, 0);
            // Compared by identity: a model that failed to load resolves to the shared missing
            // model.
            check(model != mc.getModelManager().getMissingModel(), "Instrument model missing");
            List<BakedQuad> faces = quads(model);
            check(!faces.isEmpty(), "Empty instrument");
            for (BakedQuad q : faces)
                check(!q.getSprite().contents().name().getPath().contains("missing"),
                        "Missing instrument material");
            // Compares each pair of quads facing the same direction. A pair fails when both are
            // flat along that direction's axis, lie in the same plane within 1e-6, and overlap by
            // at least 1e-6 on both other axes. Example: two north faces at z=0.5, spanning x 0..1
            // and 0.5..1.5 with equal y ranges, overlap by 0.5 and fail.
            for (int i = 0; i < faces.size(); i++)
                for (int j = i + 1; j < faces.size(); j++) {
                    BakedQuad a = faces.get(i), b = faces.get(j);
                    if (a.getDirection() != b.getDirection()) continue;
                    double[] aa = bounds(a), bb = bounds(b);
                    // Axis ordinals X, Y, Z are 0, 1, 2, which match the min indices of bounds;
                    // the max sits at axis+3.
                    int axis = a.getDirection().getAxis().ordinal();
                    if (Math.abs(aa[axis + 3] - aa[axis]) > 1.0e-6 || Math.abs(bb[axis + 3] - bb[axis]) > 1.0e-6 || Math.abs(aa[axis] - bb[axis]) > 1.0e-6) continue;
                    boolean overlap = true;
                    // Faces that only share an edge overlap by less than 1e-6, so they pass.
                    for (int k = 0; k < 3; k++) if (k != axis && Math.min(aa[k + 3], bb[k + 3]) - Math.max(aa[k], bb[k]) < 1.0e-6) overlap = false;
                    check(!overlap, "Coincident instrument faces: " + item + " " + i + "/" + j);
                }
        }
        TextureAtlasSprite sprite = mc.getTextureAtlas(InventoryMenu.BLOCK_ATLAS)
                .apply(ResourceLocation.fromNamespaceAndPath("stellarascent", "item/scanner_sweep"));
        // The sweep sprite must load exactly three unique animation frames.
        check(sprite.contents().getUniqueFrames().count() == 3L, "Scanner sweep frames not loaded");
        // Each of the four names needs a registered sound event and a matching .ogg resource.
        for (String name : List.of("sweep", "pulse", "complete", "cancel")) {
            check(mc.getSoundManager().getSoundEvent(ResourceLocation.fromNamespaceAndPath("stellarascent", "scanner." + name)) != null,
                    "Scanner sound event missing: " + name);
            check(mc.getResourceManager().getResource(ResourceLocation.fromNamespaceAndPath("stellarascent", "sounds/scanner/" + name + ".ogg")).isPresent(),
                    "Scanner audio missing: " + name);
        }
    }

    private static List<BakedQuad> quads(BakedModel model) {
        // A null state and side give the model's general quads; the fixed seed makes repeated
        // calls pick the same quads.
        return model.getQuads(null, null, RandomSource.create(2L));
    }

    /**
     * Returns the quad's box as {minX, minY, minZ, maxX, maxY, maxZ}.
     */
    private static double[] bounds(BakedQuad q) {
        double[] b = {Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY,
                Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY};
        int[] v = q.getVertices();
        // The vertex array holds four vertices of equal length, and the first three ints of each
        // are position floats stored as raw bits.
        int stride = v.length / 4;
        for (int n = 0; n < 4; n++)
            for (int k = 0; k < 3; k++) {
                double x = Float.intBitsToFloat(v[n * stride + k]);
                b[k] = Math.min(b[k], x);
                b[k + 3] = Math.max(b[k + 3], x);
            }
        return b;
    }

    private static void check(boolean ok, String message) {
        if (!ok) throw new IllegalStateException(message);
    }

    private static void capture(Minecraft mc, String name) {
        // Saves the main render target as a screenshot under the game directory; the returned chat
        // message is dropped.
        Screenshot.grab(mc.gameDirectory, name, mc.getMainRenderTarget(), message -> {});
    }

    private static final class Gallery extends Screen {
        Gallery() { super(Component.literal("EXPEDITION INSTRUMENTS")); }
        /**
         * Not a pause screen, so a singleplayer game keeps ticking while it is shown.
         */
        @Override public boolean isPauseScreen() { return false; }
        @Override public void render(GuiGraphics g, int x, int y, float partial) {
            g.fill(0, 0, width, height, 0xFF07141D);
            g.drawCenteredString(font, title, width / 2, 20, 0xFFC6F3EF);
            ItemStack scanner = new ItemStack(ModItems.ALIEN_SCANNER.get());
            ItemStack telescope = new ItemStack(ModItems.TELESCOPE.get());
            BakedModel idle = minecraft.getItemRenderer().getModel(scanner, minecraft.level, null, 0);
            BakedModel scope = minecraft.getItemRenderer().getModel(telescope, minecraft.level, null, 0);
            BakedModel active = idle.getOverrides().resolve(idle, scanner, minecraft.level, minecraft.player, 0);
            // The scanner is put in the main hand and used only while its model is looked up with
            // the player, which selects the in-use model. The player's own item is put back before
            // anything is drawn.
            ItemStack old = minecraft.player.getMainHandItem();
            minecraft.player.setItemInHand(InteractionHand.MAIN_HAND, scanner);
            minecraft.player.startUsingItem(InteractionHand.MAIN_HAND);
            active = minecraft.getItemRenderer().getModel(scanner, minecraft.level, minecraft.player, 0);
            minecraft.player.stopUsingItem();
            minecraft.player.setItemInHand(InteractionHand.MAIN_HAND, old);
            item(g, scanner, idle, width * 0.2F);
            item(g, scanner, active, width * 0.5F);
            item(g, telescope, scope, width * 0.8F);
            // Labels sit at 20%, 50% and 80% of the width, the same as the three items.
            for (int i = 0; i < 3; i++) g.drawCenteredString(font, new String[]{"Scanner / idle",
                    "Scanner / sweeping", "Telescope / focusing optics"}[i], (int) (width * (0.2 + i * 0.3)), height - 35, 0xFFA5C6C9);
        }
        private void item(GuiGraphics g, ItemStack stack, BakedModel model, float x) {
            PoseStack pose = g.pose();
            MultiBufferSource.BufferSource buffers = minecraft.renderBuffers().bufferSource();
            // Sizes each item to the smaller of 22% of the width and 55% of the height.
            float scale = Math.min(width * 0.22F, height * 0.55F);
            // Z of 150 draws the items in front of the background fill. The negative y scale flips
            // the model's up axis to match screen y, which grows downward.
            pose.pushPose(); pose.translate(x, height * 0.52F, 150); pose.scale(scale, -scale, scale);
            minecraft.getItemRenderer().render(stack, ItemDisplayContext.GUI, false, pose, buffers, LightTexture.FULL_BRIGHT, OverlayTexture.NO_OVERLAY, model);
            pose.popPose();
            // Flushes the buffered geometry now, so each item is drawn with its own pose before
            // the next one.
            buffers.endBatch();
        }
    }
}
