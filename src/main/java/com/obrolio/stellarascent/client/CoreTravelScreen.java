/*
 * Shows a gateway travel menu built from the NBT in a reply packet, listing activated bodies
 * sorted by name. The list can be narrowed by a kind filter and a search box, and is shown five
 * rows per page. Clicking a row sets the selection, and the travel button sends one request to the
 * server. That request is a GatewayRequest when the data carries a GatewayId and a
 * CoreTravelRequest otherwise. refresh() runs after every input and on every frame, so labels,
 * hidden rows and enabled states are always rebuilt from the current filter, page, selection and
 * power state.
 */
package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.network.CoreTravelReply;
import com.obrolio.stellarascent.network.CoreTravelRequest;
import com.obrolio.stellarascent.network.GatewayRequest;
import com.obrolio.stellarascent.world.portal.PortalDestination;
import com.obrolio.stellarascent.world.portal.StellarPortalBlockEntity;

import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.network.PacketDistributor;

public final class CoreTravelScreen extends Screen {
    private final CoreTravelReply data;
    private final List<CompoundTag> destinations;
    private final List<Button> rows = new java.util.ArrayList<>();
    private EditBox search;
    private Button travel;
    private Button filter;
    private Button arrival;
    private int left;
    private int top;
    private int page;
    private int kind;
    /**
     * Holds the "Planet" number of the chosen body, or -1 when nothing is chosen.
     */
    private int selected = -1;
    private PortalDestination mode = PortalDestination.CORE;
    private boolean controller() { return data.data().hasUUID("GatewayId"); }
    private boolean opened() { return data.data().getBoolean("Open"); }
    /**
     * A core gateway counts as always powered. A portal prefers the live block entity at the gate
     * position and only falls back to the "Powered" flag in the reply when that block entity is
     * not loaded.
     */
    private boolean powered() { if (!controller()) return true; var mc = Minecraft.getInstance(); if (mc.level != null && mc.level.getBlockEntity(data.gate()) instanceof StellarPortalBlockEntity projector) return projector.powered(); return data.data().getBoolean("Powered"); }
    /**
     * Index 0 lets every kind through. The other entries must equal a body's "Kind" string
     * exactly.
     */
    private static final String[] KINDS = {"All bodies", "planet", "moon", "star"};

    public CoreTravelScreen(CoreTravelReply data) {
        super(Component.literal(data.data().hasUUID("GatewayId") ? "STELLAR PORTAL" : "CORE GATEWAY"));
        this.data = data;
        // Preloads the saved target and arrival point. An unparsable arrival string leaves mode at
        // CORE.
        if (controller() || data.data().contains("Target")) { selected = data.data().getInt("Target"); try { mode = PortalDestination.parse(data.data().getString("Arrival")); } catch (IllegalArgumentException ignored) {} }
        // List type 10 is the NBT compound tag, so each entry of "Bodies" is one destination.
        this.destinations = data.data().getList("Bodies", 10).stream()
            .map(t -> (CompoundTag) t)
            .sorted(Comparator.comparing(t -> t.getString("Name"), String.CASE_INSENSITIVE_ORDER))
            .toList();
    }

    public static void open(CoreTravelReply data) { Minecraft.getInstance().setScreen(new CoreTravelScreen(data)); }

    @Override
    protected void init() {
        // Centres the 356x270 panel, keeping it at least 4 pixels from the top; for example, a
        // width of 500 gives left = 72.
        left = (width - 356) / 2; top = Math.max(4, (height - 270) / 2);
        rows.clear();
        // Carries the typed query over when init() runs again, for example after a resize, because
        // the EditBox is rebuilt.
        var query = search == null ? "" : search.getValue();
        search = new EditBox(font, left + 12, top + 45, 224, 19, Component.literal("Search activated worlds"));
        search.setValue(query); search.setHint(Component.literal("Search name or system")); search.setMaxLength(80);
        // Any edit jumps back to the first page so the visible rows stay in range.
        search.setResponder(s -> { page = 0; refresh(); });
        addRenderableWidget(search);
        // Cycles kind through 0, 1, 2, 3 and back to 0, then relabels the button and resets the
        // page.
        filter = addRenderableWidget(Button.builder(Component.literal(KINDS[kind]), b -> { kind = (kind + 1) % KINDS.length; filter.setMessage(Component.literal(KINDS[kind])); page = 0; refresh(); }).bounds(left + 244, top + 44, 100, 20).build());
        for (int i = 0; i < 5; i++) {
            final int slot = i;
            rows.add(addRenderableWidget(Button.builder(Component.empty(), b -> {
                var list = matches();
                // Maps a row to its list position; for example, page 2, slot 3 gives index 13.
                int at = page * 5 + slot;
                if (at < list.size()) { selected = list.get(at).getInt("Planet"); refresh(); }
            }).bounds(left + 12, top + 73 + i * 24, 332, 22).build()));
        }
        addRenderableWidget(Button.builder(Component.literal("<"), b -> { page = Math.max(0, page - 1); refresh(); }).bounds(left + 12, top + 198, 28, 18).build());
        // Does not check the upper bound itself, because refresh() clamps the page to the last
        // one.
        addRenderableWidget(Button.builder(Component.literal(">"), b -> { page++; refresh(); }).bounds(left + 44, top + 198, 28, 18).build());
        // Steps through PortalDestination constants in declaration order and wraps after the last.
        arrival = addRenderableWidget(Button.builder(Component.empty(), b -> { mode = PortalDestination.values()[(mode.ordinal() + 1) % PortalDestination.values().length]; refresh(); }).bounds(left + 180, top + 196, 164, 20).build());
        travel = addRenderableWidget(Button.builder(Component.empty(), b -> {
            // When the portal is open the same button closes it. A core request expresses closing
            // as target -1.
            if (controller()) PacketDistributor.sendToServer(new GatewayRequest(data.gate(), data.data().getUUID("GatewayId"), selected, mode.name(), opened() ? "CLOSE" : "OPEN"));
            else PacketDistributor.sendToServer(new CoreTravelRequest(data.gate(), opened() ? -1 : selected, mode.name()));
            // The menu closes right after sending, without waiting for a reply.
            onClose();
        }).bounds(left + 180, top + 242, 164, 20).build());
        // refresh() later finds this button by its exact label to enable or disable it.
        if (controller()) addRenderableWidget(Button.builder(Component.literal("Save destination"), b -> { PacketDistributor.sendToServer(new GatewayRequest(data.gate(), data.data().getUUID("GatewayId"), selected, mode.name(), "SAVE")); onClose(); }).bounds(left + 12, top + 218, 156, 20).build());
        addRenderableWidget(Button.builder(Component.literal("Close menu"), b -> onClose()).bounds(left + 12, top + 242, 156, 20).build());
        refresh();
    }

    private List<CompoundTag> matches() {
        // An empty query keeps every row, since every string contains "".
        String query = search == null ? "" : search.getValue().strip().toLowerCase(Locale.ROOT);
        return destinations.stream()
            .filter(t -> kind == 0 || t.getString("Kind").equals(KINDS[kind]))
            .filter(t -> (t.getString("Name") + " " + t.getString("Kind") + " " + t.getInt("System")).toLowerCase(Locale.ROOT).contains(query))
            .toList();
    }

    private void refresh() {
        var list = matches();
        // Rounds up to whole pages with at least one page; for example, 11 matches give 3 pages,
        // and a page of 5 is clamped to 2.
        int pages = Math.max(1, (list.size() + 4) / 5); page = Math.min(page, pages - 1);
        // Drops the selection when filtering hides it, so a request never targets a body the user
        // cannot see.
        if (list.stream().noneMatch(row -> row.getInt("Planet") == selected)) selected = -1;
        for (int i = 0; i < rows.size(); i++) {
            var button = rows.get(i);
            int at = page * 5 + i;
            button.visible = at < list.size();
            if (button.visible) {
                var row = list.get(at);
                // Marks the body whose "Planet" number equals the reply's "Here" value.
                boolean here = row.getInt("Planet") == data.data().getInt("Here");
                String name = font.plainSubstrByWidth(row.getString("Name"), 185);
                button.setMessage(Component.literal((row.getInt("Planet") == selected ? "> " : "") + name + " / " + row.getString("Kind") + (here ? " (here)" : "")));
                // Rows are locked while the portal is open, which keeps the selection fixed.
                button.active = !opened();
            }
        }
        if (arrival != null) { arrival.setMessage(Component.literal("Arrival: " + mode.label())); arrival.active = !opened(); }
        // An open portal can always be closed. Opening needs power and a selection, and a core
        // gateway also needs a different body or a non-CORE arrival point.
        if (travel != null) { travel.setMessage(Component.literal(controller() ? (opened() ? "Close portal" : "Open portal") : (opened() ? "Close core portal" : "Open core portal"))); travel.active = opened() || (powered() && selected >= 0 && (controller() || selected != data.data().getInt("Here") || mode != PortalDestination.CORE)); }
        for (var child : children()) if (child instanceof Button b && b.getMessage().getString().equals("Save destination")) b.active = !opened() && selected >= 0;
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partial) {
        // Refreshing every frame lets the powered state follow the live block entity while the
        // menu stays open.
        refresh();
        renderBackground(g, mouseX, mouseY, partial);
        // The larger fill is drawn first so that 2 pixels of it remain visible as a border around
        // the panel.
        g.fill(left - 2, top - 2, left + 358, top + 272, 0xFF3BD1C7);
        g.fill(left, top, left + 356, top + 270, 0xFF0A172B);
        g.fill(left + 8, top + 8, left + 348, top + 35, 0xFF16455C);
        g.fill(left + 8, top + 68, left + 348, top + 192, 0xFF0E2D43);
        g.drawString(font, title, left + 12, top + 11, 0xFF9AF2EB, false);
        g.drawString(font, "Defeat a dragon, then visit its core to unlock it.", left + 12, top + 28, 0xFFA7B9CC, false);
        if (matches().isEmpty()) g.drawCenteredString(font, "No matching activated cores", left + 178, top + 113, 0xFFA7B9CC);
        g.drawString(font, "Page " + (page + 1) + " / " + Math.max(1, (matches().size() + 4) / 5), left + 85, top + 202, 0xFFA7B9CC, false);
        if (controller()) {
            g.drawString(font, !powered() ? "Connect a powered wire" : opened() ? "Portal stays where it opened" : "Select a world and arrival point", left + 180, top + 225, 0xFFA7B9CC, false);
        }
        else g.drawString(font, opened() ? "Walk through the open aperture" : "Select a world and arrival point", left + 180, top + 225, 0xFFA7B9CC, false);
        // Widgets are drawn last so they appear on top of the panel fills.
        for (var child : children()) if (child instanceof net.minecraft.client.gui.components.Renderable r) r.render(g, mouseX, mouseY, partial);
    }

    /**
     * The game keeps running while the menu is open.
     */
    @Override public boolean isPauseScreen() { return false; }
}
