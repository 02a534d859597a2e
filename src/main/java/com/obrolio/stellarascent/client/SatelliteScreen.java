/*
 * Shows a satellite's state from a server reply tag and sends rename and ignore-toggle requests
 * back to the server. init builds the name box, a save button, seven fixed contact rows and a
 * close button, and refresh labels those rows from the reply's Signals list. render draws the
 * panel by hand and then each child widget. It takes the power flag from the client's block entity
 * when one is loaded.
 */
package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.network.SatelliteReply;
import com.obrolio.stellarascent.network.SatelliteRequest;
import com.obrolio.stellarascent.world.SatelliteBlockEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.network.PacketDistributor;

/** Satellite signal array screen: rename the satellite and ignore or restore stored contacts. */
public final class SatelliteScreen extends Screen {
    private final BlockPos pos;
    /**
     * Snapshot taken from the reply; nothing here modifies it, so the rows always reflect the tag
     * as it was received.
     */
    private final CompoundTag data;
    private EditBox name;
    private int left, top;
    private final List<Button> rows = new ArrayList<>();

    private SatelliteScreen(SatelliteReply reply) {
        super(Component.literal("SATELLITE / SIGNAL ARRAY"));
        this.pos = reply.pos();
        this.data = reply.data();
    }

    public static void open(SatelliteReply reply) {
        Minecraft.getInstance().setScreen(new SatelliteScreen(reply));
    }

    @Override
    protected void init() {
        // The panel is 460 by 300 and centered, with top kept at least 8 on short windows. init
        // reruns on resize, so rows is emptied before it is rebuilt.
        left = (width - 460) / 2; top = Math.max(8, (height - 300) / 2); rows.clear();
        // On a rerun the old box's text is carried over, so an unsaved edit survives a resize; the
        // first time, the box starts from the stored Name.
        String draft = name == null ? data.getString("Name") : name.getValue();
        name = addRenderableWidget(new EditBox(font, left + 16, top + 45, 294, 20, Component.literal("Satellite name")));
        name.setMaxLength(48);
        name.setValue(draft);
        // A rename request carries a null contact id and false as the ignore flag.
        addRenderableWidget(Button.builder(Component.literal("Save name"), b -> PacketDistributor.sendToServer(new SatelliteRequest(pos, null, false, name.getValue()), new CustomPacketPayload[0]))
                .bounds(left + 316, top + 45, 128, 20).build());
        ListTag list = data.getList("Signals", 10);
        // There are exactly seven row slots, so signals beyond the seventh are not shown.
        for (int index = 0; index < 7; index++) {
            final int slot = index;
            Button b = addRenderableWidget(Button.builder(Component.empty(), b1 -> {
                // Slots past the end of the list are hidden by refresh, and they do nothing if
                // clicked.
                if (slot < list.size()) {
                    CompoundTag row = (CompoundTag) list.get(slot); UUID id = row.getUUID("Id");
                    // Sends the opposite of the row's current Ignored flag, so the same button
                    // both ignores and restores.
                    boolean ignore = !row.getBoolean("Ignored");
                    PacketDistributor.sendToServer(new SatelliteRequest(pos, id, ignore, ""), new CustomPacketPayload[0]);
                }
            }).bounds(left + 16, top + 83 + slot * 27, 428, 24).build());
            rows.add(b);
        }
        addRenderableWidget(Button.builder(Component.literal("Close"), b1 -> onClose()).bounds(left + 16, top + 274, 128, 20).build());
        refresh();
    }

    private void refresh() {
        ListTag list = data.getList("Signals", 10);
        for (int index = 0; index < rows.size(); index++) {
            Button b = rows.get(index); b.visible = index < list.size(); if (!b.visible) continue;
            CompoundTag row = (CompoundTag) list.get(index); double distance = row.getDouble("Distance");
            // Above a million the distance is shown in millions, above a thousand in thousands,
            // otherwise in whole blocks: 2500 becomes "2.5 k blocks", while 1000 stays "1000
            // blocks".
            String unit = distance > 1_000_000 ? String.format(Locale.ROOT, "%.2f M blocks", distance / 1_000_000) : distance > 1000 ? String.format(Locale.ROOT, "%.1f k blocks", distance / 1000) : String.format(Locale.ROOT, "%.0f blocks", distance);
            // Strength is a fraction shown as a whole percent, so 0.426 reads "43%".
            b.setMessage(Component.literal((row.getBoolean("Ignored") ? "[IGNORED] " : "") + row.getString("Name") + "  ·  " + unit + "  ·  " + String.format(Locale.ROOT, "%.0f%%", row.getDouble("Strength") * 100)));
        }
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        boolean powered = data.getBoolean("Powered");
        // When the satellite is loaded on the client, its live power flag overrides the Powered
        // value from the reply.
        if (minecraft.level != null && minecraft.level.getBlockEntity(pos) instanceof SatelliteBlockEntity satellite) powered = satellite.powered();
        renderBackground(g, mouseX, mouseY, partialTick);
        // Draws a cyan frame three pixels wide around the dark panel.
        g.fill(left - 3, top - 3, left + 463, top + 303, 0xFF2AA7B8); g.fill(left, top, left + 460, top + 300, 0xFF081B2A);
        g.fill(left + 8, top + 8, left + 452, top + 35, 0xFF123C4D); g.drawString(font, title, left + 16, top + 16, 0xFF89FFF1, false);
        g.drawString(font, powered ? "WIRED · LISTENING" : "NO LIVE WIRE", left + 300, top + 16, powered ? 0xFF72F0A6 : 0xFFFFBD78, false);
        g.drawString(font, "Stored contacts (select to ignore or restore)", left + 16, top + 72, 0xFF9ED8E1, false);
        // The empty-list hint depends on power: a powered satellite is told no signals overlap
        // yet, an unpowered one how to wire up.
        if (data.getList("Signals", 10).isEmpty())
            g.drawString(font, powered ? "No overlapping powered satellite signals yet." : "Attach a connector and wire to an electrical power source.", left + 16, top + 100, 0xFF7896A5, false);
        g.drawString(font, "Shared discoveries: " + data.getInt("Discoveries") + " · local + relayed", left + 16, top + 259, 0xFF9ED8E1, false);
        // Small pulse lamp, lit while the Pulse value is positive.
        if (data.getInt("Pulse") > 0) g.fill(left + 430, top + 14, left + 444, top + 28, 0xFFFFD35C);
        // Widgets are drawn after the panel so they appear on top of it.
        for (GuiEventListener child : children()) if (child instanceof Renderable renderable) renderable.render(g, mouseX, mouseY, partialTick);
    }

    /**
     * The game keeps running while this screen is open.
     */
    @Override public boolean isPauseScreen() { return false; }
}
