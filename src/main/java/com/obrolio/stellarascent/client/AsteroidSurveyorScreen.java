/*
 * Client-side survey console for one surveyor block position, kept current by server replies that
 * either replace its whole data tag or, when flagged as deltas, merge changed readings into the
 * open screen. A request goes to the server every 20 ticks with the current sort mode. `sort()` is
 * the central refresh: it rebuilds `visibleRows` through `SurveyorTable`, clamps paging and
 * recomputes the camera controls. `render` draws the current page of rows and an orbiting hologram
 * of up to 40 contacts, whose marker positions it stores for `mouseClicked` to hit-test. Selection
 * and camera choice are held as UUIDs, so they survive data replacement and re-sorting.
 */
package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.network.AsteroidSurveyorReply;
import com.obrolio.stellarascent.network.AsteroidSurveyorRequest;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Filterable, paginated table of asteroid and comet contacts with a contact hologram
 * and controls for tracking a selected contact with a wired camera.
 */
public final class AsteroidSurveyorScreen extends Screen {
    private static final int W = 620;
    private static final int H = 340;
    private static final int ROWS = 12;
    // Left offsets of the table columns, from Name through Updated.
    private static final int[] COLUMNS = { 12, 99, 145, 191, 223, 268, 326, 390 };
    /**
     * Pixel widths paired index-for-index with COLUMNS; used both to fit numbers and to truncate
     * text cells.
     */
    private static final int[] COLUMN_WIDTHS = { 81, 40, 40, 26, 39, 52, 58, 40 };
    private final BlockPos pos;
    private CompoundTag data;
    private int left;
    private int top;
    /**
     * Tick counter driving the once-every-20-ticks refresh request.
     */
    private int refresh;
    private int page;
    /**
     * Sort mode key; it is sent to the server with every request and passed to SurveyorTable.
     */
    private String filter = "recent";
    private String query = "";
    private EditBox search;
    private Button previous;
    private Button next;
    private Button staleToggle;
    private Button trackCamera;
    private Button cameraChoice;
    /**
     * Looked up in the unfiltered readings, so a selection stays valid even when the filter hides
     * its row.
     */
    private UUID selected;
    /**
     * Reset by cameraState to the first wired camera, or null, whenever this id is no longer in
     * the camera list.
     */
    private UUID cameraId;
    private String notice = "";
    /**
     * Counts down once per tick; the notice text replaces the help line only while this is above
     * zero.
     */
    private int noticeTicks;

    /**
     * Screen centre and half-size of one hologram square from the last frame, used for click
     * hit-testing.
     */
    private record Marker(UUID id, int x, int y, int radius) {}
    private final List<Marker> markers = new ArrayList<>();
    private boolean hideStale;
    private boolean reverse;
    /**
     * Filtered and sorted snapshot; stays empty until the first sort() call.
     */
    private List<CompoundTag> visibleRows = List.of();

    private AsteroidSurveyorScreen(final AsteroidSurveyorReply reply) {
        super(Component.literal("ASTEROID SURVEYOR"));
        this.pos = reply.pos();
        this.data = reply.data();
    }

    /**
     * Delta replies are applied only to an already open screen for the same position and are
     * otherwise dropped. Full replies refresh a matching open screen in place, or else open a new
     * screen, which also replaces a surveyor screen for a different position.
     */
    public static void open(final AsteroidSurveyorReply reply) {
        if (reply.data().getBoolean("Delta")) {
            if (!(Minecraft.getInstance().screen instanceof AsteroidSurveyorScreen open) || !open.pos.equals(reply.pos())) {
                return;
            }
            for (final Tag raw : reply.data().getList("Readings", Tag.TAG_COMPOUND)) {
                final CompoundTag update = (CompoundTag) raw;
                boolean found = false;
                // Matches by Id and merges the update into every existing reading with that Id,
                // because the loop does not stop at the first match.
                for (final CompoundTag old : open.rawRows()) if (old.getUUID("Id").equals(update.getUUID("Id"))) { old.merge(update); found = true; }
                // Unknown contacts are appended as copies, so the reply's tag is not shared with
                // the screen's data.
                if (!found) open.data.getList("Readings", Tag.TAG_COMPOUND).add(update.copy());
            }
            // Merged values can change sort keys or the stale filter, so the visible rows are
            // rebuilt.
            open.sort();
            return;
        }
        if (Minecraft.getInstance().screen instanceof AsteroidSurveyorScreen s && s.pos.equals(reply.pos())) {
            s.data = reply.data();
            // A non-blank CameraStatus is shown for 100 ticks, five seconds at the normal 20 ticks
            // per second.
            if (!s.data.getString("CameraStatus").isBlank()) { s.notice = s.data.getString("CameraStatus"); s.noticeTicks = 100; }
            s.sort();
        } else Minecraft.getInstance().setScreen(new AsteroidSurveyorScreen(reply));
    }

    @Override
    public void tick() {
        super.tick();
        if (noticeTicks > 0) noticeTicks--;
        // At 20 ticks per second this asks for fresh data about once a second.
        if (++refresh % 20 == 0) {
            PacketDistributor.sendToServer(new AsteroidSurveyorRequest(pos, filter));
        }
    }

    @Override
    protected void init() {
        // Recomputed on every init, including resizes, so the 620 by 340 panel stays centred.
        left = (width - W) / 2;
        top = (height - H) / 2;
        final List<String> modes = List.of("recent", "impact", "threat", "size", "speed", "distance");
        for (int i = 0; i < modes.size(); i++) {
            final String mode = modes.get(i);
            // Clicking the active mode flips reverse, while clicking a different mode sets reverse
            // to false. Example: on RECENT ascending, RECENT gives reversed, RECENT again gives
            // normal, then SIZE gives normal. Buttons sit 70 px apart, so the six span x offsets
            // 12 to 429.
            final Button button = addRenderableWidget(Button.builder(Component.literal(mode.equals("threat") ? "EXTINCTION" : mode.toUpperCase(Locale.ROOT)), b -> {
                reverse = filter.equals(mode) && !reverse;
                filter = mode;
                page = 0;
                sort();
            }).bounds(left + 12 + i * 70, top + 43, 67, 20).build());
            button.setTooltip(Tooltip.create(Component.literal("Click again to reverse the sort direction.")));
        }
        search = addRenderableWidget(new EditBox(font, left + 449, top + 43, 160, 18, Component.literal("Filter by name")));
        search.setMaxLength(80);
        search.setHint(Component.literal("Search by name..."));
        // Restores the typed text after a rebuild; the responder is attached afterwards, so this
        // does not re-sort on its own.
        search.setValue(query);
        search.setResponder(value -> { query = value; page = 0; sort(); });
        addRenderableWidget(Button.builder(Component.literal("Close"), b -> onClose()).bounds(left + 12, top + 310, 84, 20).build());
        previous = addRenderableWidget(Button.builder(Component.literal("Previous"), b -> { page = Math.max(0, page - 1); paging(); }).bounds(left + 108, top + 310, 90, 20).build());
        // pages() is at least 1, so the upper bound never drops below page 0.
        next = addRenderableWidget(Button.builder(Component.literal("Next"), b -> { page = Math.min(pages() - 1, page + 1); paging(); }).bounds(left + 206, top + 310, 90, 20).build());
        // The label names the action the next click performs, not the current state.
        staleToggle = addRenderableWidget(Button.builder(Component.literal(hideStale ? "Show stale" : "Hide stale"), b -> {
            hideStale = !hideStale; page = 0; b.setMessage(Component.literal(hideStale ? "Show stale" : "Hide stale")); sort();
        }).bounds(left + 310, top + 310, 120, 20).build());
        // Anonymous subclass only to draw an icon; its click goes to startCamera, which repeats
        // the enablement checks.
        trackCamera = addRenderableWidget(new Button(left + 449, top + 274, 24, 20, Component.literal("Track with camera"), b -> startCamera(), Button.DEFAULT_NARRATION) {
            // Draws a small camera icon instead of a text label.
            @Override protected void renderWidget(GuiGraphics g, int mx, int my, float partial) {
                int x=getX(), y=getY();
                int color=active ? 0xFF9EFFE8 : 0xFF536C77;
                g.fill(x,y,x+width,y+height,isHoveredOrFocused()?0xFF275361:0xFF102C39);
                g.renderOutline(x,y,width,height,color);
                g.fill(x+4,y+6,x+15,y+15,color); g.fill(x+7,y+3,x+12,y+6,color); g.fill(x+8,y+8,x+12,y+12,0xFF102C39); g.fill(x+16,y+8,x+20,y+13,color);
            }
        });
        cameraChoice = addRenderableWidget(Button.builder(Component.literal("Advanced camera"), b -> cycleCamera()).bounds(left + 478, top + 274, 131, 20).build());
        // Runs after the widgets exist, because paging and cameraState skip their widget updates
        // while the buttons are still null.
        sort();
    }

    private List<CompoundTag> rawRows() { return data.getList("Readings", Tag.TAG_COMPOUND).stream().map(CompoundTag.class::cast).toList(); }
    private List<CompoundTag> rows() { return visibleRows; }

    /**
     * Ceiling division with a floor of one page: 25 rows gives (25+11)/12 = 3 pages, and 0 rows
     * gives 1.
     */
    private int pages() { return Math.max(1, (rows().size() + ROWS - 1) / ROWS); }
    /**
     * Pulls the page back into range when filtering shrinks the row list, then enables Previous
     * and Next only where another page exists.
     */
    private void paging() { page = Math.clamp(page, 0, pages() - 1); if (previous != null) { previous.active = page > 0; next.active = page + 1 < pages(); } }

    private void sort() { visibleRows = SurveyorTable.rows(rawRows(), filter, query, hideStale, reverse); paging(); cameraState(); }

    private List<CompoundTag> cameras() { return data.getList("Cameras", Tag.TAG_COMPOUND).stream().map(CompoundTag.class::cast).toList(); }
    private CompoundTag selectedRow() { return rawRows().stream().filter(n -> n.hasUUID("Id") && n.getUUID("Id").equals(selected)).findFirst().orElse(null); }
    /**
     * Enables tracking only when a selected reading can be tracked and the chosen camera is
     * powered. The tooltip chain reports the first unmet requirement in that same order.
     */
    private void cameraState() {
        if (trackCamera == null) return;
        final List<CompoundTag> cameras = cameras();
        // Keeps cameraId on a camera that is still wired, falling back to the first one or to null
        // when none exist.
        if (cameras.stream().noneMatch(c -> c.hasUUID("Id") && c.getUUID("Id").equals(cameraId))) cameraId = cameras.isEmpty() ? null : cameras.getFirst().getUUID("Id");
        final CompoundTag camera = cameras.stream().filter(c -> c.getUUID("Id").equals(cameraId)).findFirst().orElse(null);
        final CompoundTag row = selectedRow();
        trackCamera.active = row != null && row.getBoolean("CanTrack") && camera != null && camera.getBoolean("Powered");
        final String help = row == null ? "Select an asteroid or comet first"
                : !row.getBoolean("CanTrack") ? "Tracking needs a live satellite asteroid/comet signal"
                : camera == null ? "Wire an Advanced Camera to this Surveyor"
                : !camera.getBoolean("Powered") ? "Supply wire power to the Advanced Camera"
                : "Point camera at " + row.getString("Name") + " and track it in the background. Stay on this screen; open a linked Monitor separately to view.";
        trackCamera.setTooltip(Tooltip.create(Component.literal(help)));
        cameraChoice.active = cameras.size() > 1;
        // The shown position is the 1-based list index, so the second of three cameras reads
        // "Camera 2 / 3".
        cameraChoice.setMessage(Component.literal(cameras.isEmpty() ? "No wired camera" : cameras.size() == 1 ? "Advanced camera" : "Camera " + (cameras.indexOf(camera) + 1) + " / " + cameras.size()));
        cameraChoice.setTooltip(Tooltip.create(Component.literal(camera == null ? "Connect an Advanced Camera using connectors and wire" : camera.getString("Name") + (cameras.size() > 1 ? " \u00b7 Click to choose another" : ""))));
    }
    /**
     * Advances to the next camera and wraps around; an unknown current id counts as index 0.
     * Example: with three cameras and the current one at index 2, (2+1)%3 selects index 0.
     */
    private void cycleCamera() { final List<CompoundTag> list = cameras(); if (list.isEmpty()) return; int index = 0; for (int i = 0; i < list.size(); i++) if (list.get(i).getUUID("Id").equals(cameraId)) index = i; cameraId = list.get((index + 1) % list.size()).getUUID("Id"); cameraState(); }
    /**
     * Sends the camera action only when the button is enabled and both the contact and the camera
     * ids are set.
     */
    private void startCamera() { if (trackCamera.active && selected != null && cameraId != null) PacketDistributor.sendToServer(new AsteroidSurveyorRequest(pos, filter, "camera", selected, cameraId)); }

    @Override
    public boolean mouseClicked(double x, double y, int button) {
        // Widgets get the click first, and only the left button selects.
        if (super.mouseClicked(x, y, button)) return true;
        if (button != 0) return false;
        // Uses the same geometry as render: slot i%ROWS sits at top+101+slot*15 with a band from
        // y-2 to y+11. Example: page 1, i=14 is slot 2 at top+131.
        if (x >= left + 8 && x < left + 430) for (int i = page * ROWS; i < Math.min(rows().size(), (page + 1) * ROWS); i++) {
            final int rowY = top + 101 + (i % ROWS) * 15;
            if (y >= rowY - 2 && y < rowY + 11) { selected = rows().get(i).getUUID("Id"); cameraState(); return true; }
        }
        // Markers come from the previous frame, and the hit circle is 4 px larger than the
        // square's half-size.
        for (final Marker marker : markers) {
            if (Math.hypot(x - marker.x, y - marker.y) <= marker.radius + 4) { selected = marker.id; cameraState(); return true; }
        }
        return false;
    }

    /**
     * Formats a value to fit the given column's pixel width, measured with the screen font.
     */
    private String number(final double value, final int column) { return SurveyorTable.number(value, COLUMN_WIDTHS[column], font::width); }

    @Override
    public void render(final GuiGraphics g, final int mx, final int my, final float partial) {
        renderBackground(g, mx, my, partial);
        g.fill(left - 3, top - 3, left + W + 3, top + H + 3, 0xFF3E9DB0);
        g.fill(left, top, left + W, top + H, 0xFF071722);
        g.drawString(font, title, left + 12, top + 13, 0xFFA4FFF6, false);
        // Precedence: a live wire, then the server's cached link status, then the generic no-wire
        // label.
        final String link = data.getBoolean("Live") ? "WIRED SATELLITE \u00b7 LIVE" : data.contains("LinkStatus") ? data.getString("LinkStatus") + " \u00b7 CACHED" : "NO LIVE WIRE \u00b7 CACHED";
        g.drawString(font, link, left + W - 12 - font.width(link), top + 13, data.getBoolean("Live") ? 0xFF65F5AD : 0xFFFFBD78, false);
        g.drawString(font, "SORT \u00b7 " + filter.toUpperCase(Locale.ROOT) + " \u00b7 " + SurveyorTable.direction(filter, reverse) + " (click again to reverse)", left + 12, top + 30, 0xFF86B7C8, false);
        final String[] headers = { "Name", "Distance", "Speed", "Size", "Closest", "chance", "threat", "Updated" };
        // Two-line headers: these words sit one line above the "chance" and "threat" labels in the
        // same columns.
        g.drawString(font, "Impact", left + COLUMNS[5], top + 70, 0xFF9ED8E1, false);
        g.drawString(font, "Extinction", left + COLUMNS[6], top + 70, 0xFF9ED8E1, false);
        for (int c = 0; c < headers.length; c++) {
            g.drawString(font, headers[c], left + COLUMNS[c], top + 80, 0xFF9ED8E1, false);
        }
        final List<CompoundTag> rows = rows();
        // Clamps the page each frame, since a reply may have shrunk the rows since the last click.
        paging();
        CompoundTag hovered = null;
        for (int i = page * ROWS; i < Math.min(rows.size(), (page + 1) * ROWS); i++) {
            final CompoundTag n = rows.get(i);
            final int y = top + 101 + (i % ROWS) * 15;
            final boolean live = n.getBoolean("Live");
            // Stripes alternate by slot within the page, so every page starts with a shaded row.
            if (i % ROWS % 2 == 0) g.fill(left + 8, y - 2, left + 430, y + 11, 0xFF0B2431);
            if (n.hasUUID("Id") && n.getUUID("Id").equals(selected)) g.renderOutline(left + 8, y - 2, 422, 13, 0xFF6DE4CF);
            // The stored value is treated as seconds and shown in hours: 5400 becomes "1.5h", and
            // non-finite values show "--".
            final String closest = Double.isFinite(n.getDouble("Closest")) ? String.format(Locale.ROOT, "%.1fh", n.getDouble("Closest") / 3600.0) : "--";
            // A missing or negative ImpactChance shows "--", while a negative Threat shows
            // "Unknown".
            final String[] cells = { n.getString("Name"), number(n.getDouble("Distance"), 1), number(n.getDouble("Speed"), 2), number(n.getDouble("Size"), 3), closest,
                    n.contains("ImpactChance") && !(n.getDouble("ImpactChance") < 0.0) ? String.format(Locale.ROOT, "%.1f%%", n.getDouble("ImpactChance")) : "--",
                    n.getDouble("Threat") < 0.0 ? "Unknown" : String.format(Locale.ROOT, "%.1f%%", n.getDouble("Threat")), live ? "LIVE" : "STALE" };
            for (int c = 0; c < cells.length; c++) {
                // Columns 1 to 3 are already fitted by number(), and every other cell is truncated
                // to its column width.
                g.drawString(font, c >= 1 && c <= 3 ? cells[c] : font.plainSubstrByWidth(cells[c], COLUMN_WIDTHS[c]), left + COLUMNS[c], y, live ? 0xFFD8F4FF : 0xFF8297A3, false);
            }
            // Remembers the hovered row so its tooltip can be drawn after the widgets, on top of
            // them.
            if (mx >= left + 8 && mx < left + 430 && my >= y - 2 && my < y + 11) hovered = n;
        }
        // The empty message explains the cause: a name query first, then hidden stale rows,
        // otherwise no readings at all.
        if (rows.isEmpty()) g.drawWordWrap(font, Component.literal(!query.isBlank() ? "No contacts match this name." : hideStale && !rawRows().isEmpty() ? "No live contacts. Show stale to see cached observations." : "No contacts yet. Wire the console to a powered satellite and face the dish into space."), left + 12, top + 103, 410, 0xFF8297A3);

        final int hx = left + 529;
        final int hy = top + 161;
        g.fill(left + 449, top + 81, left + 609, top + 241, 0xFF0B2938);
        g.fill(hx - 4, hy - 4, hx + 4, hy + 4, 0xFF65F5AD);
        // Adding this to each angle rotates every marker one radian per 3 seconds, about 18.8 s
        // per full orbit.
        final double time = System.currentTimeMillis() / 3000.0;
        int shown = 0;
        markers.clear();
        for (final CompoundTag n : rows) {
            // Post-increment makes the 41st row break, so at most 40 markers are drawn and
            // clickable.
            if (shown++ >= 40) break;
            // Rows without an Id use the already incremented counter as their angle seed instead.
            final long id = n.hasUUID("Id") ? n.getUUID("Id").getLeastSignificantBits() : shown;
            // The low 10 bits spread start angles around the circle: bits 512 give π plus the time
            // offset.
            final double a = (id & 1023L) / 1023.0 * Math.PI * 2 + time;
            // Orbit radius is 12 px plus distance/20000, capped at 55 extra: a distance of 400000
            // gives 32 px.
            final double r = 12 + Math.min(55.0, n.getDouble("Distance") / 20000.0);
            final int x = hx + (int) (Math.cos(a) * r);
            final int y = hy + (int) (Math.sin(a) * r);
            // Half-size grows with Size/10 and is clamped to 2 through 6: a size of 35 gives 3, a
            // 7 px wide square.
            final int s = Math.clamp((int) (n.getDouble("Size") / 10), 2, 6);
            g.fill(x - s, y - s, x + s + 1, y + s + 1, n.getBoolean("Live") ? 0xFFB88CFF : 0xFF4F5962);
            if (n.hasUUID("Id")) {
                // Only rows with an Id get a marker, since clicks select by Id.
                markers.add(new Marker(n.getUUID("Id"), x, y, s));
                if (n.getUUID("Id").equals(selected)) g.renderOutline(x - s - 2, y - s - 2, s * 2 + 5, s * 2 + 5, 0xFF9EFFE8);
            }
        }
        g.drawString(font, "CONTACT HOLOGRAM", left + 449, top + 65, 0xFF89FFF1, false);
        // Uses the unfiltered readings, so the name still shows when the selected row is filtered
        // or paged out.
        final CompoundTag selection = selectedRow();
        g.drawString(font, font.plainSubstrByWidth(selection == null ? "Select a live contact" : selection.getString("Name"), 160), left + 449, top + 252, selection != null && selection.getBoolean("CanTrack") ? 0xFF9EFFE8 : 0xFF7896A5, false);
        g.drawString(font, font.plainSubstrByWidth(noticeTicks > 0 ? notice : "Select a live asteroid, then click the camera icon to track it.", 420), left + 12, top + 289, 0xFF7896A5, false);
        g.drawString(font, "Page " + (page + 1) + " / " + pages(), left + 449, top + 316, 0xFF9ED8E1, false);
        // Widgets are drawn after the panel so they sit above it, with the hover tooltip drawn
        // last.
        for (final GuiEventListener child : children()) if (child instanceof Renderable r) r.render(g, mx, my, partial);
        // Observation age is game ticks since Last divided by 20, floored at zero seconds.
        if (hovered != null) g.renderComponentTooltip(font, List.of(Component.literal(hovered.getString("Name")),
                Component.literal(String.format(Locale.ROOT, "Size: %,.1f blocks | Distance: %,.1f blocks", hovered.getDouble("Size"), hovered.getDouble("Distance"))),
                Component.literal(hovered.getBoolean("Live") ? "Impact chance: live trajectory forecast; observation age " + String.format(Locale.ROOT, "%.1fs", Math.max(0, (minecraft.level.getGameTime() - hovered.getLong("Last")) / 20.0)) + " including radio travel." : "Cached observation: current impact forecast unavailable."),
            Component.literal("Extinction threat: impact chance \u00d7 estimated global damage.")), mx, my);
    }
    /**
     * Keeps the game running in singleplayer, so tick() goes on polling while the screen is open.
     */
    @Override public boolean isPauseScreen() { return false; }
}
