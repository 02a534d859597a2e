/*
 * Drives a scripted client-side check of the research UI, one step per call to tick, and reports
 * completion by returning true. Each stage acts, records the tick it began in entered, and waits a
 * few ticks before the next stage so screens can render before a screenshot is taken. Some steps
 * run on the integrated server thread and report back through volatile flags, or through failure,
 * which the next tick rethrows. After the research stages it runs the craft-help check first and
 * the time-warper check after. It runs the ponder check last when the system property is set.
 */
package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.StellarAscent;
import com.obrolio.stellarascent.world.research.ResearchCatalog;
import com.obrolio.stellarascent.world.research.ResearchValidation;
import com.mojang.blaze3d.platform.NativeImage;

import java.io.IOException;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.world.item.ItemStack;

final class ResearchClientValidation {
    /**
     * ticks counts calls that pass the player and world gate and serves as the clock for all
     * stages. entered holds the tick a stage started, so a test like "ticks - entered > 8" waits
     * at least nine ticks.
     */
    private static int ticks, stage, entered, scaleCase;
    /**
     * These are volatile because server-thread tasks write ready, serverPassed and failure while
     * the client thread reads them.
     */
    private static volatile boolean busy, ready, serverPassed;
    private static volatile Throwable failure;
    /**
     * The journal screen is kept so later stages can return to it after opening detail screens.
     */
    private static ResearchScreen journal;
    /**
     * This latches the craft-help result so that sub-check is not ticked again once it has
     * reported true.
     */
    private static boolean helpPassed;

    static boolean tick(Minecraft mc) throws Exception {
        // A throwable caught on the server thread surfaces here, wrapped with the stage that was
        // running.
        if (failure != null) throw new IllegalStateException("Astral research stage " + stage, failure);
        // These calls return before the counter is bumped, so waiting for a player or for the
        // world change uses none of the timeout.
        if (mc.player == null || !ClientHugeWorld.local() || ClientUniverse.entering()) return false;
        // The game keeps running when the window loses focus, so the stage delays keep advancing.
        mc.options.pauseOnLostFocus = false;
        // The 2,000-tick budget covers the whole run, including the time-warper and ponder
        // hand-offs, because those stages also pass through here.
        if (++ticks > 2_000) throw new IllegalStateException("Research fixture timed out at " + stage);
        if (stage == 0 && !busy) {
            // busy ensures the server-side preparation is scheduled only once while stage 0 waits
            // for ready.
            busy = true;
            UUID id = mc.player.getUUID();
            mc.getSingleplayerServer().execute(() -> {
                try {
                    ResearchValidation.prepare(mc.getSingleplayerServer()
                            .getPlayerList().getPlayer(id));
                    ready = true;
                } catch (Throwable t) {
                    failure = t;
                }
            });
            return false;
        }
        if (stage == 0 && ready) {
            if (!helpPassed) {
                if (!ResearchCraftHelpValidation.tick(mc)) return false;
                helpPassed = true;
            }
            // This opens the player inventory and presses the first button whose label starts with
            // the given prefix, which is expected to open the journal.
            mc.setScreen(new InventoryScreen(mc.player));
            pressPrefix(mc.screen, "Astral Research");
            stage = 1;
            entered = ticks;
            return false;
        }
        // The journal is checked only after more than 12 ticks and once the research client
        // reports it is enabled.
        if (stage == 1 && ticks - entered > 12 && ResearchClient.enabled()) {
            check(mc.screen instanceof ResearchScreen, "Inventory did not open mission journal");
            journal = (ResearchScreen) mc.screen;
            fit(mc, journal);
            stage = 10;
            entered = ticks;
            return false;
        }
        if (stage == 10 && ticks - entered > 8) {
            capture(mc, "astral-missions.png");
            press(journal, "Research tree");
            stage = 11;
            entered = ticks;
            return false;
        }
        if (stage == 11 && ticks - entered > 6) {
            capture(mc, "astral-tree-launch.png");
            // This repeats the journal's centred panel layout, with a width of at most 800 and a
            // 16px margin. For a 960×540 screen, pw=800 and left=80, ph=460 and top=40, so the
            // click lands at (306, 151), which must hit the life_support node.
            int pw = Math.min(800, journal.width - 16);
            int ph = Math.min(460, journal.height - 16);
            int left = (journal.width - pw) / 2;
            int top = (journal.height - ph) / 2;
            journal.mouseClicked(left + 146 + 10 + 70, top + 76 + 12 + 23, 0);
            check(mc.screen instanceof ResearchDetailScreen, "Research node did not open guide");
            check(((ResearchDetailScreen) mc.screen).node().id().equals("life_support"),
                    "Wrong research selected");
            fit(mc, mc.screen);
            stage = 12;
            entered = ticks;
            return false;
        }
        if (stage == 12 && ticks - entered > 8) {
            capture(mc, "astral-blueprint.png");
            // This presses the detail screen's research button. Stage 2 then waits until client
            // progress contains life_support, which confirms that the purchase synced back.
            pressPrefix(mc.screen, "Research ·");
            stage = 2;
            entered = ticks;
            return false;
        }
        if (stage == 2
                && ticks - entered > 12
                && ResearchClient.progress().has("life_support")) {
            // Closing the detail page must restore the research tree screen. journal is reassigned
            // from whatever screen is now shown.
            mc.screen.onClose();
            check(mc.screen instanceof ResearchScreen, "Back did not restore tree");
            journal = (ResearchScreen) mc.screen;
            journal.showTree(2);
            stage = 21;
            entered = ticks;
            return false;
        }
        if (stage == 21 && ticks - entered > 8) {
            // This presses at the panel's top-left plus (148, 80), drags to (200, 120) and
            // releases, then presses "Reset view". That covers the pan gesture and the reset
            // control.
            journal.mouseClicked(
                    (journal.width - Math.min(800, journal.width - 16)) / 2 + 148,
                    (journal.height - Math.min(460, journal.height - 16)) / 2 + 80,
                    0);
            journal.mouseDragged(200, 120, 0, 0, 0);
            journal.mouseReleased(200, 120, 0);
            press(journal, "Reset view");
            stage = 22;
            entered = ticks;
            return false;
        }
        if (stage == 22 && ticks - entered > 8) {
            capture(mc, "astral-tree-engineering.png");
            UUID id = mc.player.getUUID();
            // The second server-side check runs on the server thread. Stage 3 does not advance
            // until it sets serverPassed.
            mc.getSingleplayerServer().execute(() -> {
                try {
                    ResearchValidation.afterPurchase(
                            mc.getSingleplayerServer().getPlayerList().getPlayer(id));
                    serverPassed = true;
                } catch (Throwable t) {
                    failure = t;
                }
            });
            stage = 3;
            entered = ticks;
            return false;
        }
        // Stage 3 waits for the server check, 15 ticks, and for the client to hold as many
        // unlocked nodes as the catalog defines.
        if (stage == 3
                && serverPassed
                && ticks - entered > 15
                && ResearchClient.progress().unlocked().size()
                        == ResearchCatalog.nodes().size()) {
            check(
                    ResearchClient.progress().has("survey_equipment"),
                    "Late team research did not sync");
            journal.showTree(2);
            capture(mc, "astral-upgrades-unlocked.png");
            mc.setScreen(new ResearchDetailScreen(
                    journal, ResearchCatalog.node("efficiency_3"), null));
            fit(mc, mc.screen);
            stage = 4;
            entered = ticks;
            return false;
        }
        if (stage == 4 && ticks - entered > 8) {
            capture(mc, "astral-efficiency-guide.png");
            // Every mission icon, node icon and node item id must resolve to a non-empty stack
            // with a real model.
            for (var m : ResearchCatalog.missions()) model(mc, ResearchIcons.mission(m), m.id());
            for (var n : ResearchCatalog.nodes()) {
                model(mc, ResearchIcons.node(n), n.id());
                for (var id : n.items()) model(mc, ResearchIcons.item(id), id);
            }
            mc.setScreen(new ResearchDetailScreen(
                    journal, ResearchCatalog.node("orbital_survey"), null));
            stage = 5;
            entered = ticks;
            return false;
        }
        if (stage == 5 && ticks - entered > 8) {
            capture(mc, "astral-requirement-links.png");
            // The two clicks walk two levels deep: from orbital_survey to its prerequisite
            // survey_equipment, then to that page's required briefing mission. The two closes must
            // unwind to the exact same screen instances, compared by identity.
            var detail = mc.screen;
            clickFirstRequirement(mc);
            check(
                    mc.screen instanceof ResearchDetailScreen d
                            && d.node() != null
                            && d.node().id().equals("survey_equipment"),
                    "Research requirement opened the wrong page");
            var prerequisite = mc.screen;
            clickFirstRequirement(mc);
            check(
                    mc.screen instanceof ResearchDetailScreen d
                            && d.mission() != null
                            && d.mission().id().equals("briefing"),
                    "Mission requirement opened the wrong page");
            mc.screen.onClose();
            check(mc.screen == prerequisite, "Nested back lost its previous page");
            mc.screen.onClose();
            check(mc.screen == detail, "Back lost original research page");
            mc.setScreen(journal);
            journal.showTree(6);
            stage = 6;
            entered = ticks;
            return false;
        }
        if (stage == 6 && ticks - entered > 8) {
            capture(mc, "astral-creative-tree.png");
            mc.setScreen(new ResearchDetailScreen(
                    journal, null, ResearchCatalog.mission("prehistoric_return")));
            fit(mc, mc.screen);
            stage = 61;
            entered = ticks;
            return false;
        }
        if (stage == 61 && ticks - entered > 8) {
            capture(mc, "astral-prehistoric-mission.png");
            mc.setScreen(new ResearchDetailScreen(
                    journal, ResearchCatalog.node("creative_helmet"), null));
            fit(mc, mc.screen);
            stage = 7;
            entered = ticks;
            return false;
        }
        if (stage == 7 && ticks - entered > 8) {
            capture(mc, "astral-creative-helmet-guide.png");
            int x = mc.screen.width / 2;
            int y = mc.screen.height / 2;
            // Eighty scroll steps downward are meant to reach the bottom of the long creative
            // requirement list before the capture.
            for (int i = 0; i < 80; i++) mc.screen.mouseScrolled(x, y, 0, -1);
            stage = 8;
            entered = ticks;
            return false;
        }
        if (stage == 8 && ticks - entered > 8) {
            capture(mc, "astral-creative-requirements-bottom.png");
            mc.setScreen(journal);
            journal.showTree(2);
            for (int i = 0; i < 8; i++) press(journal, ">");
            stage = 9;
            entered = ticks;
            return false;
        }
        if (stage == 9 && ticks - entered > 8) {
            capture(mc, "astral-engineering-final-tiers.png");
            mc.setScreen(new ResearchDetailScreen(
                    journal, ResearchCatalog.node("life_support"), null));
            // scaleCase takes the values 0 to 4 as the GUI-scale option, so Auto and scales 1 to 4
            // each get a fit check and a screenshot.
            scaleCase = 0;
            applyScale(mc);
            stage = 30;
            entered = ticks;
            return false;
        }
        if (stage == 30 && ticks - entered > 8) {
            capture(mc, "astral-gui-scale-" + scaleCase + ".png");
            // After the capture for scale 4, scaleCase reaches 5 and control falls through to the
            // pass log.
            if (++scaleCase < 5) {
                applyScale(mc);
                entered = ticks;
                return false;
            }
            StellarAscent.LOGGER
                    .info("ASTRAL RESEARCH CLIENT PASSED: inventory entry, real item icons/models "
                            + "for every mission and blueprint, actual network purchase, nested "
                            + "research/mission requirement clicks and back navigation, long "
                            + "creative requirement scrolling, final engineering tiers, GUI "
                            + "scales Auto/1/2/3/4, small/large fitted layouts and screenshots");
            mc.setScreen(null);
            stage = 39;
            return false;
        }
        // Stage 39 keeps ticking the time-warper check until it returns true. It then either
        // finishes or moves to the ponder stage when the boolean system property is set.
        if (stage == 39) {
            if (!TimeWarperClientValidation.tick(mc)) return false;
            if (Boolean.getBoolean("stellarascent.hugeClientPonder")) {
                mc.setScreen(null);
                stage = 40;
                return false;
            }
            return true;
        }
        if (stage == 40) return PonderClientValidation.tick(mc);
        // Stages still inside their delay return false and are retried on the next call.
        return false;
    }

    /**
     * resizeDisplay applies the new scale to the window and the current screen before fit checks
     * the layout again.
     */
    private static void applyScale(Minecraft mc) {
        mc.options.guiScale().set(scaleCase);
        mc.resizeDisplay();
        fit(mc, mc.screen);
    }

    /**
     * This fails when the icon stack is empty or when the item renderer resolves it to the model
     * manager's missing model.
     */
    private static void model(Minecraft mc, ItemStack stack, String id) {
        check(!stack.isEmpty(), "Missing research icon: " + id);
        check(
                mc.getItemRenderer().getModel(stack, mc.level, mc.player, 0)
                        != mc.getModelManager().getMissingModel(),
                "Missing research item model: " + id);
    }

    /**
     * This mirrors the detail panel's centred layout, with a width of at most 600 and a 24px
     * margin. It clicks down a column at left+50 in 3px steps until the shown screen changes. For
     * 960×540, left=180 and top=50, so it clicks x=230 for y from 95 up to 437. It throws if no
     * row reacts.
     */
    private static void clickFirstRequirement(Minecraft mc) {
        Screen before = mc.screen;
        int pw = Math.min(600, before.width - 24);
        int ph = Math.min(440, before.height - 24);
        int left = (before.width - pw) / 2;
        int top = (before.height - ph) / 2;
        for (int y = top + 45; y < top + ph - 52; y += 3) {
            before.mouseClicked(left + 50, y, 0);
            if (mc.screen != before) return;
        }
        throw new IllegalStateException("No clickable prerequisite row");
    }

    /**
     * This lays the screen out at four sizes from 240×135 to 1920×1080. At each size it requires a
     * viewport and every widget child to lie fully inside it.
     */
    private static void fit(Minecraft mc, Screen screen) {
        for (int[] size :
                new int[][] {{240, 135}, {320, 180}, {640, 360}, {1920, 1080}}) {
            screen.init(mc, size[0], size[1]);
            GuiViewport v = GuiFit.viewport(screen);
            check(v != null, "Unfitted research screen");
            for (GuiEventListener child : screen.children()) {
                if (child instanceof AbstractWidget w) {
                    check(
                            w.getX() >= 0
                                    && w.getY() >= 0
                                    && w.getX() + w.getWidth() <= v.width()
                                    && w.getY() + w.getHeight() <= v.height(),
                            "Research widget outside viewport");
                }
            }
        }
        // After the last test size, 1920×1080, this restores the layout for the real window.
        mc.resizeDisplay();
    }

    /**
     * Only the first button whose text matches exactly is used. It must be active, and a missing
     * label throws.
     */
    private static void press(Screen screen, String label) {
        for (GuiEventListener child : screen.children()) {
            if (child instanceof Button b && b.getMessage().getString().equals(label)) {
                check(b.active, "Inactive control: " + label);
                b.onPress();
                return;
            }
        }
        throw new IllegalStateException("Missing control: " + label);
    }

    /**
     * This works like press but matches on a label prefix, for buttons whose text continues past a
     * fixed start.
     */
    private static void pressPrefix(Screen screen, String label) {
        for (GuiEventListener child : screen.children()) {
            if (child instanceof Button b && b.getMessage().getString().startsWith(label)) {
                check(b.active, "Inactive control: " + label);
                b.onPress();
                return;
            }
        }
        throw new IllegalStateException("Missing control: " + label);
    }

    /**
     * The screenshot of the main render target is written into the game directory under the given
     * file name.
     */
    private static void capture(Minecraft mc, String name) throws IOException {
        try (NativeImage image = Screenshot.takeScreenshot(mc.getMainRenderTarget())) {
            image.writeToFile(mc.gameDirectory.toPath().resolve(name));
        }
    }

    private static void check(boolean okay, String message) {
        if (!okay) throw new IllegalStateException(message);
    }

    private ResearchClientValidation() {}
}
