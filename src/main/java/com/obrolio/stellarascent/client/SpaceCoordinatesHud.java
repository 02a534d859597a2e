/*
 * Draws a one-line coordinate readout above the bottom of the HUD after the GUI renders. It shows
 * only while the debug screen is up, no screen is open, the GUI is not hidden and the client
 * universe is active.
 */
package com.obrolio.stellarascent.client;

import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderGuiEvent;

@EventBusSubscriber(modid = "stellarascent", value = Dist.CLIENT)
public final class SpaceCoordinatesHud {
    @SubscribeEvent
    public static void draw(RenderGuiEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.screen != null || mc.options.hideGui
                || !mc.getDebugOverlay().showDebugScreen() || !ClientUniverse.active()) return;
        Vec3 p = ClientUniverse.observer();
        double s = ClientUniverse.blocksPerAU();
        // Each observer component is scaled by blocksPerAU before printing with one decimal.
        String text = String.format(Locale.ROOT, "SPACE  S%d  X %.1f  Y %.1f  Z %.1f",
            ClientUniverse.system(), p.x * s, p.y * s, p.z * s);
        GuiGraphics g = event.getGuiGraphics();
        int y = mc.getWindow().getGuiScaledHeight() - 59;
        // The backdrop is the text width plus 9, clamped to 3 pixels short of the screen's right
        // edge.
        g.fill(3, y - 2, Math.min(mc.getWindow().getGuiScaledWidth() - 3, 9 + mc.font.width(text)),
                y + 11, 0x99101E2B);
        g.drawString(mc.font, text, 6, y, 0xFF8CE8E4, false);
    }

    private SpaceCoordinatesHud() {}
}
