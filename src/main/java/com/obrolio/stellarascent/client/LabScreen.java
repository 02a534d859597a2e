/*
 * Client screen for a LabMenu. It draws a flat-colour panel, with dark slot frames placed at the
 * menu's own slot positions, and a Process button that sends container button id 0 to the server.
 * Progress readouts are driven by the menu's kind(), processing(), powered() and thawProgress()
 * values. renderBg recomputes the button's visibility every frame, so the button follows menu
 * state synced from the server without extra hooks.
 */
package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.world.genetics.LabMenu;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;

public final class LabScreen extends AbstractContainerScreen<LabMenu> {
    private Button process;

    public LabScreen(LabMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        // The panel is 180 tall, and the inventory label offset of 86 is the same y that
        // renderLabels uses when it draws playerInventoryTitle.
        imageHeight = 180;
        inventoryLabelY = 86;
    }

    @Override
    protected void init() {
        super.init();
        process = addRenderableWidget(Button.builder(Component.literal("Process"), button -> {
            // Id 0 is the only button id this screen sends, and the server-side menu decides what
            // it does. gameMode is null-checked because the click is routed through it.
            if (minecraft.gameMode != null) minecraft.gameMode.handleInventoryButtonClick(menu.containerId, 0);
        }).bounds(leftPos + 48, topPos + 64, 80, 18).build());
    }

    @Override
    protected void renderBg(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        int x = leftPos;
        int y = topPos;
        graphics.fill(x, y, x + imageWidth, y + imageHeight, 0xFF143139);
        graphics.fill(x + 3, y + 3, x + 173, y + 21, 0xFF436C69);
        for (Slot slot : menu.slots) {
            graphics.fill(x + slot.x - 1, y + slot.y - 1, x + slot.x + 17, y + slot.y + 17, 0xFF071A22);
            graphics.fill(x + slot.x, y + slot.y, x + slot.x + 16, y + slot.y + 16, 0xFF31515E);
        }
        graphics.drawString(font, ">", x + 105, y + 43, 0xFF77EFCC, false);
        // The button is hidden for kinds 0 and 3, which get no Process action here, and while a
        // batch is running.
        process.visible = menu.kind() != 0 && menu.kind() != 3 && !menu.processing();
        if (menu.processing()) {
            graphics.fill(x + 20, y + 64, x + 156, y + 72, 0xFF071A22);
            // The bar spans 136 pixels over 1200 progress units, so thawProgress 600 fills from
            // x+20 to x+88. Integer division makes the fill grow in whole-pixel steps.
            graphics.fill(x + 20, y + 64, x + 20 + 136 * menu.thawProgress() / 1200, y + 72, 0xFF75DCCF);
            // Counts down from 1220 at 20 units per second, so progress 0 shows 61s and progress
            // 1200 shows 1s. Integer division truncates the seconds.
            graphics.drawCenteredString(font, ((1220 - menu.thawProgress()) / 20) + "s remaining", x + 88, y + 76, 0xFFE2FFF5);
        }
        if (menu.kind() == 3) {
            if (!menu.powered()) graphics.drawCenteredString(font, "Needs live wire power", x + 88, y + 57, 0xFFFFCA74);
            graphics.fill(x + 20, y + 67, x + 156, y + 77, 0xFF071A22);
            // Kind 3 uses a 2400-unit scale, so the same 136-pixel bar fills half as fast. It is
            // drawn whether or not processing() is set.
            graphics.fill(x + 20, y + 67, x + 20 + 136 * menu.thawProgress() / 2400, y + 77, 0xFF75DCCF);
        }
    }

    @Override
    protected void renderLabels(GuiGraphics graphics, int mouseX, int mouseY) {
        graphics.drawString(font, title, 8, 8, 0xFFE2FFF5, false);
        // Labels use panel-relative coordinates, unlike renderBg, which adds leftPos and topPos
        // itself.
        graphics.drawString(font, menu.kind() == 3 ? "Frozen specimen > DNA"
            : menu.kind() == 0 ? "Template > identical copies"
            : menu.kind() == 1 ? "DNA + DNA > hybrid" : "DNA + egg / seed", 8, 25, 0xFFB9EEDD, false);
        if (menu.kind() == 0) graphics.drawCenteredString(font,
            menu.powered() ? "Powered: copies every 2s" : "Needs live wire power", 88, 68, 0xFFFFCA74);
        graphics.drawString(font, playerInventoryTitle, 8, 86, 0xFFE2FFF5, false);
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
        renderTooltip(graphics, mouseX, mouseY);
    }
}
