/*
 * Draws the gas tank's container screen from plain filled rectangles instead of a texture: a dark
 * panel, a title bar, a frame for each menu slot and a horizontal gauge for the stored air. The
 * labels then add the title, the numeric air amount and the inventory heading.
 */
package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.world.oxygen.GasMachine;
import com.obrolio.stellarascent.world.oxygen.GasMenu;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;

/** Screen for the gas tank: the air gauge above a row of charging slots and the inventory. */
public final class GasScreen extends AbstractContainerScreen<GasMenu> {
    public GasScreen(GasMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        // The default 176 x 166 panel; the inventory label sits just above the main grid at 84.
        inventoryLabelY = 73;
    }

    @Override
    protected void renderBg(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        int x = leftPos;
        int y = topPos;
        graphics.fill(x, y, x + imageWidth, y + imageHeight, 0xFF132A35);
        graphics.fill(x + 3, y + 3, x + 173, y + 21, 0xFF3E6670);
        // The frames follow the menu's own slot positions, drawing an 18 x 18 border around a 16 x
        // 16 well for each slot.
        for (Slot slot : menu.slots) {
            graphics.fill(x + slot.x - 1, y + slot.y - 1, x + slot.x + 17, y + slot.y + 17, 0xFF071A22);
            graphics.fill(x + slot.x, y + slot.y, x + slot.x + 16, y + slot.y + 16, 0xFF31515E);
        }
        // The gauge spans 160 pixels; 32,000 of 64,000 fills half of it.
        int amount = Math.clamp(menu.amount(), 0, GasMachine.CAPACITY);
        graphics.fill(x + 8, y + 30, x + 168, y + 40, 0xFF071A22);
        // The product is formed as a long so 160 × amount cannot overflow an int, and integer
        // division rounds down, so a part-filled pixel shows empty.
        graphics.fill(x + 8, y + 30, x + 8 + (int) (160L * amount / GasMachine.CAPACITY), y + 40, 0xFF7FD8F2);
    }

    @Override
    protected void renderLabels(GuiGraphics graphics, int mouseX, int mouseY) {
        graphics.drawString(font, title, 8, 8, 0xFFE2FFF5, false);
        // The text shows the unclamped amount, so it can read outside the range the gauge
        // displays.
        graphics.drawString(font, "Air: " + menu.amount() + " / " + GasMachine.CAPACITY, 8, 22, 0xFFB9EEDD, false);
        graphics.drawString(font, playerInventoryTitle, 8, inventoryLabelY, 0xFFE2FFF5, false);
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
        // The tooltip is drawn after super.render so it lies on top of the slots and labels.
        renderTooltip(graphics, mouseX, mouseY);
    }
}
