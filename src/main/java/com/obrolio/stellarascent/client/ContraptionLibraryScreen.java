/*
 * Draws the library panel and turns clicks into calls on ContraptionLibraryClient. It keeps no
 * library data of its own and reads entries, selected, status and busy from that class on each
 * frame and tick. The left half is a scrolling list of saved entries, and clicking a row sets the
 * shared selection. The right half holds the name field, the save, rename, delete, rotation and
 * paste buttons, and the cancel button. Which buttons are enabled is recomputed every tick from
 * the busy state, while the save target is fixed when the screen is built.
 */
package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.world.library.ContraptionLibraryFiles.Entry;

import java.util.UUID;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public final class ContraptionLibraryScreen extends Screen {
    /**
     * Contraption under the camera ray when the screen opened; null disables saving.
     */
    private final UUID target;
    private EditBox name;
    private Button save, paste, rename, delete, rotate, cancel;
    /**
     * scroll is the index of the first visible row; turns counts quarter turns in the range 0 to
     * 3.
     */
    private int left, top, w, h, listWidth, scroll, turns;

    public ContraptionLibraryScreen(UUID target) {
        super(Component.literal("Contraption Library"));
        this.target = target;
    }

    @Override protected void init() {
        // The panel is at most 610 by 340 and keeps a margin of at least 10 on each side in
        // smaller windows.
        w = Math.min(610, width - 20); h = Math.min(340, height - 20);
        left = (width - w) / 2; top = (height - h) / 2;
        listWidth = w / 2 - 10;
        // The right column starts 20 past the list, and its width rw fills the rest of the panel
        // less a 12-pixel inset.
        int x = left + listWidth + 20, rw = w - listWidth - 32;
        // init runs again on resize and after the confirm screen, rebuilding every widget; the
        // typed name is kept across the rebuild.
        String draft = name == null ? null : name.getValue();
        name = new EditBox(font, x, top + 54, rw, 20, Component.literal("Contraption name"));
        name.setMaxLength(64); name.setHint(Component.literal("Name your contraption"));
        addRenderableWidget(name);
        save = button("Save targeted", x, top + 83, rw,
                () -> ContraptionLibraryClient.save(target, name.getValue()));
        save.setTooltip(Tooltip.create(Component.literal("Save a new copy of the assembled contraption you were looking at when opening this library.")));
        rename = button("Rename", x, top + 107, (rw - 4) / 2, () -> {
            var e = entry(); if (e != null) ContraptionLibraryClient.rename(e.id(), name.getValue());
        });
        rotate = button("Rotation: 0°", x, top + 137, rw, () -> {
            // Cycles the rotation 0, 1, 2, 3, then back to 0, and the label shows 90 degrees per
            // turn (3 turns shows 270°).
            turns = (turns + 1) % 4; rotate.setMessage(Component.literal("Rotation: " + turns * 90 + "°"));
        });
        paste = button("Paste selected", x, top + 161, rw, () -> ContraptionLibraryClient.paste(entry(), turns));
        paste.setTooltip(Tooltip.create(Component.literal("Place a new assembled copy where you are aiming. Aim into clear space or at a clear surface before opening the library.")));
        delete = button("Delete", x + (rw + 4) / 2, top + 107, (rw - 4) / 2, () -> {
            var e = entry(); if (e == null) return;
            // The confirm callback returns to this screen before deleting, so the later refresh
            // finds this screen open.
            minecraft.setScreen(new ConfirmScreen(yes -> {
                minecraft.setScreen(this);
                if (yes) ContraptionLibraryClient.delete(e.id());
            }, Component.literal("Delete " + e.summary().name() + "?"),
                    Component.literal("Removes this saved copy from the library. Placed contraptions are unaffected.")));
        });
        cancel = button("Cancel spawn", left + 12, top + h - 27, 112,
                ContraptionLibraryClient::cancelSpawn);
        button("Done", left + w - 80, top + h - 27, 68, this::onClose);
        // Selection is applied before the draft is restored, so text typed before a rebuild wins
        // over the selected entry's name.
        refreshSelection();
        if (draft != null) name.setValue(draft);
    }

    private Button button(String text, int x, int y, int width, Runnable action) {
        return addRenderableWidget(Button.builder(Component.literal(text), b -> action.run())
                .bounds(x, y, width, 20).build());
    }

    /**
     * Null when nothing is selected or the selected id is not in the current list.
     */
    Entry entry() {
        return ContraptionLibraryClient.entries.stream()
                .filter(e -> e.id().equals(ContraptionLibraryClient.selected)).findFirst().orElse(null);
    }

    void refreshSelection() {
        if (name == null) return;
        // Selecting an entry copies its name into the field, ready for a rename.
        var e = entry(); if (e != null) name.setValue(e.summary().name());
        // Clamps scroll after the list shrinks: with 10 entries and 6 visible rows, scroll may
        // range from 0 to 4.
        scroll = Math.clamp(scroll, 0, Math.max(0, ContraptionLibraryClient.entries.size() - visibleRows()));
    }

    /**
     * Rows are 34 pixels tall with 100 reserved for the rest of the panel; h = 340 gives 240 / 34
     * = 7 rows, and at least one row is always shown.
     */
    private int visibleRows() { return Math.max(1, (h - 100) / 34); }

    @Override public void tick() {
        // Cancel is shown during any operation but clickable only while a paste can be cancelled.
        cancel.visible = ContraptionLibraryClient.busy;
        cancel.active = ContraptionLibraryClient.canCancel();
        boolean ready = !ContraptionLibraryClient.busy;
        save.active = ready && target != null && !name.getValue().isBlank();
        paste.active = ready && entry() != null;
        // Rename needs a selection, no busy state and a non-blank name.
        rename.active = paste.active && !name.getValue().isBlank();
        delete.active = paste.active;
        rotate.active = ready;
        name.setEditable(ready);
    }

    @Override public void render(GuiGraphics g, int mx, int my, float partial) {
        renderBackground(g, mx, my, partial);
        g.fill(left, top, left + w, top + h, 0xf2192531);
        g.fill(left, top, left + w, top + 3, 0xff70d7e0);
        g.drawString(font, title, left + 12, top + 12, 0xffe2f7fa, false);
        g.drawString(font, "Saved on this installation · shared by your worlds", left + 12, top + 27, 0xff9dacb9, false);
        int lx = left + 10, ly = top + 49, bottom = ly + visibleRows() * 34;
        g.fill(lx, ly, lx + listWidth, bottom, 0xff101922);
        var entries = ContraptionLibraryClient.entries;
        // Stops at the visible row count or the end of the list, whichever comes first.
        for (int row = 0; row < visibleRows() && row + scroll < entries.size(); row++) {
            var e = entries.get(row + scroll); int y = ly + row * 34;
            if (e.id().equals(ContraptionLibraryClient.selected)) {
                g.fill(lx + 1, y + 1, lx + listWidth - 5, y + 33, 0xff305364);
            }
            // Long names are cut to the list width minus padding and the scrollbar.
            g.drawString(font, font.plainSubstrByWidth(e.summary().name(), listWidth - 18),
                    lx + 7, y + 6, 0xffe8f2f5, false);
            g.drawString(font, e.summary().blocks() + " blocks · " + e.summary().parts() + " bodies",
                    lx + 7, y + 20, 0xff9eb4bd, false);
        }
        if (entries.isEmpty()) g.drawWordWrap(font, Component.literal(
                "No saved contraptions yet. Aim at an assembled creation, reopen this tool, and save it."),
                lx + 8, ly + 12, listWidth - 18, 0xff9eb4bd);
        if (entries.size() > visibleRows()) {
            // The thumb size is proportional to the visible share of the list, with a minimum of
            // 10. With 20 entries, 7 rows and a 238-pixel track, it is 238 * 7 / 20 = 83.
            int track = bottom - ly, thumb = Math.max(10, track * visibleRows() / entries.size());
            // The divisor is positive because this branch needs more entries than rows; at the
            // largest scroll the thumb sits at the track bottom.
            int sy = ly + (track - thumb) * scroll / (entries.size() - visibleRows());
            g.fill(lx + listWidth - 4, ly, lx + listWidth - 1, bottom, 0xff263946);
            g.fill(lx + listWidth - 4, sy, lx + listWidth - 1, sy + thumb, 0xff70d7e0);
        }
        int rx = left + listWidth + 20;
        g.drawString(font, target == null ? "No contraption targeted" : "Contraption ready to save",
                rx, top + 42, target == null ? 0xffcfaf83 : 0xff87d8b5, false);
        var e = entry();
        // Block dimensions are drawn only on panels taller than 295, where they sit above the
        // status text at top + h - 62.
        if (e != null && h > 295) g.drawString(font, e.summary().x() + " × " + e.summary().y()
                + " × " + e.summary().z() + " blocks", rx, top + 214, 0xff9eb4bd, false);
        g.drawWordWrap(font, Component.literal(ContraptionLibraryClient.status),
                left + 12, top + h - 62, w - 24, 0xffb7d7db);
        // Widgets are drawn after the panel fills so they appear on top of them.
        for (var widget : children()) if (widget instanceof Renderable renderable) {
            renderable.render(g, mx, my, partial);
        }
    }

    @Override public boolean mouseClicked(double x, double y, int button) {
        // Row clicks are ignored while busy, so the selection cannot change under a running
        // operation.
        if (button == 0 && !ContraptionLibraryClient.busy && x >= left + 10 && x < left + 10 + listWidth
                && y >= top + 49 && y < top + 49 + visibleRows() * 34) {
            // Maps the click to an entry: 40 pixels below the list top with scroll 2 gives 2 + 40
            // / 34 = 3.
            int i = scroll + (int) (y - top - 49) / 34;
            if (i < ContraptionLibraryClient.entries.size()) {
                ContraptionLibraryClient.selected = ContraptionLibraryClient.entries.get(i).id();
                refreshSelection(); return true;
            }
        }
        return super.mouseClicked(x, y, button);
    }

    @Override public boolean mouseScrolled(double x, double y, double horizontal, double vertical) {
        // Scrolling anywhere left of the right column moves the list by exactly one row per event,
        // whatever the wheel delta.
        if (x < left + listWidth + 20) {
            scroll = Math.clamp(scroll - (int) Math.signum(vertical), 0,
                    Math.max(0, ContraptionLibraryClient.entries.size() - visibleRows()));
            return true;
        }
        return super.mouseScrolled(x, y, horizontal, vertical);
    }

    /**
     * Leaving this screen, including switching to the delete confirmation, asks to cancel;
     * cancelSpawn does nothing unless a paste is cancellable.
     */
    @Override public void removed() { ContraptionLibraryClient.cancelSpawn(); super.removed(); }
    /**
     * The game keeps running while the library is open.
     */
    @Override public boolean isPauseScreen() { return false; }
}
