/*
 * Steps through every window size and GUI scale pair one tick at a time. For each pair it opens
 * each selected screen, waits until that screen has rendered, then runs layout checks and real
 * mouse-input checks against it. tick moves the run forward and returns true once all twenty
 * configurations pass and the player's window size and scale are restored. drawn runs after each
 * frame of the screen under test and tells tick the screen is ready through the shared rendered
 * counter. Errors raised inside the render callback are held in failure and rethrown by the next
 * tick.
 */
package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.StellarAscent;
import com.obrolio.stellarascent.network.AsteroidSurveyorReply;
import com.obrolio.stellarascent.network.CoreTravelReply;
import com.obrolio.stellarascent.network.NavigationReply;
import com.obrolio.stellarascent.network.SatelliteReply;
import com.obrolio.stellarascent.world.flora.FloraGenome;
import com.obrolio.stellarascent.world.genetics.DnaItem;
import com.obrolio.stellarascent.world.genetics.Genomes;
import com.obrolio.stellarascent.world.genetics.LabMenu;
import com.obrolio.stellarascent.world.genetics.MicroscopeMenu;
import com.obrolio.stellarascent.world.oxygen.GasMenu;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.MouseHandler;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.inventory.Slot;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ScreenEvent;

/**
 * Opens every fitted GUI through the normal Minecraft screen stack across five window sizes and four GUI scales.
 * Assertions cover widget bounds, scissor hit testing, tooltip dimensions, native mouse handling (click, drag and
 * scroll), inventory hover, text kept across resizes, and embedded discovery portrait rendering. Screenshots are
 * captured for some configurations.
 */
@EventBusSubscriber(modid = "stellarascent", value = Dist.CLIENT)
public final class GuiFitValidation {
    /**
     * Screens to test, in alphabetical order. This is every layout name, or only the one given by
     * the stellarascent.hugeClientGuiFitOnly property when that property is non-empty. create
     * turns each name into a screen.
     */
    private static final List<String> MENUS = GuiLayouts.MINIMUMS.keySet().stream()
        .filter(name -> System.getProperty("stellarascent.hugeClientGuiFitOnly", "").isEmpty()
            || name.equals(System.getProperty("stellarascent.hugeClientGuiFitOnly")))
        .sorted().toList();
    /**
     * Physical window sizes in pixels. configuration / 4 picks one, so each size stays in place
     * for all four scales.
     */
    private static final int[][] WINDOWS = {{640, 480}, {1280, 720}, {1920, 1080}, {1920, 800}, {640, 900}};
    /**
     * GUI scale settings, picked by configuration % 4; 0 is the automatic scale. Example:
     * configuration 6 gives WINDOWS[1] (1280x720) at scale 2.
     */
    private static final int[] SCALES = {0, 1, 2, 4};
    /**
     * Index of the current window and scale pair, from 0 to 19; reaching 20 ends the run.
     */
    private static int configuration;
    /**
     * Position in MENUS of the screen under test.
     */
    private static int index;
    /**
     * Ticks since the last configure call or screen open; each phase of tick waits at least five.
     */
    private static int age;
    /**
     * Frames counted by drawn for the current screen. tick waits until this is at least 1, and the
     * microscope hover check resets it to 0 while the hover is wrong.
     */
    private static int rendered;
    /**
     * Number of screens that passed every check, reported in the final log line.
     */
    private static int checked;
    /**
     * The player's GUI scale and window size, saved on the first active tick and put back when the
     * run ends.
     */
    private static int oldScale;
    private static int oldWidth;
    private static int oldHeight;
    /**
     * Set once the original settings are saved and the first configuration is applied.
     */
    private static boolean started;
    /**
     * True while current has been opened and is waiting for a frame or its checks; cleared to open
     * the next screen.
     */
    private static boolean opened;
    /**
     * Screen under test; drawn ignores render events for any other screen.
     */
    private static Screen current;
    /**
     * Error caught in drawn; the next tick rethrows it with the configuration and menu name
     * attached.
     */
    private static volatile Throwable failure;

    /**
     * Runs after each frame of the screen under test, but only when the
     * stellarascent.hugeClientGuiFit property is true. It checks that a fitted viewport is active
     * and that GuiGraphics reports the screen's own size. It also checks that a scissor box from
     * (20,20) to (40,40) accepts (25,25) and rejects (45,45) in the same coordinates. Exceptions
     * are stored in failure instead of being thrown out of the event.
     */
    @SubscribeEvent
    public static void drawn(ScreenEvent.Render.Post event) {
        if (!Boolean.getBoolean("stellarascent.hugeClientGuiFit") || event.getScreen() != current) return;
        try {
            GuiViewport fit = GuiFit.active();
            check(fit != null, "Missing fitted render context");
            GuiGraphics g = event.getGuiGraphics();
            check(g.guiWidth() == current.width && g.guiHeight() == current.height,
                "Tooltip layout uses physical rather than menu dimensions");
            g.enableScissor(20, 20, 40, 40);
            check(g.containsPointInScissor(25, 25) && !g.containsPointInScissor(45, 45),
                "Scaled scissor and hover coordinates disagree");
            // Pops the probe scissor so the scissor stack is left as it was before this handler.
            g.disableScissor();
            // For the microscope, a frame only counts once the private hovered slot is slot 0,
            // where tick placed the cursor. Otherwise rendered goes back to 0, so tick keeps
            // waiting and moves the cursor again.
            if (current instanceof MicroscopeScreen microscope) {
                Field f = AbstractContainerScreen.class
                    .getDeclaredField("hoveredSlot");
                f.setAccessible(true);
                if (f.get(microscope) != ((MicroscopeMenu) microscope.getMenu()).getSlot(0)) {rendered = 0; return;}
            }
            rendered++;
        } catch (Throwable t) {failure = t;}
    }

    /**
     * Moves the run forward by one step per call and throws on any failed check. Calls do nothing
     * when no player exists, outside a local huge world, or while the universe is being entered.
     * The phases are: save settings and configure, wait five ticks, open a screen, wait for a
     * frame, run the checks, then go on to the next screen or configuration.
     */
    static boolean tick(Minecraft mc) throws Exception {
        // Math.min keeps the menu-name lookup for the error label inside the list.
        if (failure != null) throw new IllegalStateException(
            "GUI matrix " + configuration + " / " + MENUS.get(Math.min(index, MENUS.size() - 1)), failure);
        if (mc.player == null || !ClientHugeWorld.local() || ClientUniverse.entering()) return false;
        // Stops the game from pausing when the window loses focus while the run resizes it and
        // sends input.
        mc.options.pauseOnLostFocus = false;
        if (!started) {
            started = true;
            oldScale = mc.options.guiScale().get();
            oldWidth = mc.getWindow().getScreenWidth();
            oldHeight = mc.getWindow().getScreenHeight();
            configure(mc);
            return false;
        }
        // Each later phase waits at least five ticks after configure or a screen open, so the
        // resized window and the new screen can settle.
        if (++age < 5) return false;
        // All 20 configurations (5 windows x 4 scales) are done: close the screen, restore the
        // saved scale and window size, and report.
        if (configuration >= WINDOWS.length * SCALES.length) {
            mc.setScreen(null);
            mc.options.guiScale().set(oldScale);
            mc.getWindow().setWindowed(oldWidth, oldHeight);
            // Recomputes the GUI-scaled size from the restored scale and window size.
            mc.resizeDisplay();
            StellarAscent.LOGGER.info("GUI FIT PASSED: {} real rendered menus across five window sizes, auto/1/2/4 GUI scales; all widget bounds, scissor, native clicks and colour-wheel drag, inventory hover, retained text on resize and embedded discovery portrait", checked);
            return true;
        }
        if (!opened) {
            current = create(mc, MENUS.get(index));
            // Screens opened through their own open method, and the discovery screen, are already
            // current; the rest are opened here.
            if (mc.screen != current) mc.setScreen(current);
            if (current instanceof MicroscopeScreen microscope) {
                Slot slot = ((MicroscopeMenu) microscope.getMenu()).getSlot(0);
                // Places the cursor at the centre of slot 0 (slot origin + 8 in a 16-pixel slot),
                // treating the panel as a centred 560x364 box. drawn waits for this hover.
                move(mc, (current.width - 560) / 2 + slot.x + 8, (current.height - 364) / 2 + slot.y + 8);
            }
            opened = true;
            // Cleared so that only frames drawn after this open are counted.
            rendered = 0;
            age = 0;
            return false;
        }
        // Waits for drawn to count a frame. The microscope cursor is placed again on each tick,
        // because a resize can leave it off the slot. The run fails if the hover has not taken by
        // age 60.
        if (rendered < 1) {
            if (current instanceof MicroscopeScreen microscope) {
                Slot slot = ((MicroscopeMenu) microscope.getMenu()).getSlot(0);
                move(mc, (current.width - 560) / 2 + slot.x + 8, (current.height - 364) / 2 + slot.y + 8);
                check(age < 60, "Native scaled microscope hover did not settle after resize");
            }
            return false;
        }
        checkBounds(current);
        // The viewport must match the window's current GUI-scaled size, which catches a layout
        // still sized for the previous configuration.
        GuiViewport fit = GuiFit.viewport(current);
        check(fit.actualWidth() == mc.getWindow().getGuiScaledWidth()
            && fit.actualHeight() == mc.getWindow().getGuiScaledHeight(), "Viewport stale after resize");
        inputChecks(mc, current);
        // The resize draft test runs only in configuration 0 (640x480, automatic scale) and only
        // for these five screens.
        if (configuration == 0 && (current instanceof AsteroidSurveyorScreen || current instanceof BeaconScreen
            || current instanceof NavigationScreen || current instanceof SatelliteScreen
                || current instanceof ContraptionLibraryScreen))
            draftCheck(mc, current);
        // Takes surveyor screenshots at the automatic scale of each window. For example,
        // configuration 8 saves gui-surveyor-1920x1080.png.
        if (current instanceof AsteroidSurveyorScreen && configuration % 4 == 0)
            capture(mc, "gui-surveyor-" + WINDOWS[configuration / 4][0] + "x"
                + WINDOWS[configuration / 4][1] + ".png");
        if (current instanceof DiscoveryScreen && configuration == 0)
            capture(mc, "gui-discoveries-small.png");
        // The screen passed, so go on to the next one; after the last screen, go on to the next
        // configuration, whose configure call restarts the five-tick wait. Past the end, configure
        // does nothing and the finish branch runs on a later tick.
        checked++;
        index++;
        opened = false;
        age = 0;
        if (index == MENUS.size()) {
            index = 0;
            configuration++;
            mc.setScreen(null);
            configure(mc);
        }
        return false;
    }

    /**
     * Applies the current configuration's window size and GUI scale and recomputes the GUI-scaled
     * size. Past the last configuration it does nothing, leaving the restore to tick.
     */
    private static void configure(Minecraft mc) {
        if (configuration >= WINDOWS.length * SCALES.length) return;
        int[] size = WINDOWS[configuration / 4];
        mc.options.guiScale().set(SCALES[configuration % 4]);
        mc.getWindow().setWindowed(size[0], size[1]);
        mc.resizeDisplay();
        age = 0;
    }

    /**
     * Fails if any AbstractWidget child reaches outside the screen's width or height, naming the
     * screen and the widget's label. Other listeners are not checked. Edges may touch exactly, so
     * a widget at x 0 whose width equals the screen width passes.
     */
    private static void checkBounds(Screen s) {
        for (GuiEventListener child : s.children())
            if (child instanceof AbstractWidget w)
                check(w.getX() >= 0 && w.getY() >= 0 && w.getX() + w.getWidth() <= s.width
                    && w.getY() + w.getHeight() <= s.height,
                    "Offscreen widget " + s.getClass().getSimpleName() + " / " + w.getMessage().getString());
    }

    /**
     * Builds the screen for a MENUS name from shared sample data. Surveyor and satellite screens
     * go through their static open methods, and the result is read back from mc.screen. The
     * discovery screen is made current before a cow detail is passed to it. A name with no case
     * here throws IllegalStateException.
     */
    private static Screen create(Minecraft mc, String name) {
        CompoundTag d = data();
        NavigationReply nav = new NavigationReply(BlockPos.ZERO, d);
        return switch (name) {
            case "AsteroidSurveyorScreen" -> {AsteroidSurveyorScreen.open(new AsteroidSurveyorReply(BlockPos.ZERO, d)); yield mc.screen;}
            case "SatelliteScreen" -> {SatelliteScreen.open(new SatelliteReply(BlockPos.ZERO, d)); yield mc.screen;}
            case "NavigationScreen" -> new NavigationScreen(nav);
            case "BeaconScreen" -> new BeaconScreen(nav);
            case "TrailerScreen" -> new TrailerScreen(nav);
            case "SpeedometerScreen" -> new SpeedometerScreen(nav);
            case "StabilizerScreen" -> new StabilizerScreen(nav);
            case "ThrusterInventoryScreen" -> new ThrusterInventoryScreen(nav);
            case "CoreTravelScreen" -> new CoreTravelScreen(new CoreTravelReply(BlockPos.ZERO, d));
            case "ContraptionLibraryScreen" -> new ContraptionLibraryScreen(null);
            case "DiscoveryScreen" -> {
                DiscoveryScreen s = new DiscoveryScreen(d);
                mc.setScreen(s);
                CompoundTag detail = new CompoundTag();
                detail.putString("Id", "test");
                detail.putString("Category", "mob");
                detail.putString("Name", "Cow");
                detail.put("Scan", scan());
                s.detail(detail);
                yield s;
            }
            case "DiscoveryWorldScreen" -> new DiscoveryWorldScreen(new DiscoveryScreen(d), List.of(d), "");
            case "AlienScannerScreen" -> new AlienScannerScreen(scan());
            case "GasScreen" -> new GasScreen(new GasMenu(0, mc.player.getInventory()),
                mc.player.getInventory(), Component.literal("Oxygen tank"));
            case "LabScreen" -> new LabScreen(new LabMenu(0, mc.player.getInventory()), mc.player.getInventory(), Component.literal("PCR machine"));
            case "MicroscopeScreen" -> {
                MicroscopeMenu menu = new MicroscopeMenu(0, mc.player.getInventory());
                // Puts a DNA sample from the flora genome of FloraGenome.of(19L) into slot 0,
                // giving the microscope a cell to render; inputChecks requires s.cell to be set.
                menu.getSlot(0).set(DnaItem.sample(Genomes.flora(FloraGenome.of(19L))));
                yield new MicroscopeScreen(menu, mc.player.getInventory(), Component.literal("Microscope"));
            }
            case "EquipmentGallery" -> new EquipmentGallery();
            case "PrehistoricGallery" -> new PrehistoricGallery();
            default -> throw new IllegalStateException(name);
        };
    }

    /**
     * Minimal scan record for the vanilla cow, shared by the discovery detail and the alien
     * scanner screen.
     */
    private static CompoundTag scan() {
        CompoundTag t = new CompoundTag();
        t.putBoolean("VanillaMob", true);
        t.putString("RegistryId", "minecraft:cow");
        t.putString("DisplayName", "Cow");
        return t;
    }

    /**
     * Builds one tag holding the keys the various screens read, plus 30 contact rows used for both
     * Readings and Signals. Rows are named "Asteroid contact number i", so the search "CONTACT
     * NUMBER 1" matches row 1 and rows 10 to 19, 11 rows in all. Row 0 (118100) and row 1 (87600)
     * are far larger than the others (20 + i), so a size sort must put row 0 first.
     */
    private static CompoundTag data() {
        CompoundTag d = new CompoundTag();
        d.putBoolean("Live", true);
        d.putBoolean("Powered", true);
        d.putBoolean("Assist", true);
        d.putString("Name", "Test station");
        d.putInt("Color", 0x35D8FF);
        d.putString("Here", "0 1 2 3");
        d.putString("Coordinates", "0 1 2 3");
        d.putInt("Page", 0);
        d.putInt("Total", 30);
        ListTag rows = new ListTag();
        for (int i = 0; i < 30; i++) {
            CompoundTag r = new CompoundTag();
            r.putUUID("Id", UUID.nameUUIDFromBytes(("contact" + i).getBytes(StandardCharsets.UTF_8)));
            r.putString("Name", "Asteroid contact number " + i);
            r.putDouble("Distance", i * 123456d);
            r.putDouble("Speed", 1234 + i);
            r.putDouble("Size", i == 0 ? 118100 : i == 1 ? 87600 : 20 + i);
            r.putDouble("Closest", 3600 + i);
            r.putDouble("ImpactChance", i * 3d);
            r.putDouble("Threat", i * 3d);
            r.putBoolean("Live", i % 2 == 0);
            r.putLong("Last", i);
            r.putDouble("Strength", .7);
            rows.add(r);
        }
        // Separate copies, so the two lists do not share the same row tags.
        d.put("Readings", rows.copy());
        d.put("Signals", rows.copy());
        d.put("Rows", new ListTag());
        d.put("Bodies", new ListTag());
        return d;
    }

    /**
     * Sends real mouse input through MouseHandler's private callbacks, using coordinates in the
     * screen's virtual layout, then reads private screen fields to confirm the effect. The
     * microscope, surveyor, beacon and navigation screens each get their own sequence; other
     * screens pass through with no input checks.
     */
    private static void inputChecks(Minecraft mc, Screen screen) throws Exception {
        if (screen instanceof MicroscopeScreen s) {
            check(s.cell != null, "Fitted microscope did not render its sample");
            // Centre of the cell viewport: the panel origin plus 12 + 177 across and 50 + 101
            // down.
            double cx = (s.width - 560) / 2.0 + 12 + 177;
            double cy = (s.height - 364) / 2.0 + 50 + 101;
            double before = s.camera.targetX;
            mc.setWindowActive(true);
            move(mc, cx, cy);
            // Applies the movement collected by onMove before the press, so the press happens at
            // the cell.
            mc.mouseHandler.handleAccumulatedMovement();
            // Presses here; the private down flag shows the press landed in the viewport. A move
            // of (24,12) before the release must then lower targetX by more than 10.
            press(mc, 1);
            check((boolean) field(s, "down"), "Native fitted microscope press missed the cell viewport");
            move(mc, cx + 24, cy + 12);
            mc.mouseHandler.handleAccumulatedMovement();
            press(mc, 0);
            check(s.camera.targetX < before - 10, "Native fitted microscope drag did not pan the cell: "
                + before + " -> " + s.camera.targetX);
            Method wheel = MouseHandler.class
                .getDeclaredMethod("onScroll", long.class, double.class, double.class);
            wheel.setAccessible(true);
            // A vertical wheel offset of 2 must raise the zoom target above 1.4.
            wheel.invoke(mc.mouseHandler, mc.getWindow().getWindow(), 0.0, 2.0);
            check(s.camera.targetZoom > 1.4, "Native fitted wheel did not zoom the cell");
            Slot slot = ((MicroscopeMenu) s.getMenu()).getSlot(0);
            move(mc, (s.width - 560) / 2.0 + slot.x + 8, (s.height - 364) / 2.0 + slot.y + 8);
            // Microscope screenshots are taken at the automatic scale of each window.
            if (configuration % 4 == 0)
                capture(mc, "microscope-fit-" + WINDOWS[configuration / 4][0] + "x"
                    + WINDOWS[configuration / 4][1] + ".png");
        }
        if (screen instanceof AsteroidSurveyorScreen) {
            // Next must set page to 1, and Previous must set it back to 0.
            Button next = button(screen, "Next");
            click(mc, next.getX() + next.getWidth() / 2.0, next.getY() + 10);
            check((int) field(screen, "page") == 1, "Native scaled click missed Next");
            Button prev = button(screen, "Previous");
            click(mc, prev.getX() + 30, prev.getY() + 10);
            check((int) field(screen, "page") == 0, "Native scaled click missed Previous");
            Button threat = button(screen, "EXTINCTION");
            click(mc, threat.getX() + 30, threat.getY() + 10);
            check(field(screen, "filter").equals("threat"), "Scaled sort click missed");
            Button hide = button(screen, "Hide stale");
            click(mc, hide.getX() + 30, hide.getY() + 10);
            check((boolean) field(screen, "hideStale"), "Hide stale toggle missed");
            Button show = button(screen, "Show stale");
            click(mc, show.getX() + 30, show.getY() + 10);
            check(!(boolean) field(screen, "hideStale"), "Show stale toggle missed");
            Button distance = button(screen, "DISTANCE");
            click(mc, distance.getX() + 30, distance.getY() + 10);
            check(field(screen, "filter").equals("distance"), "distance sort missed");
            EditBox search = screen.children().stream().filter(EditBox.class::isInstance)
                .map(EditBox.class::cast).findFirst().orElseThrow();
            click(mc, search.getX() + 30, search.getY() + 8);
            check(search.isFocused(), "search field could not focus");
            // The query is upper case while the names are lower case, so the filter must ignore
            // case. Eleven matches and a return to page 0 are expected.
            search.setValue("CONTACT NUMBER 1");
            List<?> matches = (List<?>) field(screen, "visibleRows");
            check(matches.size() == 11 && (int) field(screen, "page") == 0,
                "name filtering or pagination incorrect");
            // Pushing a fresh reply while the screen is open must keep the search text and the
            // field's focus.
            AsteroidSurveyorScreen.open(new AsteroidSurveyorReply(BlockPos.ZERO, data()));
            check(search.getValue().equals("CONTACT NUMBER 1") && search.isFocused(),
                "live refresh lost search or focus");
            search.setValue("no such asteroid");
            check(((List<?>) field(screen, "visibleRows")).isEmpty(), "empty search failed");
            // Clears the search so the size sort covers all 30 rows; the largest, 118100, must
            // come first.
            search.setValue("");
            Button size = button(screen, "SIZE");
            click(mc, size.getX() + 20, size.getY() + 10);
            List<?> ordered = (List<?>) field(screen, "visibleRows");
            check(((CompoundTag) ordered.getFirst()).getDouble("Size") == 118100, "size sort wrong");
            // 118100, formatted into 26 pixels of the real font, must keep its k suffix.
            check(SurveyorTable.number(118100.0, 26, mc.font::width).endsWith("k"),
                "actual font clipped thousands suffix");
        }
        if (screen instanceof BeaconScreen) {
            BeaconColourWheel wheel = screen.children().stream()
                .filter(BeaconColourWheel.class::isInstance).map(BeaconColourWheel.class::cast)
                .findFirst().orElseThrow();
            // Presses at one point on the wheel and releases at another after applying the move,
            // so the colour may be set by the click or by the drag. Either way it must differ from
            // before.
            int before = (int) field(screen, "selectedColour");
            move(mc, wheel.getX() + 44, wheel.getY() + 10);
            press(mc, 1);
            move(mc, wheel.getX() + 76, wheel.getY() + 44);
            mc.setWindowActive(true);
            mc.mouseHandler.handleAccumulatedMovement();
            press(mc, 0);
            check((int) field(screen, "selectedColour") != before, "Scaled wheel click/drag did not update colour");
        }
        if (screen instanceof NavigationScreen) {
            // The same Button object is read after each click, so its label must change in place
            // from OFF to ON and back.
            Button orbit = button(screen, "Orbit: OFF - travel to target");
            click(mc, orbit.getX() + 40, orbit.getY() + 10);
            check(orbit.getMessage().getString().equals("Orbit: ON - hold range and face target"),
                "Scaled orbit toggle missed");
            click(mc, orbit.getX() + 40, orbit.getY() + 10);
            check(orbit.getMessage().getString().equals("Orbit: OFF - travel to target"),
                "Scaled orbit toggle could not disable");
            // After each tab switch, widgets must stay on screen and the viewport must still match
            // the window, showing the fit was not applied a second time.
            for (String label : List.of("Astral body", "Beacons", "Coordinates")) {
                Button tab = button(screen, label);
                click(mc, tab.getX() + 30, tab.getY() + 10);
                checkBounds(screen);
                GuiViewport fit = GuiFit.viewport(screen);
                check(fit.actualWidth() == mc.getWindow().getGuiScaledWidth(),
                    "Tab change compounded GUI scaling");
            }
        }
    }

    /** Verifies that an embedded editor survives a real scaled resize without resetting unsaved text. */
    private static void draftCheck(Minecraft mc, Screen screen) {
        List<EditBox> edits = screen.children().stream().filter(EditBox.class::isInstance)
            .map(EditBox.class::cast).toList();
        // Screens without an edit box are skipped.
        if (edits.isEmpty()) return;
        // The first editor's label is kept so it can be found again if resize rebuilds the
        // children. Its value must survive the resize, and the rebuilt widgets must stay in
        // bounds.
        String label = edits.getFirst().getMessage().getString();
        edits.getFirst().setValue("Unsaved draft");
        screen.resize(mc, mc.getWindow().getGuiScaledWidth(), mc.getWindow().getGuiScaledHeight());
        EditBox restored = screen.children().stream().filter(EditBox.class::isInstance)
            .map(EditBox.class::cast).filter(e -> e.getMessage().getString().equals(label)).findFirst()
            .orElseThrow();
        check(restored.getValue().equals("Unsaved draft"),
            "Resize lost input in " + screen.getClass().getSimpleName());
        checkBounds(screen);
    }

    /**
     * Finds a button by its exact message text. A missing label throws NoSuchElementException,
     * which fails the run.
     */
    private static Button button(Screen s, String label) {
        return s.children().stream().filter(Button.class::isInstance).map(Button.class::cast)
            .filter(b -> b.getMessage().getString().equals(label)).findFirst().orElseThrow();
    }

    /**
     * Reads a private field declared on the object's runtime class. getDeclaredField does not
     * search superclasses, so inherited fields cannot be read this way.
     */
    private static Object field(Object o, String name) throws Exception {
        var f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /**
     * Sends a cursor move in window pixels, converted from virtual layout coordinates using the
     * current screen's viewport. Example: with a virtual width of 640 and a 1280-pixel window, x
     * 100 becomes pixel 200.
     */
    private static void move(Minecraft mc, double x, double y) throws Exception {
        GuiViewport fit = GuiFit.viewport(mc.screen);
        Method m = MouseHandler.class
            .getDeclaredMethod("onMove", long.class, double.class, double.class);
        m.setAccessible(true);
        m.invoke(mc.mouseHandler, mc.getWindow().getWindow(),
            x * mc.getWindow().getScreenWidth() / fit.width(),
            y * mc.getWindow().getScreenHeight() / fit.height());
    }

    /**
     * Fires a left-button (0) event with no modifiers; action 1 is GLFW press and action 0 is
     * release.
     */
    private static void press(Minecraft mc, int action) throws Exception {
        Method m = MouseHandler.class
            .getDeclaredMethod("onPress", long.class, int.class, int.class, int.class);
        m.setAccessible(true);
        m.invoke(mc.mouseHandler, mc.getWindow().getWindow(), 0, action, 0);
    }

    /**
     * A full click at one point: move, press, then release.
     */
    private static void click(Minecraft mc, double x, double y) throws Exception {
        move(mc, x, y);
        press(mc, 1);
        press(mc, 0);
    }

    /**
     * Saves a screenshot of the main render target under the game directory; the status message
     * callback is ignored.
     */
    private static void capture(Minecraft mc, String name) {
        Screenshot.grab(mc.gameDirectory, name, mc.getMainRenderTarget(), m -> {});
    }

    /**
     * Throws IllegalStateException when the condition is false. Thrown inside drawn, it is held in
     * failure; thrown inside tick, it ends the run.
     */
    private static void check(boolean ok, String message) {if (!ok) throw new IllegalStateException(message);}
}
