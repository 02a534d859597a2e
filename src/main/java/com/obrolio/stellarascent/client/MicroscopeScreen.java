/*
 * Shows a DNA sample as a zoomable, draggable cell picture beside a list of its traits, and lets
 * the player identify a trait by holding the pointer on its structure. Both each tick and each
 * frame, sample rereads the item in slot 0. When the DNA changes it rebuilds the cell, canvas and
 * icons, and it flashes any trait the item newly lists as known. Mouse, wheel, key and button
 * input drive the shared MicroscopeCamera, and renderBg advances it by real elapsed time before
 * drawing with the same world-to-screen mapping that hit testing uses. Focus requests reach the
 * menu as button clicks: a structure index to start and 1023 to stop, with requested holding the
 * one outstanding.
 */
package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.world.genetics.CellMorphology;
import com.obrolio.stellarascent.world.genetics.DnaItem;
import com.obrolio.stellarascent.world.genetics.Genomes;
import com.obrolio.stellarascent.world.genetics.MicroscopeMenu;
import com.obrolio.stellarascent.world.genetics.MicroscopeStudy;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

public final class MicroscopeScreen extends AbstractContainerScreen<MicroscopeMenu> {
    /**
     * The view is the clipped cell area and the list is the trait column, both in pixels from
     * leftPos/topPos; the list shows up to 7 rows of 28 pixels, starting 3 pixels down.
     */
    static final int VIEW_X = 12, VIEW_Y = 50, VIEW_W = 354, VIEW_H = 202, LIST_X = 378, LIST_W = 170;
    static final double SCALE = 0.30606060606060603;
    /**
     * This is the lowest camera zoom at which hovering a structure may start identification;
     * containerTick and the status text both check it.
     */
    static final double IDENTIFY_ZOOM = 2.6;
    final MicroscopeCamera camera = new MicroscopeCamera();
    CellMorphology.Cell cell;
    private CellCanvas canvas;
    private CompoundTag dna = new CompoundTag();
    private List<MicroscopeStudy.Trait> traits = List.of();
    private List<CellCanvas> icons = List.of();
    private Set<String> known = Set.of();
    /**
     * hover is the structure under the pointer this frame, requested is the index last sent to the
     * menu, and flashIndex is the trait just identified; -1 means none for each.
     */
    private int scroll, hover = -1, requested = -1, flashIndex = -1;
    /**
     * flash falls from 1 to 0 and drives the highlight ring, the row colour and the status
     * override.
     */
    private double mouseX, mouseY, flash;
    /**
     * down is set by a press inside the view; dragged is set once the pointer has moved more than
     * 3 pixels, and while it is set containerTick sends no focus requests.
     */
    private boolean down, dragged;
    private double startX, startY;
    private long frameTime;

    public MicroscopeScreen(MicroscopeMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        imageWidth = 560;
        imageHeight = 364;
        inventoryLabelX = 194;
        inventoryLabelY = 258;
    }

    @Override protected void init() {
        super.init();
        // Starting the frame clock here keeps the first frame's dt from counting time before the
        // screen opened.
        frameTime = System.nanoTime();
        addRenderableWidget(Button.builder(Component.literal("Reset view"), b -> camera.reset()).bounds(leftPos + 16, topPos + 263, 100, 20).build());
        // An offset of 0,0 anchors the view centre, so button zoom keeps the centred point still.
        addRenderableWidget(Button.builder(Component.literal("−"), b -> camera.zoomAt(-1, 0, 0, SCALE)).bounds(leftPos + 121, topPos + 263, 26, 20).build());
        addRenderableWidget(Button.builder(Component.literal("+"), b -> camera.zoomAt(1, 0, 0, SCALE)).bounds(leftPos + 152, topPos + 263, 26, 20).build());
    }

    private void sample() {
        ItemStack stack = menu.getSlot(0).getItem();
        CompoundTag next = DnaItem.data(stack);
        // Only a changed DNA tag rebuilds state; an unchanged tag goes straight to the discovery
        // check.
        if (!next.equals(dna)) {
            // Any outstanding focus is cancelled before the trait list it indexed is replaced.
            stopFocus();
            dna = next;
            traits = MicroscopeStudy.traits(dna);
            scroll = 0;
            hover = flashIndex = -1;
            flash = 0;
            camera.reset();
            // reset only sets targets, so the live position and zoom are also snapped to keep the
            // view from easing across from the old sample.
            camera.x = camera.y = 0;
            camera.zoom = 1;
            // Invalid DNA gives no cell, but traits and icons are still built from the tag.
            cell = Genomes.valid(dna)
                    ? CellMorphology.create(MicroscopeStudy.seed(dna), dna.getString("Kind").equals("plant"),
                    traits.stream().map(MicroscopeStudy.Trait::id).toList()) : null;
            canvas = cell == null ? null : new CellCanvas(cell);
            icons = traits.stream().map(t -> CellCanvas.icon(CellMorphology.style(t.id()))).toList();
            // Seeding known from the new stack keeps traits it already lists from flashing as
            // fresh discoveries.
            known = MicroscopeStudy.known(stack);
        }
        Set<String> found = MicroscopeStudy.known(stack);
        for (int i = 0; i < traits.size(); i++) {
            // A trait present now but absent on the last call is a new identification; if there
            // are several, the last one gets the flash.
            if (found.contains(traits.get(i).id()) && !known.contains(traits.get(i).id())) {
                flashIndex = i;
                flash = 1;
                // Scrolls so the found row sits fourth from the top where possible: with 10 traits
                // and i = 8 this gives clamp(5, 0, 3) = 3.
                scroll = Math.clamp(i - 3, 0, Math.max(0, traits.size() - 7));
                // The request is dropped locally without sending button 1023.
                requested = -1;
            }
        }
        known = found;
    }

    private boolean field(double x, double y) {
        return x >= leftPos + VIEW_X && x < leftPos + VIEW_X + VIEW_W && y >= topPos + VIEW_Y && y < topPos + VIEW_Y + VIEW_H;
    }

    /**
     * Returns the index of the first structure within 24 world units of the pointer, or -1 outside
     * the view or with no cell. The pointer is first taken relative to the view centre, matching
     * how renderBg centres the canvas.
     */
    private int structure(double mx, double my) {
        if (cell == null || !field(mx, my)) return -1;
        double wx = camera.worldX(mx - (leftPos + VIEW_X + VIEW_W / 2.0), SCALE);
        double wy = camera.worldY(my - (topPos + VIEW_Y + VIEW_H / 2.0), SCALE);
        for (int i = 0; i < cell.structures().size(); i++) {
            CellMorphology.Structure s = cell.structures().get(i);
            if (Math.hypot(wx - s.x(), wy - s.y()) <= 24) return i;
        }
        return -1;
    }

    @Override protected void containerTick() {
        super.containerTick();
        sample();
        int focus = structure(mouseX, mouseY);
        // Focus is dropped while dragging, while the window is inactive, below IDENTIFY_ZOOM, off
        // any structure, or on a trait already known. The trait lookup uses the structure index
        // directly, so structure i and trait i are treated as the same trait.
        if (dragged || !minecraft.isWindowActive() || camera.zoom < IDENTIFY_ZOOM
                || focus < 0 || known.contains(traits.get(focus).id())) focus = -1;
        // Clicks are sent only on a change, so resting on one structure sends a single start;
        // moving to another sends a stop and then a new start.
        if (focus != requested) {
            stopFocus();
            if (focus >= 0) {
                requested = focus;
                minecraft.gameMode.handleInventoryButtonClick(menu.containerId, focus);
            }
        }
    }

    private void stopFocus() {
        // The null guards let this run without a client game mode; a stop click is sent only while
        // a request is outstanding.
        if (requested >= 0 && minecraft != null && minecraft.gameMode != null) {
            // button id 1023 tells the menu to stop focusing
            minecraft.gameMode.handleInventoryButtonClick(menu.containerId, 1023);
        }
        requested = -1;
    }

    /**
     * Closing the screen cancels any focus still running.
     */
    @Override public void removed() {
        stopFocus();
        super.removed();
    }

    @Override protected void renderBg(GuiGraphics g, float partial, int mx, int my) {
        sample();
        mouseX = mx;
        mouseY = my;
        long now = System.nanoTime();
        // dt is real seconds since the last frame; camera.step caps it at 0.1.
        double dt = frameTime == 0 ? 0 : (now - frameTime) / 1_000_000_000.0;
        frameTime = now;
        camera.step(dt, SCALE);
        // At 0.65 per second, a full flash fades out in about 1.5 seconds.
        flash = Math.max(0, flash - dt * 0.65);
        hover = structure(mx, my);
        int x = leftPos, y = topPos;
        g.fill(x, y, x + imageWidth, y + imageHeight, 0xFF0C222E);
        g.fill(x + 1, y + 1, x + imageWidth - 1, y + 2, 0xFF56CFC5);
        g.fill(x + 8, y + 8, x + 40, y + 40, 0xFF183E4A);
        g.fill(x + VIEW_X - 1, y + VIEW_Y - 1, x + VIEW_X + VIEW_W + 1, y + VIEW_Y + VIEW_H + 1, 0xFF315C68);
        g.fill(x + VIEW_X, y + VIEW_Y, x + VIEW_X + VIEW_W, y + VIEW_Y + VIEW_H, 0xFF06131F);
        g.fill(x + LIST_X, y + VIEW_Y, x + LIST_X + LIST_W, y + VIEW_Y + VIEW_H, 0xFF091A27);
        for (Slot slot : menu.slots) {
            g.fill(x + slot.x - 1, y + slot.y - 1, x + slot.x + 17, y + slot.y + 17, 0xFF346664);
            g.fill(x + slot.x, y + slot.y, x + slot.x + 16, y + slot.y + 16, 0xFF133C3A);
        }
        g.enableScissor(x + VIEW_X, y + VIEW_Y, x + VIEW_X + VIEW_W, y + VIEW_Y + VIEW_H);
        if (canvas != null) {
            g.pose().pushPose();
            // The canvas is centred, scaled by SCALE·zoom, then shifted by the camera, which is
            // the inverse of worldX/worldY, so canvas coordinates are world units.
            g.pose().translate(x + VIEW_X + VIEW_W / 2.0, y + VIEW_Y + VIEW_H / 2.0, 0);
            float scale = (float) (SCALE * camera.zoom);
            g.pose().scale(scale, scale, 1);
            g.pose().translate(-camera.x, -camera.y, 0);
            canvas.draw(g);
            g.pose().popPose();
            if (hover >= 0) {
                CellMorphology.Structure at = cell.structures().get(hover);
                // Rings are drawn after popPose, so the same mapping is applied by hand: screen =
                // view centre + (world − camera)·SCALE·zoom.
                double px = x + VIEW_X + VIEW_W / 2.0 + (at.x() - camera.x) * SCALE * camera.zoom;
                double py = y + VIEW_Y + VIEW_H / 2.0 + (at.y() - camera.y) * SCALE * camera.zoom;
                double radius = 28 * SCALE * camera.zoom;
                CellCanvas.ring(g, px, py, radius, 1, 0x997A9CAA);
                // focusTicks over 40 reaches 1 after 40 ticks, which is two seconds at Minecraft's
                // 20 ticks per second and matches the on-screen hint.
                if (menu.focused() == hover) CellCanvas.ring(g, px, py, radius, menu.focusTicks() / 40.0, 0xFF91FFE1);
                if (known.contains(at.trait())) CellCanvas.ring(g, px, py, radius, .999, 0xFF71DFC8);
            }
            if (flash > 0 && flashIndex >= 0) {
                CellMorphology.Structure at = cell.structures().get(flashIndex);
                double px = x + VIEW_X + VIEW_W / 2.0 + (at.x() - camera.x) * SCALE * camera.zoom;
                double py = y + VIEW_Y + VIEW_H / 2.0 + (at.y() - camera.y) * SCALE * camera.zoom;
                // The radius grows from 31 to 54 world units as flash falls, and the alpha is
                // flash·220 in the top byte: flash 0.5 gives radius 42.5 and alpha 110.
                CellCanvas.ring(g, px, py, (31 + (1 - flash) * 23) * SCALE * camera.zoom, 1,
                        ((int) (flash * 220) << 24) | 0x9cffe1);
            }
        }
        // Batched drawing is flushed while the scissor is still set, so it is clipped to the view.
        g.flush();
        g.disableScissor();
        g.fill(x + VIEW_X + 5, y + VIEW_Y + 5, x + VIEW_X + 54, y + VIEW_Y + 19, 0xC8061521);
        g.drawString(font, String.format(Locale.ROOT, "%.1f×", camera.zoom),
                x + VIEW_X + 10, y + VIEW_Y + 8, 0xFFA4D6D9, false);
        // The status takes the first match: no cell, no hover, a known hovered trait (shown by its
        // label), too little zoom, or else the hold hint; a live flash overrides them all.
        String status = cell == null ? "Insert DNA into the sample slot"
                : hover < 0 ? "Explore the cell"
                : known.contains(traits.get(hover).id()) ? traits.get(hover).label()
                : camera.zoom < IDENTIFY_ZOOM ? "Zoom in to identify this structure"
                : "Keep the pointer here to identify";
        if (flash > 0 && flashIndex >= 0) status = "Identified: " + traits.get(flashIndex).label();
        g.fill(x + VIEW_X, y + VIEW_Y + VIEW_H - 20, x + VIEW_X + VIEW_W, y + VIEW_Y + VIEW_H, 0xDD071723);
        g.drawString(font, font.plainSubstrByWidth(status, VIEW_W - 16),
                x + VIEW_X + 8, y + VIEW_Y + VIEW_H - 13,
                flash > 0 ? 0xFFAAFFDA : 0xFFA2C5CF, false);
        if (cell == null) {
            g.drawCenteredString(font, "A world inside a cell", x + VIEW_X + VIEW_W / 2, y + VIEW_Y + 83, 0xFF91BDC8);
            g.drawCenteredString(font, "Insert a DNA sample to begin", x + VIEW_X + VIEW_W / 2,
                    y + VIEW_Y + 101, 0xFF567D8E);
        }
        rows(g, mx, my);
        g.fill(x + LIST_X, y + 264, x + LIST_X + LIST_W, y + 350, 0xFF112D39);
        if (cell != null) {
            g.drawString(font, cell.plant() ? "PLANT CELL" : "ALIEN CELL",
                    x + LIST_X + 8, y + 272, 0xFF7CDBCB, false);
            // Plants show Height from the DNA tag, and other kinds show BodyScale.
            g.drawString(font, String.format(Locale.ROOT, "Size: %.2f×",
                            dna.getDouble(cell.plant() ? "Height" : "BodyScale")),
                    x + LIST_X + 8, y + 290, 0xFFC5DEE1, false);
            g.drawString(font, known.size() == traits.size() ? "Sample fully identified"
                            : "Keep exploring the cell", x + LIST_X + 8, y + 308, 0xFF9BB9C6, false);
            g.drawString(font, "Hover for sample details", x + LIST_X + 8, y + 332, 0xFF628697, false);
        }
    }

    private void rows(GuiGraphics g, int mx, int my) {
        int x = leftPos + LIST_X, y = topPos + VIEW_Y;
        // This keeps scroll within 0..size−7, or at 0 with 7 or fewer traits, so at most 7 rows
        // starting at scroll are drawn.
        scroll = Math.clamp(scroll, 0, Math.max(0, traits.size() - 7));
        for (int i = scroll; i < Math.min(traits.size(), scroll + 7); i++) {
            int yy = y + 3 + (i - scroll) * 28;
            boolean found = known.contains(traits.get(i).id());
            g.fill(x + 3, yy, x + LIST_W - 7, yy + 26,
                    i == flashIndex && flash > 0 ? 0xFF285749 : i % 2 == 0 ? 0xFF112C38 : 0xFF0D2431);
            if (found) {
                g.pose().pushPose();
                g.pose().translate(x + 16, yy + 13, 0);
                g.pose().scale(.44f, .44f, 1);
                // icons line up with traits by index, as built in sample.
                icons.get(i).draw(g);
                g.pose().popPose();
            } else g.drawString(font, "?", x + 13, yy + 9, 0xFF573386, false);
            g.drawString(font, font.plainSubstrByWidth(found ? traits.get(i).label() : "Unknown trait", 130),
                    x + 31, yy + 5, found ? 0xFFC3F1DD : 0xFF7A95A5, false);
            g.drawString(font, font.plainSubstrByWidth(found ? "Click to locate" : "Explore the cell", 130),
                    x + 31, yy + 16, found ? 0xFF668F88 : 0xFF476578, false);
        }
        if (traits.isEmpty()) g.drawString(font,
                cell == null ? "Waiting for a sample" : "No active traits", x + 10, y + 12, 0xFF7394A4, false);
        if (traits.size() > 7) {
            // The thumb is 7/size of the 190-pixel track, at least 12 pixels, and its top moves
            // linearly with scroll: 14 traits give a 95-pixel thumb.
            int h = Math.max(12, (VIEW_H - 12) * 7 / traits.size());
            int sy = y + 5 + (VIEW_H - 12 - h) * scroll / (traits.size() - 7);
            g.fill(x + LIST_W - 4, y + 5, x + LIST_W - 2, y + VIEW_H - 7, 0xFF193746);
            g.fill(x + LIST_W - 4, sy, x + LIST_W - 2, sy + h, 0xFF67BDAE);
        }
    }

    @Override protected void renderLabels(GuiGraphics g, int mx, int my) {
        g.drawString(font, "MICROSCOPE", 46, 11, 0xFFB3F4E5, false);
        g.drawString(font, font.plainSubstrByWidth(cell == null ? "Sample chamber" : Genomes.name(dna), 306),
                46, 27, 0xFF809EAE, false);
        g.drawString(font, "Discovered " + known.size() + " / " + traits.size() + " traits",
                LIST_X, 32, 0xFF8EE3CD, false);
        g.drawString(font, playerInventoryTitle, inventoryLabelX, inventoryLabelY, 0xFF7B9EAE, false);
        g.drawString(font, "Drag to move", 16, 294, 0xFFA5CBD1, false);
        g.drawString(font, "Scroll to zoom", 16, 308, 0xFFA5CBD1, false);
        g.drawString(font, "Focus on a structure for 2s", 16, 322, 0xFFA5CBD1, false);
        g.drawString(font, "R: reset  ·  +/−: zoom", 16, 342, 0xFF587C8E, false);
    }

    @Override public void render(GuiGraphics g, int mx, int my, float partial) {
        super.render(g, mx, my, partial);
        renderTooltip(g, mx, my);
        if (mx >= leftPos + LIST_X && mx < leftPos + LIST_X + LIST_W
                && my >= topPos + VIEW_Y && my < topPos + VIEW_Y + VIEW_H - 6) {
            // The row comes from the pointer's height in 28-pixel steps below the list top plus 3,
            // offset by scroll; only known traits get a tooltip.
            int row = scroll + (my - topPos - VIEW_Y - 3) / 28;
            if (row >= 0 && row < traits.size() && known.contains(traits.get(row).id())) {
                g.renderComponentTooltip(font, List.of(Component.literal(traits.get(row).label()),
                        Component.literal(traits.get(row).help())), mx, my);
            }
        }
        if (cell != null && mx >= leftPos + LIST_X && mx < leftPos + LIST_X + LIST_W
                && my >= topPos + 264 && my < topPos + 350) {
            ArrayList<Component> details = new ArrayList<>();
            details.add(Component.literal(Genomes.name(dna)));
            CompoundTag stats = dna.getCompound("Stats");
            // Stats keys are sorted and shown by the text after the last dot, with underscores as
            // spaces and two decimals: a key a.b_c holding 1.5 reads "b c: 1.50".
            for (String key : new TreeSet<>(stats.getAllKeys())) {
                details.add(Component.literal(key.substring(key.lastIndexOf('.') + 1)
                        .replace('_', ' ') + ": "
                        + String.format(Locale.ROOT, "%.2f", stats.getDouble(key))));
            }
            if (dna.contains("Mutation")) details.add(Component.literal(dna.getString("Mutation")));
            if (dna.contains("Parents")) details.add(Component.literal("Parents: " + dna.getString("Parents")));
            g.renderComponentTooltip(font, details, mx, my);
        }
    }

    @Override public boolean mouseScrolled(double x, double y, double horizontal, double vertical) {
        if (field(x, y) && cell != null) {
            stopFocus();
            // The pointer's offset from the view centre is the zoom anchor, so the point under the
            // cursor stays put.
            camera.zoomAt(vertical, x - (leftPos + VIEW_X + VIEW_W / 2.0),
                    y - (topPos + VIEW_Y + VIEW_H / 2.0), SCALE);
            return true;
        }
        if (x >= leftPos + LIST_X && x < leftPos + LIST_X + LIST_W
                && y >= topPos + VIEW_Y && y < topPos + VIEW_Y + VIEW_H) {
            // The list moves one row per wheel event whatever its size, since only the sign is
            // used.
            scroll = Math.clamp(scroll - (int) Math.signum(vertical), 0, Math.max(0, traits.size() - 7));
            return true;
        }
        return super.mouseScrolled(x, y, horizontal, vertical);
    }

    @Override public boolean mouseClicked(double x, double y, int button) {
        // A left or right press in the view starts a possible drag and returns true, so the base
        // screen does not handle it.
        if ((button == 0 || button == 1) && field(x, y) && cell != null) {
            down = true;
            dragged = false;
            startX = x;
            startY = y;
            return true;
        }
        if (button == 0 && x >= leftPos + LIST_X && x < leftPos + LIST_X + LIST_W
                && y >= topPos + VIEW_Y && y < topPos + VIEW_Y + VIEW_H - 6) {
            // This uses the same row arithmetic as the tooltip in render.
            int index = scroll + (int) (y - topPos - VIEW_Y - 3) / 28;
            if (index >= 0 && index < traits.size() && known.contains(traits.get(index).id())) {
                // The structure at the trait's index is centred, and focus raises the zoom to at
                // least 3.4, above IDENTIFY_ZOOM.
                CellMorphology.Structure at = cell.structures().get(index);
                stopFocus();
                camera.focus(at.x(), at.y());
                return true;
            }
        }
        return super.mouseClicked(x, y, button);
    }

    @Override public boolean mouseDragged(double x, double y, int button, double dx, double dy) {
        if (down) {
            // Movement within 3 pixels of the press still counts as a click; beyond that, dragging
            // sticks until release and pans by each event's deltas.
            if (dragged || Math.hypot(x - startX, y - startY) > 3) {
                dragged = true;
                stopFocus();
                camera.pan(dx, dy, SCALE);
            }
            return true;
        }
        return super.mouseDragged(x, y, button, dx, dy);
    }

    @Override public boolean mouseReleased(double x, double y, int button) {
        if (down) {
            dragged = false;
            down = false;
            return true;
        }
        return super.mouseReleased(x, y, button);
    }

    @Override public boolean keyPressed(int key, int scan, int modifiers) {
        // 82 = R, 61/334 = '=' and keypad '+', 45/333 = '-' and keypad '-'
        if (key == 82) {
            stopFocus();
            camera.reset();
            return true;
        }
        if (key == 61 || key == 334 || key == 45 || key == 333) {
            stopFocus();
            // Keyboard zoom anchors the view centre.
            camera.zoomAt(key == 45 || key == 333 ? -1 : 1, 0, 0, SCALE);
            return true;
        }
        return super.keyPressed(key, scan, modifiers);
    }
}
