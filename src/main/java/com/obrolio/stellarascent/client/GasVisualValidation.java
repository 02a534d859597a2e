/*
 * Drives a timed visual check once a player and level exist: it counts client ticks, at tick 40
 * runs EquipmentVisualValidation.check and opens a comparison screen, saves screenshots at ticks
 * 55 and 75, and reports done after tick 85.
 */
package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.world.ModItems;
import com.obrolio.stellarascent.world.oxygen.OxygenContent;
import com.simibubi.create.AllBlocks;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/** Shows Create hardware beside its air versions and grabs screenshots of the comparison. */
final class GasVisualValidation {
    private static int ticks;

    static boolean tick(Minecraft mc) {
        if (mc.player == null || mc.level == null)
            return false;
        // Keeps the game from pausing when the window loses focus, so the count keeps advancing.
        mc.options.pauseOnLostFocus = false;
        if (++ticks == 40) {
            EquipmentVisualValidation.check();
            mc.setScreen(new Comparison());
        }
        if (ticks == 55 || ticks == 75)
            Screenshot.grab(mc.gameDirectory, "dev232-air-antimatter-" + ticks + ".png",
                    mc.getMainRenderTarget(), message -> {
                    });
        // The counter is static and never reset, so once past 85 every later call returns true.
        return ticks > 85;
    }

    private static final class Comparison extends Screen {
        Comparison() {
            super(Component.literal("Create air hardware"));
        }

        @Override
        public boolean isPauseScreen() {
            return false;
        }

        @Override
        public void render(GuiGraphics g, int mx, int my, float partial) {
            g.fill(0, 0, width, height, 0xFF20252C);
            g.drawCenteredString(font, "Create originals", width / 4, 15, 0xFFEEEEEE);
            g.drawCenteredString(font, "Air versions", width * 3 / 4, 15, 0xFF559BFF);
            var items = List.of(AllBlocks.MECHANICAL_PUMP.asStack(),
                    new net.minecraft.world.item.ItemStack(OxygenContent.PUMP.get()),
                    AllBlocks.FLUID_PIPE.asStack(),
                    new net.minecraft.world.item.ItemStack(OxygenContent.PIPE.get()),
                    new net.minecraft.world.item.ItemStack(ModItems.ANTIMATTER.get()),
                    new net.minecraft.world.item.ItemStack(ModItems.ANTIMATTER_ORE.get()));
            for (int i = 0; i < 6; i++) {
                // Items are drawn at 16 pixels and scaled to fit; offsetting by 8 times the scale
                // centres each one on x, y.
                float scale = Math.min(width / 70f, height / 100f);
                int x = i % 2 == 0 ? width / 4 : width * 3 / 4;
                // Even indices go left and odd ones right, and each pair shares a row at one,
                // three or five sixths of the height plus 12; with height 600 the rows sit at 112,
                // 312 and 512.
                int y = height * (1 + 2 * (i / 2)) / 6 + 12;
                g.pose().pushPose();
                g.pose().translate(x - 8f * scale, y - 8f * scale, 0);
                g.pose().scale(scale, scale, scale);
                g.renderItem(items.get(i), 0, 0);
                g.pose().popPose();
                g.drawCenteredString(font, items.get(i).getHoverName(), x, y + (int) (10f * scale), 0xFFEEEEEE);
            }
            // Draws any batched GUI content now rather than leaving it queued.
            g.flush();
        }
    }
}
