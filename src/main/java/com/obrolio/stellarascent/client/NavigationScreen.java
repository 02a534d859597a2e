/*
 * Client screen that shows the navigation panel of a block, built entirely from the CompoundTag
 * inside a NavigationReply sent by the server. The static open method picks a screen from flags in
 * that tag. init then lays out one of three modes: a four-box coordinate form, a filtered list of
 * scanned bodies, or a list of active beacons. The mode buttons flip the mode flags and call init
 * again. Typed coordinates and the search query live in fields that outlast each rebuild, so they
 * survive a mode switch. Every action goes back through send as a NavigationRequest carrying the
 * reply's block position, an action code, a string and an int.
 */
package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.network.NavigationReply;
import com.obrolio.stellarascent.network.NavigationRequest;
import com.obrolio.stellarascent.world.AstralFlightAssistBlockEntity;
import com.obrolio.stellarascent.world.navigation.SpaceCoordinates;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.network.PacketDistributor;

public final class NavigationScreen extends Screen {
    /**
     * Source of every displayed value and of the position in each request; the flight-mode button
     * also writes into its tag so later reads see the new mode.
     */
    private final NavigationReply packet;
    /**
     * Sector, X, Y and Z boxes in that order; the array persists across init so a rebuilt form
     * reuses the typed text.
     */
    private final EditBox[] fields = new EditBox[4];
    private EditBox search;
    /**
     * With both flags false the coordinate form is shown; when beaconMode is also true, beaconMode
     * decides the list and the save path.
     */
    private boolean bodyMode;
    private boolean beaconMode;
    private String selectedBeacon = "";
    private String selectedDiscovery = "";
    /**
     * Planet index of the selected body; every check treats a negative value as no selection.
     */
    private int selected;
    /**
     * Zero-based page of five list rows.
     */
    private int page;
    private int left;
    private int top;
    /**
     * Status line text; while it is blank the coordinate form shows its default hint instead.
     */
    private String error = "";
    private final List<Button> rows = new ArrayList<>();

    public NavigationScreen(NavigationReply packet) {
        super(Component.literal(packet.data().getBoolean("Assist")
                ? "ASTRAL FLIGHT ASSIST" : "ASTRAL SPEEDOMETER"));
        this.packet = packet;
        selectedDiscovery = packet.data().getString("Discovery");
        selectedBeacon = packet.data().getString("Beacon");
        // A reply that names a saved beacon opens straight into the beacon list.
        beaconMode = !selectedBeacon.isBlank();
        selected = packet.data().getInt("Planet");
        // A saved planet or discovery selection opens the body list unless
        // coordinates were saved.
        bodyMode = packet.data().getBoolean("Assist")
                && (selected >= 0 || !selectedDiscovery.isBlank())
                && !packet.data().contains("Coordinates");
    }

    public static void open(NavigationReply packet) {
        // Flags are tested in a fixed order and the first true one wins, so a reply with both
        // BrakeMenu and ThrusterMenu opens a StabilizerScreen; TimerMenu and AutomationMenu share
        // one screen, and a reply with no flag opens this class.
        Minecraft.getInstance().setScreen(packet.data().getBoolean("TimeWarperMenu")
                ? new TimeWarperScreen(packet) : packet.data().getBoolean("SpeedometerMenu")
                ? new SpeedometerScreen(packet) : packet.data().getBoolean("BrakeMenu")
                ? new StabilizerScreen(packet) : packet.data().getBoolean("ThrusterMenu")
                ? new ThrusterInventoryScreen(packet) : packet.data().getBoolean("TrailerMenu")
                ? new TrailerScreen(packet) : packet.data().getBoolean("BeaconMenu")
                ? new BeaconScreen(packet) : packet.data().getBoolean("TimerMenu")
                || packet.data().getBoolean("AutomationMenu")
                ? new AutomationScreen(packet) : new NavigationScreen(packet));
    }

    @Override
    protected void init() {
        // The panel is 340 by 320 and centred, with its top held at 8 or more; on a window 300
        // high, (300 - 320) / 2 = -10 is raised to 8.
        left = (width - 340) / 2;
        top = Math.max(8, (height - 320) / 2);
        // Emptied on each layout pass so refreshRows only touches the row buttons of the current
        // layout.
        rows.clear();
        boolean assist = packet.data().getBoolean("Assist");
        if (assist) {
            // Each mode button resets paging and relays out the screen for its mode.
            addRenderableWidget(Button.builder(Component.literal("Coordinates"), button -> {
                bodyMode = false;
                beaconMode = false;
                page = 0;
                init(minecraft, width, height);
            }).bounds(left + 10, top + 28, 104, 20).build());
            addRenderableWidget(Button.builder(Component.literal("Astral body"), button -> {
                bodyMode = true;
                beaconMode = false;
                page = 0;
                init(minecraft, width, height);
            }).bounds(left + 118, top + 28, 104, 20).build());
            addRenderableWidget(Button.builder(Component.literal("Beacons"), button -> {
                beaconMode = true;
                bodyMode = false;
                page = 0;
                init(minecraft, width, height);
            }).bounds(left + 226, top + 28, 104, 20).build());
        }
        if (!bodyMode && !beaconMode) {
            String value = packet.data().getString("Coordinates");
            if (value.isBlank()) value = packet.data().getString("Here");
            String[] values = value.split(" ");
            for (int i = 0; i < 4; i++) {
                // On first build the saved Coordinates (or Here when blank) are split on spaces
                // and used only if there are exactly four parts, so "2 10 -3 7" fills Sector with
                // "2"; later builds keep whatever the box already held.
                String draft = fields[i] == null
                        ? (values.length == 4 ? values[i] : "") : fields[i].getValue();
                fields[i] = new EditBox(font, left + 60, top + 58 + i * 25, 268, 19,
                        Component.literal(new String[]{"Sector", "Space X", "Space Y", "Space Z"}[i]));
                fields[i].setMaxLength(36);
                fields[i].setValue(draft);
                addRenderableWidget(fields[i]);
            }
            addRenderableWidget(Button.builder(Component.literal("Paste"),
                    b -> setCoordinates(minecraft.keyboardHandler.getClipboard()))
                    .bounds(left + 12, top + 163, 100, 20).build());
            addRenderableWidget(Button.builder(Component.literal("My location"),
                    b -> setCoordinates(packet.data().getString("Here")))
                    .bounds(left + 120, top + 163, 100, 20).build());
            // Parses the four boxes and puts the shared form of the coordinates on the clipboard;
            // a parse failure leaves the clipboard alone and shows a hint.
            addRenderableWidget(Button.builder(Component.literal("Copy"), b -> {
                try {
                    minecraft.keyboardHandler.setClipboard(read().share());
                    error = "Coordinates copied";
                } catch (IllegalArgumentException ex) {
                    error = "Enter a sector and three numbers";
                }
            }).bounds(left + 228, top + 163, 100, 20).build());
        } else {
            // Keeps the filter text across rebuilds, as the fields do for coordinates.
            String query = search == null ? "" : search.getValue();
            search = new EditBox(font, left + 12, top + 57, 240, 18,
                    Component.literal("Filter bodies"));
            search.setValue(query);
            search.setHint(Component.literal(beaconMode
                    ? "Search active beacons" : "Search scanned astral objects"));
            // Any edit goes back to the first page, because the old page may lie past the end of
            // the new matches.
            search.setResponder(value -> {
                page = 0;
                refreshRows();
            });
            addRenderableWidget(search);
            // Paging forward has no upper bound here; refreshRows sends it back to page 0 once it
            // runs past the last match.
            addRenderableWidget(Button.builder(Component.literal("Next"), b -> {
                page++;
                refreshRows();
            }).bounds(left + 258, top + 56, 70, 20).build());
            for (int i = 0; i < 5; i++) {
                int slot = i;
                // The match list is recomputed at click time and mapped to page * 5 + slot, so
                // slot 3 on page 2 picks match 13; beacons store only their Id, while bodies store
                // both the planet index and the discovery Id.
                Button row = Button.builder(Component.empty(), b -> {
                    List<CompoundTag> body = matches();
                    int absolute = page * 5 + slot;
                    if (absolute < body.size()) {
                        if (beaconMode) selectedBeacon = body.get(absolute).getString("Id");
                        else {
                            selected = body.get(absolute).getInt("Planet");
                            selectedDiscovery = body.get(absolute).getString("Id");
                        }
                        refreshRows();
                    }
                }).bounds(left + 12, top + 81 + i * 23, 316, 21).build();
                rows.add(addRenderableWidget(row));
            }
            refreshRows();
        }
        addRenderableWidget(Button.builder(Component.literal("Save target"),
                b -> save()).bounds(left + 12, top + 205, 150, 20).build());
        addRenderableWidget(Button.builder(Component.literal("Clear target"),
                b -> { send(3, "", -1); onClose(); }).bounds(left + 178, top + 205, 150, 20).build());
        // The label and the sent value both follow the Autopilot flag: 0 while it is on, 1 while
        // it is off.
        if (assist) addRenderableWidget(Button.builder(Component.literal(
                packet.data().getBoolean("Autopilot") ? "Stop autopilot" : "Engage autopilot"),
                b -> { send(6, "", packet.data().getBoolean("Autopilot") ? 0 : 1); onClose(); })
                .bounds(left + 12, top + 232, 150, 20).build());
        if (assist) addRenderableWidget(Button.builder(Component.literal("Thrusters / controls"),
                b -> send(7, "", -1)).bounds(left + 178, top + 232, 150, 20).build());
        if (assist) addRenderableWidget(Button.builder(modeLabel(), b -> {
            // Cycles through the Mode values and wraps around, so with four values mode 3 goes
            // back to 0.
            int next = (flightMode() + 1) % AstralFlightAssistBlockEntity.Mode.values().length;
            packet.data().putInt("FlightMode", next);
            // Keep the Orbiting flag in step with the chosen mode.
            packet.data().putBoolean("Orbiting", next == 1);
            // Dropping the stored radius stops render from showing a stale orbit radius after the
            // mode changes.
            packet.data().remove("OrbitRadius");
            send(14, "", next);
            b.setMessage(modeLabel());
        }).bounds(left + 12, top + 261, 154, 20).build());
        if (assist) addRenderableWidget(Button.builder(Component.literal("Automation"),
                b -> send(16, "", 0)).bounds(left + 174, top + 261, 154, 20).build());
    }

    /**
     * A stored FlightMode wins; otherwise the older Orbiting flag gives mode 1 when true and 0
     * when false.
     */
    private int flightMode() {
        return packet.data().contains("FlightMode") ? packet.data().getInt("FlightMode")
                : packet.data().getBoolean("Orbiting") ? 1 : 0;
    }

    private Component modeLabel() {
        // Any mode number outside 1 to 3 is labelled as travel.
        String name = switch (flightMode()) {
            case 1 -> "orbit";
            case 2 -> "impact";
            case 3 -> "heading";
            default -> "travel";
        };
        return Component.translatable("gui.stellarascent.flight_mode." + name);
    }

    /**
     * Reads compound entries (tag type 10) and matches the lowercased query as a substring of
     * "Name Kind", so "gas" matches Kind "Gas giant" and an empty query matches every entry.
     */
    private List<CompoundTag> matches() {
        String query = search == null ? "" : search.getValue().toLowerCase(Locale.ROOT);
        return packet.data().getList(beaconMode ? "Beacons" : "Bodies", 10).stream()
                .map(CompoundTag.class::cast)
                .filter(tag -> (tag.getString("Name") + " " + tag.getString("Kind"))
                        .toLowerCase(Locale.ROOT).contains(query)).toList();
    }

    private void refreshRows() {
        List<CompoundTag> values = matches();
        // A page past the end resets to 0; with 7 matches, page 2 starts at 10, which is past 7,
        // so page 0 is shown, and an empty list also forces page 0.
        if (page * 5 >= values.size()) page = 0;
        for (int i = 0; i < rows.size(); i++) {
            int absolute = page * 5 + i;
            Button row = rows.get(i);
            row.visible = absolute < values.size();
            if (row.visible) {
                CompoundTag value = values.get(absolute);
                // A beacon is current when its Id matches; a body matches by discovery Id when one
                // is set, and by planet index otherwise.
                boolean current = beaconMode ? selectedBeacon.equals(value.getString("Id"))
                        : (!selectedDiscovery.isBlank()
                        ? selectedDiscovery.equals(value.getString("Id"))
                        : selected >= 0 && selected == value.getInt("Planet"));
                // The marked label is clipped to 300 pixels so it fits in the 316-wide row.
                row.setMessage(Component.literal(font.plainSubstrByWidth((current ? "> " : "")
                        + value.getString("Name") + " / " + value.getString("Kind"), 300)));
            }
        }
    }

    /**
     * Joins the boxes with spaces and parses them; bad input surfaces as the
     * IllegalArgumentException that the callers catch.
     */
    private SpaceCoordinates read() {
        return SpaceCoordinates.parse(String.join(" ", Arrays.stream(fields)
                .map(EditBox::getValue).toList()));
    }

    private void setCoordinates(String value) {
        try {
            // Parsing and then sharing normalises the text before it is split back into the four
            // boxes; on failure the boxes keep their old values.
            String[] parsed = SpaceCoordinates.parse(value).share().split(" ");
            for (int i = 0; i < 4; i++) fields[i].setValue(parsed[i]);
            error = "";
        } catch (IllegalArgumentException ex) {
            error = "Paste four numbers: sector X Y Z";
        }
    }

    /**
     * The screen closes only after a request is sent; a missing selection or unparsable
     * coordinates set error and leave it open.
     */
    private void save() {
        try {
            if (beaconMode) {
                // Make sure the selected beacon is still in the listed beacons.
                if (packet.data().getList("Beacons", 10).stream().map(CompoundTag.class::cast)
                        .noneMatch(tag -> tag.getString("Id").equals(selectedBeacon))) {
                    error = "Select an active beacon first";
                    return;
                }
                send(4, selectedBeacon, -1);
            }
            else if (bodyMode) {
                // Make sure the selected body is still in the listed bodies.
                if (packet.data().getList(beaconMode ? "Beacons" : "Bodies", 10).stream()
                        .map(CompoundTag.class::cast)
                        .noneMatch(tag -> !selectedDiscovery.isBlank()
                                ? selectedDiscovery.equals(tag.getString("Id"))
                                : selected >= 0 && tag.getInt("Planet") == selected)) {
                    error = "Select a scanned body first";
                    return;
                }
                // A discovery Id takes precedence over the planet index.
                if (!selectedDiscovery.isBlank()) send(5, selectedDiscovery, -1);
                else send(2, "", selected);
            }
            else send(1, read().share(), -1);
            onClose();
        } catch (IllegalArgumentException ex) {
            error = "Enter a sector and three finite numbers";
        }
    }

    private void send(int action, String coordinates, int planet) {
        PacketDistributor.sendToServer(new NavigationRequest(packet.pos(), action, coordinates, planet));
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partial) {
        // Drawn in order: background, border fill, panel fill, text, then widgets on top.
        renderBackground(g, mouseX, mouseY, partial);
        g.fill(left - 2, top - 2, left + 342, top + 322, 0xFF508D9C);
        g.fill(left, top, left + 340, top + 320, 0xFF091D2B);
        g.drawString(font, title, left + 12, top + 11, 0xFF93F4E8, false);
        if (!bodyMode && !beaconMode) {
            for (int i = 0; i < 4; i++) g.drawString(font,
                    new String[]{"Sector", "Space X", "Space Y", "Space Z"}[i],
                    left + 10, top + 64 + i * 25, 0xFFB4D3DC, false);
            g.drawString(font, error.isBlank()
                    ? "Space blocks; axes stay fixed as planets turn." : error,
                    left + 12, top + 189, error.isBlank() ? 0xFF81AEBC : 0xFFFFD16A, false);
        } else if (matches().isEmpty()) {
            g.drawString(font, beaconMode
                    ? "No active beacons found." : "No scanned bodies found. Use your scanner first.",
                    left + 12, top + 110, 0xFF81AEBC, false);
        }
        // In list modes the status message sits just above the Save and Clear buttons.
        if ((bodyMode || beaconMode) && !error.isBlank()) g.drawString(font, error, left + 12, top + 196, 0xFFFFD16A, false);
        // An orbit radius is shown only when Orbiting is set and the radius is positive; otherwise
        // the hint follows the flight mode: 3, then 2, then a general wiring hint.
        if (packet.data().getBoolean("Assist"))
            g.drawString(font, packet.data().getBoolean("Orbiting")
                    && packet.data().getDouble("OrbitRadius") > 0
                    ? String.format(Locale.ROOT, "Orbit radius: %.0f blocks", packet.data().getDouble("OrbitRadius"))
                    : flightMode() == 3 ? "Hold orientation; coast without range control."
                    : flightMode() == 2 ? "Impact: full thrust, no arrival braking."
                    : "Wire to a typewriter and an electrical source.", left + 12, top + 289, 0xFF81AEBC, false);
        if (packet.data().getBoolean("Assist")) g.drawString(font,
                packet.data().getString("PilotStatus") + " · "
                        + packet.data().getInt("EngineCount") + " engines", left + 12, top + 303, 0xFF81AEBC, false);
        // Children are drawn here by hand, after the panel fills, so the widgets are not covered
        // by them.
        for (GuiEventListener child : children())
            if (child instanceof Renderable renderable)
                renderable.render(g, mouseX, mouseY, partial);
    }

    /**
     * Keeps the game running while the panel is open.
     */
    @Override public boolean isPauseScreen() { return false; }
}
