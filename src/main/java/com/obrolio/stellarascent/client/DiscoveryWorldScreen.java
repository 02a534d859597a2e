/*
 * Lists the worlds the parent DiscoveryScreen received, narrows them by a live text search, and
 * shows them as a scrollable list. Clicking a row, or All worlds with an empty id, calls
 * parent.selectWorld, which switches back to the parent. Back and onClose return to the parent
 * without changing its filter. The filtered list is rebuilt from the search text on each render,
 * click and drag, so scroll is clamped every frame.
 */
package com.obrolio.stellarascent.client;

import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;

final class DiscoveryWorldScreen extends Screen {
    private final DiscoveryScreen parent; private final List<CompoundTag> worlds; private final String selected;
    private boolean scrolling; private double grab; private String search = ""; private int scroll, left, w, count;
    /**
     * List.copyOf gives this screen a fixed snapshot, so later page replies to the parent do not
     * change it.
     */
    DiscoveryWorldScreen(DiscoveryScreen parent, List<CompoundTag> worlds, String selected) { super(Component.literal("DISCOVERIES / CHOOSE WORLD")); this.parent = parent; this.worlds = List.copyOf(worlds); this.selected = selected; }
    @Override public boolean isPauseScreen() { return false; }
    @Override protected void init() {
        // Rows step 25 px from y = 92. Height 254 gives (254-112)/25 = 5 visible rows, and there
        // is always at least one.
        w = Math.min(420, width - 32); left = (width - w) / 2; count = Math.max(1, (height - 112) / 25);
        // A new search jumps back to the top.
        var input = addRenderableWidget(new EditBox(font, left, 39, w, 20, Component.literal("Find world"))); input.setHint(Component.literal("Search planet, moon, star or asteroid name")); input.setValue(search); input.setResponder(s -> { search = s; scroll = 0; });
        addRenderableWidget(Button.builder(Component.literal("All worlds"), b -> parent.selectWorld("")).bounds(left, 65, w / 2 - 3, 20).build());
        addRenderableWidget(Button.builder(Component.literal("Back"), b -> onClose()).bounds(left + w / 2 + 3, 65, w / 2 - 3, 20).build());
    }
    /**
     * Matching ignores case and checks the name or the category. An empty query matches every
     * world.
     */
    private List<CompoundTag> filtered() { String q = search.toLowerCase(Locale.ROOT); return worlds.stream().filter(t -> t.getString("Name").toLowerCase(Locale.ROOT).contains(q) || t.getString("Category").toLowerCase(Locale.ROOT).contains(q)).toList(); }
    @Override public void render(GuiGraphics g, int mx, int my, float partial) {
        // The scroll is clamped each frame because a narrower search can shrink the list below the
        // current offset.
        g.fill(0, 0, width, height, 0xF003111B); g.drawCenteredString(font, title, width / 2, 18, 0xFF8AF9ED); var rows = filtered(); scroll = Math.clamp(scroll, 0, Math.max(0, rows.size() - count));
        for (int i = scroll, max = Math.min(rows.size(), scroll + count); i < max; i++) { CompoundTag row = rows.get(i); int y = 92 + (i - scroll) * 25; g.fill(left, y, left + w - 8, y + 23, row.getString("Id").equals(selected) ? 0xFF245566 : 0xFF10313F); g.drawString(font, font.plainSubstrByWidth(row.getString("Name"), w - 22), left + 7, y + 3, 0xFFDDFFFB, false); g.drawString(font, row.getString("Category").replace('_', ' '), left + 7, y + 13, 0xFF79A9B7, false); }
        if (rows.isEmpty()) g.drawCenteredString(font, "No recorded worlds match this search", width / 2, 106, 0xFF9CBBC7);
        // With 5 visible of 20 rows the track is 125 px and the thumb 31 px; at the last offset,
        // 15, it sits 94 px down, at y = 186.
        if (rows.size() > count) { int h = count * 25, thumb = Math.max(12, h * count / rows.size()), y = 92 + (h - thumb) * scroll / (rows.size() - count); g.fill(left + w - 5, 92, left + w, 92 + h, 0xFF24505A); g.fill(left + w - 5, y, left + w, y + thumb, 0xFF81E9DC); }
        for (GuiEventListener child : children()) if (child instanceof Renderable r) r.render(g, mx, my, partial);
    }
    @Override public boolean mouseClicked(double x, double y, int button) {
        var rows = filtered();
        // Grabbing the thumb keeps the offset inside it, and clicking the track centres the thumb
        // on the cursor, as in the parent's list.
        if (button == 0 && rows.size() > count && x >= left + w - 9 && x <= left + w + 2 && y >= 92 && y < 92 + count * 25) { int h = count * 25, thumb = Math.max(12, h * count / rows.size()); double ty = 92.0 + (double) (h - thumb) * scroll / (rows.size() - count); grab = y >= ty && y <= ty + thumb ? y - ty : thumb / 2.0; scrolling = true; setDragging(true); drag(y); return true; }
        // The row index is the y offset divided by 25 plus scroll, taken from the same filtered
        // order that render draws.
        if (button == 0 && x >= left && x < left + w - 8 && y >= 92 && y < 92 + count * 25) { var list = filtered(); int i = scroll + (int) (y - 92) / 25; if (i < list.size()) { parent.selectWorld(list.get(i).getString("Id")); return true; } }
        return super.mouseClicked(x, y, button);
    }
    /**
     * The thumb geometry matches render. Math.max(1, total) keeps the division defined when
     * nothing matches.
     */
    private void drag(double y) { int total = filtered().size(), h = count * 25, thumb = Math.max(12, h * count / Math.max(1, total)); scroll = ScrollbarDrag.value(y, 92, h, thumb, grab, Math.max(0, total - count)); }
    @Override public boolean mouseDragged(double x, double y, int button, double dx, double dy) { if (scrolling && button == 0) { drag(y); return true; } return super.mouseDragged(x, y, button, dx, dy); }
    @Override public boolean mouseReleased(double x, double y, int button) { scrolling = false; setDragging(false); return super.mouseReleased(x, y, button); }
    /**
     * One wheel unit moves one row, clamped to the filtered range.
     */
    @Override public boolean mouseScrolled(double x, double y, double horizontal, double vertical) { scroll = Math.clamp(scroll - (int) vertical, 0, Math.max(0, filtered().size() - count)); return true; }
    /**
     * Closing returns to the parent screen instead of leaving the GUI.
     */
    @Override public void onClose() { minecraft.setScreen(parent); }
}
