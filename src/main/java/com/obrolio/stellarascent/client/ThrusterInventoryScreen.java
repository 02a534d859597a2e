/*
 * Shows the engine list from a navigation reply's NBT data, four entries per page, over a centred
 * 380×275 panel. `init` positions the panel and adds a Next button, which cycles pages, and a Done
 * button, which closes the screen. `render` reads the "Connection" string and the "Engines" list
 * on every frame. It draws four text lines per engine and then paints the buttons itself so they
 * sit above the panel. The game keeps running while the screen is open.
 */
package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.network.NavigationReply;

import java.util.Locale;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;

public final class ThrusterInventoryScreen extends Screen {
    private final NavigationReply packet;
    private int page;
    private int left;
    private int top;

    public ThrusterInventoryScreen(NavigationReply packet) {
        super(Component.literal("THRUSTERS / TYPEWRITER CONTROLS"));
        this.packet = packet;
    }

    @Override
    protected void init() {
        left = (width - 380) / 2;
        // Keeps the panel at least 5 px from the top edge when the window is shorter than the
        // panel.
        top = Math.max(5, (height - 275) / 2);
        addRenderableWidget(Button.builder(Component.literal("Next"), b -> {
            page++;
            // The 10 asks for a list of compound tags. Wraps to page 0 when the next page would
            // start past the end: with 9 engines, pages 0–2 exist and page 3 (index 12 ≥ 9)
            // returns to 0. An empty list always stays on page 0.
            if (page * 4 >= packet.data().getList("Engines", 10).size()) {
                page = 0;
            }
        }).bounds(left + 290, top + 245, 78, 20).build());
        addRenderableWidget(Button.builder(Component.literal("Done"), b -> onClose())
                .bounds(left + 12, top + 245, 78, 20).build());
    }

    @Override
    public void render(GuiGraphics g, int x, int y, float partial) {
        renderBackground(g, x, y, partial);
        g.fill(left, top, left + 380, top + 275, 0xFF091D2B);
        g.drawString(font, title, left + 12, top + 10, 0xFF93F4E8, false);
        g.drawString(font, packet.data().getString("Connection"), left + 12, top + 25, 0xFFB4D3DC, false);
        ListTag list = packet.data().getList("Engines", 10);
        // Draws up to four entries starting at index page × 4, stopping early on the last partial
        // page.
        for (int i = 0; i < 4 && page * 4 + i < list.size(); i++) {
            CompoundTag e = (CompoundTag) list.get(page * 4 + i);
            int at = top + 45 + i * 46;
            // Long type strings are cut to 355 px so they stay inside the panel.
            g.drawString(font, font.plainSubstrByWidth(e.getString("Type") + " \u00b7 " +
                    String.format(Locale.ROOT, "%.1f kN", e.getDouble("Strength")), 355),
                    left + 12, at, 0xFFD9EDF1, false);
            g.drawString(font, String.format(Locale.ROOT, "Force [%+.2f %+.2f %+.2f] \u00b7 %s",
                    e.getDouble("FX"), e.getDouble("FY"), e.getDouble("FZ"),
                    e.getBoolean("Vector") ? "gimbal" : "fixed"), left + 12, at + 11, 0xFF81AEBC, false);
            g.drawString(font, String.format(Locale.ROOT, "Torque [%+.0f %+.0f %+.0f]",
                    e.getDouble("TX"), e.getDouble("TY"), e.getDouble("TZ")),
                    left + 12, at + 22, 0xFF81AEBC, false);
            // An "Available" value of zero or below adds an "unavailable" marker to the key line.
            g.drawString(font, font.plainSubstrByWidth("Keys: " + e.getString("Controls") +
                    " | steer: " + e.getString("Steering") +
                    (e.getDouble("Available") <= 0.0 ? " | unavailable" : ""), 355),
                    left + 12, at + 33, 0xFF93F4E8, false);
        }
        // Buttons are drawn here, after the panel fill, because a fill done after them would cover
        // them.
        for (GuiEventListener child : children()) {
            if (child instanceof Renderable r) {
                r.render(g, x, y, partial);
            }
        }
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
