/*
 * Browses the shared discovery records the server sends back, filtered by category, world and
 * search text and shown in a chosen sort order. The left rail lists one page of rows and the right
 * side shows the selected record as an AlienScannerScreen hologram. Every user action becomes a
 * DiscoveryClient.request call, and the replies arrive through page, detail, changed and message,
 * which update the fields that tick and render read. Tick counters hold requests back by a few
 * ticks to debounce typing and change notices. DiscoveryWorldScreen picks the world filter and
 * hands the choice back through selectWorld.
 */
package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.network.DiscoveryRequest;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;

public final class DiscoveryScreen extends Screen {
    private final List<CompoundTag> rows = new ArrayList<>();
    private String world = "", currentWorld = "";
    private final List<CompoundTag> worlds = new ArrayList<>(); private Button worldButton, currentButton;
    private String filter = "all", order = "recent", selected = "", status = "", searchText = "";
    /**
     * revision is taken from every page, detail and changed reply and sent back with each request.
     * searchDelay, refreshDelay and detailRefresh are countdowns in ticks that tick fires at zero,
     * and liveTicks paces the periodic refreshes.
     */
    private CompoundTag record = new CompoundTag(); private long revision; private int page, total, listScroll, searchDelay, refreshDelay, detailRefresh, liveTicks;
    private boolean listDragging; private double listGrab;
    private EditBox search, name; private Button rename, older, newer; private AlienScannerScreen preview;
    private int left, top, rail, contentX, contentY, contentW, contentH, visibleRows;

    /**
     * The Selected id is read before page() runs. Before init the widgets and font are still null,
     * so page() skips its button updates.
     */
    public DiscoveryScreen(CompoundTag page) { super(Component.literal("SCANNER / SHARED DISCOVERIES")); selected = page.getString("Selected"); page(page); }
    @Override public boolean isPauseScreen() { return false; }
    AlienScannerScreen preview() { return preview; }
    CompoundTag selectedScan() { return record.getCompound("Scan").copy(); }
    String selectedName() { return record.getString("Name"); }

    @Override protected void init() {
        // The rail width is a third of the screen, kept between 110 and 170. Width 480 gives
        // 480/3-12 = 148, and width 300 gives 88, which is raised to 110.
        left = 8; top = 8; rail = Math.max(110, Math.min(170, width / 3 - 12));
        contentX = left + rail + 10; contentY = 106; contentW = width - contentX - 8; contentH = Math.max(110, height - contentY - 43);
        // Rows are 24 px tall. Height 254 gives (254-158)/24 = 4 visible rows, and there is always
        // at least one.
        visibleRows = Math.max(1, (height - 158) / 24);
        // Width 480 gives (480-122)/8 = 44, which is capped to 43 px per category button.
        int w = Math.min(43, Math.max(23, (width - 122) / 8)); int bx = left;
        for (var pair : List.of(new String[]{"all","All"},new String[]{"alien","Aliens"},new String[]{"mob","Mobs"},new String[]{"player","Players"},new String[]{"plant","Plants"},new String[]{"prehistoric","Fossils"},new String[]{"biome","Biomes"},new String[]{"space","Space"})) {
            String kind = pair[0];
            // Changing category resets the page and scroll and queries again. The widgets are then
            // rebuilt so the body-type button below appears or disappears for the new filter.
            addRenderableWidget(Button.builder(Component.literal(pair[1]), b -> { filter = kind; page = 0; listScroll = 0; query(); rebuildWidgets(); }).bounds(bx, 31, w, 18).build()); bx += w + 2;
        }
        // The sort button cycles recent, oldest, name, observed and back to recent. It queries
        // again and updates its own label without rebuilding the widgets.
        addRenderableWidget(Button.builder(Component.literal(sortLabel()), b -> { order = switch (order) { case "recent" -> "oldest"; case "oldest" -> "name"; case "name" -> "observed"; default -> "recent"; }; query(); b.setMessage(Component.literal(sortLabel())); }).bounds(bx + 4, 31, Math.max(64, Math.min(100, width - bx - 16)), 18).build());
        search = addRenderableWidget(new EditBox(font, left, 81, rail, 18, Component.literal("Search discoveries"))); search.setMaxLength(48); search.setHint(Component.literal("Search name / discoverer")); search.setValue(searchText);
        // Each keystroke restarts an 8-tick countdown, so fast typing sends one query when typing
        // pauses, not one per character.
        search.setResponder(v -> { searchText = v; searchDelay = 8; });
        name = addRenderableWidget(new EditBox(font, contentX, 81, Math.max(70, contentW - 66), 18, Component.literal("Shared discovery name"))); name.setMaxLength(48); name.setValue(record.getString("Name"));
        // The rename request carries the record id and the new name. The status text stays until a
        // detail reply clears it or message replaces it.
        rename = addRenderableWidget(Button.builder(Component.literal("Rename"), b -> { DiscoveryClient.request(DiscoveryRequest.query("rename", selected, name.getValue(), filter, order, page, revision)); status = "Saving shared name…"; }).bounds(width - 68, 81, 60, 18).build());
        // Rename is off until a detail reply has filled record.
        rename.active = !record.isEmpty();
        // The button labelled Next moves to older pages. Whether it and Prev are enabled is
        // decided in tick, not here.
        older = addRenderableWidget(Button.builder(Component.literal("Next >"), b -> { page++; listScroll = 0; query(); }).bounds(left + rail / 2 + 2, height - 32, rail / 2 - 2, 20).build());
        newer = addRenderableWidget(Button.builder(Component.literal("< Prev"), b -> { page = Math.max(0, page - 1); listScroll = 0; query(); }).bounds(left, height - 32, rail / 2 - 2, 20).build());
        // This button shows only while the filter is space or one specific body type. It cycles
        // through the body types and back to space, which means all bodies.
        if (Set.of("space", "planet", "moon", "star", "asteroid", "black_hole", "nebula").contains(filter)) addRenderableWidget(Button.builder(Component.literal("Type: " + (filter.equals("space") ? "all bodies" : filter.replace('_', ' '))), b -> {
            filter = switch (filter) { case "space" -> "planet"; case "planet" -> "moon"; case "moon" -> "star"; case "star" -> "asteroid"; case "asteroid" -> "black_hole"; case "black_hole" -> "nebula"; default -> "space"; };
            page = 0; listScroll = 0; query(); b.setMessage(Component.literal("Type: " + (filter.equals("space") ? "all bodies" : filter.replace('_', ' ')))); }).bounds(width - 128, 57, 120, 18).build());
        // The picker gets the current world list and filter. Its choice comes back through
        // selectWorld.
        worldButton = addRenderableWidget(Button.builder(Component.literal(worldLabel()), b -> minecraft.setScreen(new DiscoveryWorldScreen(this, worlds, world))).bounds(left, 57, Math.max(130, width - 252), 18).build());
        currentButton = addRenderableWidget(Button.builder(Component.literal("Current world"), b -> selectWorld("current")).bounds(left + Math.max(130, width - 252) + 4, 57, 104, 18).build());
        // An empty CurrentWorld from the server disables this button and its tooltip gives the
        // reason.
        currentButton.active = !currentWorld.isEmpty(); currentButton.setTooltip(Tooltip.create(Component.literal(currentWorld.isEmpty() ? "You are not currently on a world. Free space has no surface ecosystem." : "Show discoveries observed on the body you are currently on.")));
        // The preview is rebuilt on every init because the content area size may have changed.
        makePreview();
    }
    private String sortLabel() { return switch (order) { case "oldest" -> "Oldest first"; case "name" -> "Name A–Z"; case "observed" -> "Last observed"; default -> "Newest first"; }; }
    /**
     * For page queries the world filter fills the id argument and the search text fills the text
     * argument.
     */
    private void query() { DiscoveryClient.request(DiscoveryRequest.query("page", world, searchText, filter, order, page, revision)); }
    /**
     * The id "current" and the empty id are special cases. An id not found in the world list falls
     * back to a generic label.
     */
    String worldLabel() { if (world.equals("current")) return "World: current location"; if (world.isEmpty()) return "World: all worlds"; for (CompoundTag t : worlds) if (t.getString("Id").equals(world)) return "World: " + t.getString("Name"); return "World: selected body";
    }
    /**
     * Choosing a world drops the selection and preview and queries again. When called from the
     * picker this screen is set again so init runs; otherwise the widgets are rebuilt to refresh
     * their labels.
     */
    void selectWorld(String id) { world = id; page = 0; listScroll = 0; selected = ""; record = new CompoundTag(); preview = null; query(); if (minecraft.screen != this) minecraft.setScreen(this); else rebuildWidgets(); }
    int previewTop() { return contentY; } int visibleRecordCount() { return total; } String worldFilter() { return world; }

    public void page(CompoundTag data) {
        // samePage must be computed before page and world are overwritten with the server's
        // values. The server's WorldFilter replaces the local one.
        boolean samePage = page == data.getInt("Page") && world.equals(data.getString("WorldFilter")); worlds.clear(); for (Tag t : data.getList("Worlds", 10)) worlds.add(((CompoundTag)t).copy()); currentWorld = data.getString("CurrentWorld"); world = data.getString("WorldFilter");
        // Both buttons are null while page() runs from the constructor, before init.
        if (worldButton != null) { worldButton.setMessage(Component.literal(font.plainSubstrByWidth(worldLabel(), worldButton.getWidth() - 12))); worldButton.setTooltip(Tooltip.create(Component.literal(worldLabel() + " — choose a body"))); } if (currentButton != null) currentButton.active = !currentWorld.isEmpty();
        rows.clear(); for (Tag t : data.getList("Rows", 10)) rows.add(((CompoundTag)t).copy());
        // Keep the scroll position only when the same page of the same world was refreshed
        page = data.getInt("Page"); total = data.getInt("Total"); revision = data.getLong("Revision"); listScroll = samePage ? Math.clamp(listScroll, 0, Math.max(0, rows.size() - visibleRows)) : 0;
    }

    public void detail(CompoundTag data) {
        // A reply for a record other than the selected one is dropped. If A is clicked and then B,
        // A's late reply is ignored, but any reply is accepted when nothing is selected.
        if (!selected.isBlank() && !selected.equals(data.getString("Id"))) return;
        // layout is true when the category changes, because the layout depends on the category.
        // same is true when the reply refreshes the record already shown.
        boolean layout = !record.getString("Category").equals(data.getString("Category")), same = record.getString("Id").equals(data.getString("Id"));
        record = data.copy(); selected = data.getString("Id"); revision = data.getLong("Revision"); status = "";
        // The name box is left alone while it has focus on the same record, so a name being typed
        // is not overwritten.
        if (name != null) { if (!name.isFocused() || !same) name.setValue(data.getString("Name")); rename.active = true; }
        // rebuildWidgets runs init, which already calls makePreview, so the method returns early.
        if (layout && minecraft != null) { rebuildWidgets(); return; }
        // A refreshed celestial record updates the existing preview in place and keeps that
        // preview object. Any other case builds a new preview.
        if (same && preview != null && record.getCompound("Scan").getBoolean("Celestial")) { var scan = record.getCompound("Scan").copy(); scan.putString("DisplayName", record.getString("Name")); preview.refreshCelestial(scan); }
        else makePreview();
    }

    public void changed(CompoundTag data) {
        // A change notice schedules a list query in 3 ticks and, when something is selected, a
        // detail query in 5 ticks. If the changed record is the selected one, its name is updated
        // at once, but not while the name box has focus.
        revision = data.getLong("Revision"); refreshDelay = 3; if (!selected.isEmpty()) detailRefresh = 5; if (selected.equals(data.getString("Id"))) { detailRefresh = 5; record.putString("Name", data.getString("Name")); if (name != null && !name.isFocused()) name.setValue(data.getString("Name")); }
    }

    public void message(String text) { status = text; }

    /**
     * There is no preview before init, when minecraft is null, or when no record is loaded. The
     * preview takes the shared name as DisplayName and is sized to the content area.
     */
    private void makePreview() { if (minecraft == null || record.isEmpty()) { preview = null; return; } var data = record.getCompound("Scan").copy(); data.putString("DisplayName", record.getString("Name")); preview = new AlienScannerScreen(data); preview.init(minecraft, contentW, contentH); }
    @Override public void tick() {
        // Periodic live refresh: current-world listing and rock details every 40 ticks
        if (world.equals("current") && liveTicks % 40 == 20) query();
        // liveTicks is incremented here, after the check above, so the current-world query fires
        // 20 ticks after each rock-detail request. Rock detail is only asked for asteroid, planet
        // and moon records.
        if (++liveTicks % 40 == 0 && Set.of("asteroid", "planet", "moon").contains(record.getString("Category"))) DiscoveryClient.request(DiscoveryRequest.query("rock_detail", selected, "", filter, order, page, revision));
        // When the search countdown reaches zero the query restarts at page 0.
        if (searchDelay > 0 && --searchDelay == 0) { page = 0; query(); }
        if (refreshDelay > 0 && --refreshDelay == 0) query(); if (detailRefresh > 0 && --detailRefresh == 0) DiscoveryClient.request(DiscoveryRequest.query("detail", selected, "", filter, order, page, revision));
        // This assumes 12 rows per page. With total 30, page 0 gives 12 < 30 so Next is enabled,
        // and page 2 gives 36 < 30 so Next is disabled.
        if (older != null) { older.active = (page + 1) * 12 < total; newer.active = page > 0; }
    }

    @Override public void render(GuiGraphics g, int mx, int my, float partial) {
        // The panels are drawn first and the widgets are drawn on top of them later in this
        // method.
        g.fill(0, 0, width, height, 0xEE061521); g.renderOutline(5, 5, width - 10, height - 10, 0xFF39B8C7);
        g.fill(8, 8, width - 8, 27, 0xFF0D3346); g.fill(8, 27, width - 8, 53, 0xFF123F52); g.fill(8, 55, width - 8, 101, 0xFF0A2737);
        g.drawString(font, title, 13, 15, 0xFF8AF9ED, false); g.drawString(font, total + " records · shared by everyone", Math.max(13, width - 207), 15, 0xFFB0D9E4, false);
        g.fill(left, contentY - 2, left + rail, height - 38, 0xFF0B2C3B); g.fill(contentX - 3, contentY - 2, width - 8, height - 38, 0x331C8C9A);
        // Only rows from listScroll up to visibleRows are drawn. Each row fills 22 px of its 24 px
        // step.
        int y = contentY + 2; for (int i = listScroll, max = Math.min(rows.size(), listScroll + visibleRows); i < max; i++) { CompoundTag row = rows.get(i); boolean chosen = selected.equals(row.getString("Id"));
            // A 2 px strip on the left of each row takes the category accent colour.
            g.fill(left + 3, y, left + rail - 4, y + 22, chosen ? 0xFF237B8E : 0xFF12485C); g.fill(left + 3, y, left + 5, y + 22, ScannerPalette.accent(row.getString("Category")));
            g.drawString(font, font.plainSubstrByWidth(row.getString("Name"), rail - 14), left + 7, y + 3, chosen ? 0xFFF0FFFC : 0xFFB7E6ED, false);
            g.drawString(font, font.plainSubstrByWidth(row.getString("Category").replace('_', ' ') + " · " + row.getString("DiscovererName"), rail - 14), left + 7, y + 13, 0xFF7AB9C5, false);
            y += 24;
        }
        if (rows.isEmpty()) g.drawWordWrap(font, Component.literal("No discoveries here yet. Hold use to scan life or terrain."), left + 8, contentY + 12, rail - 16, 0xFF8BABB7);
        // The thumb size follows the share of rows visible and is at least 12 px. With height 254
        // the track is 108; with 4 of 10 rows visible the thumb is 43 px, and at scroll 3 of 6 it
        // sits (108-43)*3/6 = 32 px down.
        if (rows.size() > visibleRows) { int track = height - contentY - 40, thumb = Math.max(12, track * visibleRows / rows.size()),
            ty = contentY + 2 + (track - thumb) * listScroll / Math.max(1, rows.size() - visibleRows); g.fill(left + rail - 3, contentY + 2, left + rail, contentY + 2 + track, 0xFF24505A); g.fill(left + rail - 3, ty, left + rail, ty + thumb, 0xFF81E9DC); }
        // The scissor clips the hologram to the content rectangle.
        if (preview != null) { g.enableScissor(contentX, contentY, contentX + contentW, contentY + contentH); preview.renderAt(g, mx, my, partial, contentX, contentY); g.disableScissor(); } else g.drawCenteredString(font, "Select a discovery to view its hologram", contentX + contentW / 2, contentY + 42, 0xFF8BABB7);
        // First holds epoch milliseconds and is formatted in the system time zone.
        if (!record.isEmpty()) { var date = DateTimeFormatter.ofPattern("dd MMM yyyy HH:mm").withZone(ZoneId.systemDefault()).format(Instant.ofEpochMilli(record.getLong("First")));
            g.drawString(font, font.plainSubstrByWidth("Discovered by " + record.getString("DiscovererName") + " · " + date, contentW), contentX, height - 37, 0xFF92C2C9, false);
            // Observer names are the values of the Observers compound, sorted and joined with
            // commas.
            var others = String.join(", ", record.getCompound("Observers").getAllKeys().stream().map(k -> record.getCompound("Observers").getString(k)).sorted().toList()); g.drawString(font, font.plainSubstrByWidth("Scanned by: " + others, contentW), contentX, height - 25, 0xFF76A0AE, false);
            // The tooltip covers the footer area right of contentX. For asteroid records the
            // rightmost 106 px are left out.
            if (mx >= contentX && my >= height - 39 && (!record.getString("Category").equals("asteroid") || mx < width - 106)) g.renderTooltip(font, font.split(Component.literal("Scanned by: " + others + (record.contains("RenamedBy") ? "\nShared name last changed by " + record.getString("RenamedBy") : "")), Math.min(270, width - 25)), mx, my);
        }
        if (!status.isBlank()) g.drawCenteredString(font, font.plainSubstrByWidth(status, width - 24), width / 2, height - 11, 0xFFFFBA88);
        // The widgets are drawn after the custom panels so they sit on top of them.
        for (GuiEventListener child : children()) if (child instanceof Renderable r) r.render(g, mx, my, partial);
        // Preview hover content is drawn last, above every widget.
        if (preview != null) preview.renderHover(g, mx, my);
    }

    @Override public boolean mouseClicked(double x, double y, int button) {
        // The hit zone is 10 px wide, wider than the 3 px bar drawn in render.
        if (button == 0 && rows.size() > visibleRows && x >= left + rail - 8 && x <= left + rail + 2 && y >= contentY + 2 && y < height - 38) {
            int track = height - contentY - 40, thumb = Math.max(12, track * visibleRows / rows.size());
            // Grabbing the thumb keeps the cursor's offset inside it. Clicking elsewhere on the
            // track centres the thumb on the cursor.
            double ty = contentY + 2 + (double) (track - thumb) * listScroll / (rows.size() - visibleRows); listGrab = y >= ty && y <= ty + thumb ? y - ty : thumb / 2.0;
            listDragging = true; setDragging(true); dragList(y); return true;
        }
        // The row index comes from the y offset divided by 24. selected is set before the reply
        // arrives, so the row is highlighted at once.
        if (button == 0 && x >= left && x < left + rail && y >= contentY + 2 && y < height - 38) { int index = listScroll + (int) (y - contentY - 2) / 24; if (index < rows.size()) { selected = rows.get(index).getString("Id"); DiscoveryClient.request(DiscoveryRequest.query("detail", selected, "", filter, order, page, revision)); return true; } }
        // Clicks the preview handles keep left-button drags flowing to it.
        if (preview != null && x >= contentX && y >= contentY && y < contentY + contentH && preview.mouseClicked(x, y, button)) { setDragging(button == 0); return true; }
        return super.mouseClicked(x, y, button);
    }
    /**
     * The thumb geometry here is the same as in render, and ScrollbarDrag maps the cursor and grab
     * offset to a row offset up to max.
     */
    private void dragList(double y) { int max = Math.max(0, rows.size() - visibleRows); int track = height - contentY - 40, thumb = Math.max(12, track * visibleRows / Math.max(1, rows.size())); listScroll = ScrollbarDrag.value(y, contentY + 2, track, thumb, listGrab, max); } int listScroll() { return listScroll; }
    /**
     * A list drag started on the scrollbar takes priority over the preview.
     */
    @Override public boolean mouseDragged(double x, double y, int button, double dx, double dy) { if (listDragging && button == 0) { dragList(y); return true; } if (preview != null && preview.mouseDragged(x, y, button, dx, dy)) return true; return super.mouseDragged(x, y, button, dx, dy); }
    @Override public boolean mouseReleased(double x, double y, int button) { listDragging = false; setDragging(false); if (preview != null) preview.mouseReleased(x, y, button); return super.mouseReleased(x, y, button); }
    /**
     * Over the rail each wheel unit moves one row, clamped to the scrollable range. Anywhere to
     * the right the wheel goes to the preview.
     */
    @Override public boolean mouseScrolled(double x, double y, double h, double v) { if (x < contentX) { listScroll = Math.clamp(listScroll - (int) v, 0, Math.max(0, rows.size() - visibleRows)); return true; } return preview != null && preview.mouseScrolled(x, y, h, v); }
}
