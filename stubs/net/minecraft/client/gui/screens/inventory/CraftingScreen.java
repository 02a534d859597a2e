// Plain stand-in for Minecraft's net.minecraft.client.gui.screens.inventory.CraftingScreen: only what this project calls.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.CraftingMenu;

public class CraftingScreen extends AbstractContainerScreen<CraftingMenu> {
    public CraftingScreen(CraftingMenu menu, Inventory playerInventory, Component title) { super(menu, playerInventory, title); }

    /**
     * Minecraft draws the crafting table texture here; nothing is drawn.
     */
    @Override
    protected void renderBg(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {}
}
