/*
 * Draws a centered line under the crosshair after the GUI renders, showing the distance to the
 * compass target. It appears only with a player present, no screen open, the HUD shown, and a
 * dragon compass in either hand. The main hand is preferred when both hold one.
 */
package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.world.DragonCompassItem;
import com.obrolio.stellarascent.world.ModItems;

import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderGuiEvent;

/** HUD line with the distance to the dragon while a dragon compass is held. */
@EventBusSubscriber(modid = "stellarascent", value = Dist.CLIENT)
public final class DragonCompassHud {
    @SubscribeEvent
    public static void draw(RenderGuiEvent.Post event) {
        final var mc = Minecraft.getInstance();
        if (mc.player == null || mc.screen != null || mc.options.hideGui) {
            return;
        }
        // Picks the main hand when it holds a compass, else the offhand; the next check rejects an
        // offhand without one.
        ItemStack stack = mc.player.getMainHandItem().is((Item) ModItems.DRAGON_COMPASS.get()) ? mc.player.getMainHandItem() : mc.player.getOffhandItem();
        if (!stack.is((Item) ModItems.DRAGON_COMPASS.get())) {
            return;
        }
        final var distance = DragonCompassItem.distance(stack, mc.player.position());
        // Grouped, no decimals: 12345.6 shows as "12,346"; an infinite or NaN distance shows "no
        // bearing".
        final var text = Double.isFinite(distance)
                ? String.format(Locale.ROOT, "Dragon - %,.0f blocks", distance)
                : "Dragon - no bearing";
        final GuiGraphics g = event.getGuiGraphics();
        // Centered horizontally and placed 22 px below the screen's middle.
        final var x = (g.guiWidth() - mc.font.width(text)) / 2;
        final var y = g.guiHeight() / 2 + 22;
        // Backdrop padded 4 px left and right, 3 px above, reaching 12 px below the text top;
        // alpha 0x99 is partly transparent.
        g.fill(x - 4, y - 3, x + mc.font.width(text) + 4, y + 12, 0x99101E2B);
        // false draws the text without a drop shadow.
        g.drawString(mc.font, text, x, y, 0xFF8CE8E4, false);
    }

    private DragonCompassHud() {}
}
