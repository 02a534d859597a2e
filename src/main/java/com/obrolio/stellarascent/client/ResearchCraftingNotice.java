/*
 * Adds a client-side lock notice to crafting screens whose grid forms a recipe the player's
 * research has not unlocked. locked matches the grid against the crafting recipes, asks
 * ResearchClient whether the assembled result is locked, and returns the node plus the screen
 * position of the result slot. The render handler draws the overlay and tooltip over that slot.
 * The click handler opens a research or mission page and cancels the press. Both handlers call
 * locked again on each event, so no state is kept between frames.
 */
package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.world.research.ResearchCatalog;
import com.obrolio.stellarascent.world.research.ResearchRequirements;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.CraftingMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeType;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ScreenEvent;

/** Observes the vanilla result slot; never replaces item or recipe behavior. */
@EventBusSubscriber(modid = "stellarascent", value = Dist.CLIENT)
public final class ResearchCraftingNotice {
    /**
     * x and y are the screen-space top-left of the result slot, which is the gui origin plus the
     * slot offset.
     */
    public record Locked(ResearchCatalog.Node node, ItemStack result, int x, int y) {}

    /**
     * This returns null without a player or level, while research is disabled, for non-container
     * screens, when the result slot already holds an item, or when no recipe or locking node
     * matches.
     */
    public static Locked locked(Screen screen) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.level == null || !ResearchClient.enabled()
                || !(screen instanceof AbstractContainerScreen<?> s)) return null;
        AbstractContainerMenu menu = s.getMenu();
        // Crafting tables use a 3×3 grid and the player inventory a 2×2 one, both in slots 1 to
        // size². Other menus are ignored.
        int size = menu instanceof CraftingMenu ? 3 : menu instanceof InventoryMenu ? 2 : 0;
        if (size == 0 || !menu.getSlot(0).getItem().isEmpty()) return null;
        var ghost = new ArrayList<ItemStack>();
        for (int i = 1; i <= size * size; i++) ghost.add(menu.getSlot(i).getItem());
        // The grid slots are read row-major into a square crafting input that matches the menu
        // size.
        CraftingInput input = CraftingInput.of(size, size, ghost);
        Optional<RecipeHolder<CraftingRecipe>> recipe =
                mc.level.getRecipeManager().getRecipeFor(RecipeType.CRAFTING, input, mc.level);
        if (recipe.isEmpty()) return null;
        // The recipe is assembled so the locked check and the drawn icon use the actual output
        // stack.
        ItemStack out = recipe.get().value().assemble(input, mc.level.registryAccess());
        var node = ResearchClient.locked(out);
        if (node == null) return null;
        Slot slot = menu.getSlot(0);
        return new Locked(node, out, s.getGuiLeft() + slot.x, s.getGuiTop() + slot.y);
    }

    /**
     * The hit box extends past the 16px slot to cover the "LOCKED" label below it. For a slot at
     * (100, 50), it accepts x in [90, 128) and y in [49, 79).
     */
    private static boolean hit(Locked h, double x, double y) {
        return x >= h.x - 10 && x < h.x + 28 && y >= h.y - 1 && y < h.y + 29;
    }

    @SubscribeEvent
    public static void render(ScreenEvent.Render.Post e) {
        Locked h = locked(e.getScreen());
        if (h == null) return;
        GuiGraphics g = e.getGuiGraphics();
        Font font = Minecraft.getInstance().font;
        g.pose().pushPose();
        // Raising z by 300 draws the notice above the screen's own item rendering.
        g.pose().translate(0, 0, 300);
        g.renderFakeItem(h.result, h.x, h.y);
        // This draws a translucent dark square over the faded result icon, with the "!" on top.
        g.fill(h.x, h.y, h.x + 16, h.y + 16, 0x9f071923);
        g.drawString(font, "!", h.x + 6, h.y + 4, 0xffffbd68, true);
        g.drawString(font, "LOCKED", h.x - 10, h.y + 19, 0xffffc27a, true);
        if (hit(h, e.getMouseX(), e.getMouseY())) {
            var tooltip = new ArrayList<Component>(
                    ResearchClient.lockLines(h.node));
            tooltip.add(Component.literal("Left-click: research page · "
                            + "Right-click: required mission")
                    .withStyle(ChatFormatting.GRAY));
            g.renderComponentTooltip(font, tooltip,
                    e.getMouseX(), e.getMouseY());
        }
        g.pose().popPose();
    }

    @SubscribeEvent
    public static void click(ScreenEvent.MouseButtonPressed.Pre e) {
        Locked h = locked(e.getScreen());
        // Only left (0) and right (1) presses inside the hit box are handled.
        if (h == null || !hit(h, e.getMouseX(), e.getMouseY()) || e.getButton() > 1) return;
        List<ResearchCatalog.Mission> missing =
                ResearchRequirements.missingMissions(h.node, ResearchClient.progress());
        // A right-click opens the first missing mission when one exists. Otherwise, including
        // every left-click, it opens the node's research page.
        ResearchClient.openPage(e.getScreen(),
                e.getButton() == 1 && !missing.isEmpty() ? null : h.node.id(),
                e.getButton() == 1 && !missing.isEmpty() ? missing.getFirst().id() : null);
        // Cancelling the press stops the screen from handling it, such as taking from the result
        // slot.
        e.setCanceled(true);
    }

    private ResearchCraftingNotice() {}
}
