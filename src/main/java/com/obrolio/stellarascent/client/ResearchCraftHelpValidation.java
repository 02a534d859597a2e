/*
 * Checks the locked-recipe hint in a crafting screen by filling a client-side 3×3 grid with a full
 * recipe pattern and then walking through the hint. The check confirms the hint names life_support
 * and that a posted mouse press on it opens that blueprint and cancels the event. It then waits
 * for the briefing mission to complete and asks the server to open that mission's page. When JEI
 * is loaded, it also waits for JEI's locked-recipe display. tick returns true once, at the end,
 * and throws if more than 300 calls pass.
 */
package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.StellarAscent;
import com.obrolio.stellarascent.client.compat.ResearchJeiValidation;
import com.mojang.blaze3d.platform.NativeImage;

import java.io.IOException;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.screens.inventory.CraftingScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.inventory.CraftingMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.common.NeoForge;

final class ResearchCraftHelpValidation {
    /**
     * jeiBefore stores the value that ResearchJeiValidation.show returns, so a later tick can pass
     * it to drawn.
     */
    private static int stage, ticks, entered, jeiBefore;

    static boolean tick(Minecraft mc) throws Exception {
        if (++ticks > 300) throw new IllegalStateException("Craft help timed out at " + stage);
        if (stage == 0) {
            if (!ResearchClient.enabled()) return false;
            // The menu exists only on the client. Slot 0 is the result and slots 1 to 9 are the
            // grid, hence i + 1 below.
            CraftingMenu menu = new CraftingMenu(120, mc.player.getInventory());
            // The pattern is row-major with an empty centre: iron across the top, glass at the
            // middle sides, and copper in the bottom middle between irons.
            var ghost = List.of(
                    new ItemStack(Items.IRON_INGOT), new ItemStack(Items.IRON_INGOT),
                    new ItemStack(Items.IRON_INGOT), new ItemStack(Items.GLASS),
                    ItemStack.EMPTY, new ItemStack(Items.GLASS),
                    new ItemStack(Items.IRON_INGOT), new ItemStack(Items.COPPER_INGOT),
                    new ItemStack(Items.IRON_INGOT));
            for (int i = 0; i < 9; i++) menu.getSlot(i + 1).set(ghost.get(i));
            mc.setScreen(new CraftingScreen(menu, mc.player.getInventory(), Component.literal("Crafting")));
            stage = 1;
            entered = ticks;
            return false;
        }
        if (stage == 1 && ticks - entered > 8) {
            var hint = ResearchCraftingNotice.locked(mc.screen);
            check(hint != null && hint.node().id().equals("life_support"),
                    "Complete locked recipe did not show its research hint");
            capture(mc, "locked-crafting-result.png");
            // The press lands 8px into the 16px result slot. That is inside the notice's hit box,
            // so its handler should act on it.
            var event = new ScreenEvent.MouseButtonPressed.Pre(
                    mc.screen, hint.x() + 8, hint.y() + 8, 0);
            NeoForge.EVENT_BUS.post(event);
            check(event.isCanceled() && mc.screen instanceof ResearchDetailScreen d
                    && d.node().id().equals("life_support"), "Locked result click did not open its blueprint");
            stage = 2;
            entered = ticks;
            return false;
        }
        if (stage == 2 && ticks - entered > 8) {
            // The mission page is requested only once the synced progress lists briefing as
            // completed.
            if (!ResearchClient.progress().completed().contains("briefing")) return false;
            capture(mc, "locked-crafting-research-page.png");
            mc.player.connection.sendCommand("astralresearch open mission briefing");
            stage = 3;
            entered = ticks;
            return false;
        }
        if (stage == 3 && ticks - entered > 8) {
            // This stage keeps waiting until the server command has put the briefing mission page
            // on screen.
            if (!(mc.screen instanceof ResearchDetailScreen d)
                    || d.mission() == null || !d.mission().id().equals("briefing")) return false;
            capture(mc, "locked-crafting-mission-page.png");
            // Without JEI the check ends here. With JEI, one more stage waits until the recipe
            // warning has been drawn.
            if (ModList.get().isLoaded("jei")) {
                jeiBefore = ResearchJeiValidation.show(mc);
                stage = 4;
                entered = ticks;
                return false;
            }
            mc.setScreen(null);
            StellarAscent.LOGGER.info("CRAFTING HELP PASSED WITHOUT JEI: "
                    + "locked-result click and server mission page work with no optional recipe viewer");
            return true;
        }
        if (stage == 4 && ticks - entered > 10) {
            if (!ResearchJeiValidation.drawn(jeiBefore)) return false;
            capture(mc, "jei-locked-recipe.png");
            ResearchJeiValidation.passed();
            mc.setScreen(null);
            StellarAscent.LOGGER.info("CRAFTING HELP PASSED: complete recipe ghost, actual mouse click, "
                    + "server mission link and optional JEI recipe warning");
            return true;
        }
        return false;
    }

    private static void capture(Minecraft mc, String name) throws IOException {
        try (NativeImage image = Screenshot.takeScreenshot(mc.getMainRenderTarget())) {
            image.writeToFile(mc.gameDirectory.toPath().resolve(name));
        }
    }

    private static void check(boolean good, String message) {
        if (!good) throw new IllegalStateException(message);
    }

    private ResearchCraftHelpValidation() {}
}
