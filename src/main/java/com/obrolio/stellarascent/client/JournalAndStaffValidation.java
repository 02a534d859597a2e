/*
 * Runs a client-side self-test as a tick-driven state machine. Each call to tick advances at most
 * one stage, once enough ticks have passed since that stage was entered, and returns true only
 * when the sequence ends. The early stages open the research journal, check fitted layouts and
 * chapter buttons at several sizes and GUI scales, and save screenshots. Later stages check the
 * dark-matter renderer and the staff's astral toggle, then send the player to the End and the core
 * to test breathable air. Work on the integrated server goes through server, which sets ready when
 * done and stores any error in failure for the client thread to rethrow.
 */
package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.StellarAscent;
import com.obrolio.stellarascent.client.compat.ResearchJeiValidation;
import com.obrolio.stellarascent.world.huge.CoreNetwork;
import com.obrolio.stellarascent.world.huge.CubeSurface;
import com.obrolio.stellarascent.world.huge.HugeWorldRuntime;
import com.obrolio.stellarascent.world.huge.InteriorLayers;
import com.obrolio.stellarascent.world.oxygen.CabinAir;
import com.obrolio.stellarascent.world.research.ResearchCatalog;
import com.obrolio.stellarascent.world.starforge.StarforgeContent;
import com.mojang.blaze3d.platform.InputConstants;

import dev.simulated_team.simulated.SimulatedClient;
import dev.simulated_team.simulated.util.click_interactions.InteractCallback;

import java.io.IOException;
import java.util.Arrays;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.ModList;

import org.joml.Vector3d;

final class JournalAndStaffValidation {
    /**
     * stage is the current step and ticks counts the calls that pass the readiness guard. entered
     * is the ticks value when the stage began, so a stage can wait a delay. scale is the GUI scale
     * being captured, oldScale is the player's setting to restore, and planet carries the habitat
     * planet from stage 6 into stages 7 and 8.
     */
    private static int stage, ticks, entered, scale, oldScale, planet;
    /**
     * Written on the server thread by server and read here on the client thread, hence volatile.
     */
    private static volatile Throwable failure;
    /**
     * Cleared before server work is queued and set by that work, so stages 5, 7, 8 and 9 wait for
     * the server to finish.
     */
    private static volatile boolean ready;
    private static ResearchScreen journal;

    /**
     * Returns false while the sequence is in progress. It throws on a failed check, a stored
     * server error or a timeout.
     */
    static boolean tick(Minecraft mc) throws Exception {
        // Rethrows an error caught on the server thread, tagged with the stage that queued the
        // work.
        if (failure != null) throw new IllegalStateException("Journal/staff fixture stage " + stage, failure);
        // Ticks are not counted until a player exists, the huge world is local and no universe
        // entry is in progress, so the timeout ignores loading time.
        if (mc.player == null || !ClientHugeWorld.local() || ClientUniverse.entering()) return false;
        // Keeps the game from pausing if the window loses focus mid-run.
        mc.options.pauseOnLostFocus = false;
        // The whole sequence gets 2400 counted calls before it fails.
        if (++ticks > 2400) throw new IllegalStateException("Journal/staff timeout at " + stage);
        if (stage == 0 && ticks > 80) {
            NativeIndexValidation.verify();
            // Saved so the player's GUI scale can be restored at stage 3 or 4.
            oldScale = mc.options.guiScale().get();
            journal = new ResearchScreen(null);
            mc.setScreen(journal);
            check(journal.introduction(), "Journal did not begin with Introduction");
            // Each size re-initialises the journal. Every widget must lie within 0 to fit.width
            // and 0 to fit.height of the fitted viewport.
            for (int[] size : new int[][]{{240, 135}, {320, 180}, {640, 360}, {1920, 1080}}) {
                journal.init(mc, size[0], size[1]);
                GuiViewport fit = GuiFit.viewport(journal);
                check(fit != null, "Introduction not fitted");
                for (var child : journal.children())
                    if (child instanceof AbstractWidget w)
                        check(w.getX() >= 0 && w.getY() >= 0
                                && w.getX() + w.getWidth() <= fit.width()
                                && w.getY() + w.getHeight() <= fit.height(), "Introduction control clipped");
            }
            // Each introduction icon must resolve to a non-empty stack whose model is not the
            // missing model.
            for (var section : ResearchIntroduction.SECTIONS) {
                var icon = ResearchIcons.item(section.icon());
                check(!icon.isEmpty()
                                && mc.getItemRenderer().getModel(icon, mc.level, mc.player, 0)
                                != mc.getModelManager().getMissingModel(),
                    "Missing introduction icon " + section.icon());
            }
            check(!hasButton(journal, "Creative"), "Creative tab appeared in Missions");
            // Starts the scale sweep at 0, which is Auto, matching the initial value of scale.
            mc.options.guiScale().set(0); mc.resizeDisplay(); stage = 1; entered = ticks;
        } else if (stage == 1 && ticks - entered > 8) {
            // Files are named with scale 0 for Auto, then 1 to 4.
            capture(mc, "introduction-scale-" + scale + ".png");
            // Step through GUI scales Auto and 1-4 before moving on
            if (++scale < 5) { mc.options.guiScale().set(scale); mc.resizeDisplay(); entered = ticks; return false; }
            // When the sweep ends, scale is 5 but the GUI scale is still set to 4, so the later
            // checks run at scale 4.
            int[] bottom = canvas(journal);
            // A hundred downward wheel steps, 10 pixels inside the canvas corner, scroll to the
            // bottom of the introduction.
            for (int index = 0; index < 100; index++)
                journal.mouseScrolled(bottom[0] + 10, bottom[1] + 10, 0, -1);
            stage = 2; entered = ticks;
        } else if (stage == 2 && ticks - entered > 8) {
            capture(mc, "introduction-bottom.png");
            int[] c = canvas(journal);
            // Clicks inside a lower card at canvas left plus 45 and canvas top plus the panel
            // height minus 152. For a screen height of 300 the panel height is 284, so the click
            // lands 132 below the canvas top. The page must not change, because introduction cards
            // are read-only.
            journal.mouseClicked(c[0] + 45, c[1] + Math.min(460, journal.height - 16) - 152, 0);
            check(mc.screen == journal && journal.introduction(), "Clicking introduction changed pages");
            // Opens a mission chapter, which must be neither the introduction nor the tree and
            // must not show Creative.
            press(journal, "Launch school");
            check(!journal.introduction() && !journal.tree() && !hasButton(journal, "Creative"),
                    "Mission chapter showed Creative");
            press(journal, "Introduction");
            // Clicks near the first card, 12 pixels below the canvas top.
            c = canvas(journal); journal.mouseClicked(c[0] + 45, c[1] + 12, 0);
            check(mc.screen == journal && journal.introduction(), "Clicking first introduction card changed pages");
            press(journal, "Research tree"); check(hasButton(journal, "Creative"), "Creative absent from Research tree");
            // Creative is chapter 6 of the research tree.
            press(journal, "Creative"); check(journal.tree() && journal.chapter() == 6, "Creative research failed to open");
            press(journal, "Missions"); check(journal.introduction() && !hasButton(journal, "Creative"), "Missions did not hide Creative");
            // Opens the guide for the deep_world mission with the journal as its parent screen.
            mc.setScreen(new ResearchDetailScreen(journal, null, ResearchCatalog.mission("deep_world"))); stage = 3; entered = ticks;
        } else if (stage == 3 && ticks - entered > 8) {
            capture(mc, "deep-world-mission-guide.png");
            // Boolean.getBoolean reads a JVM system property. When it is set, the journal checks
            // end here and the run jumps to the time-warper and JEI stages at 20.
            if (Boolean.getBoolean("stellarascent.hugeClientResearchMenu")) {
                mc.setScreen(null); mc.options.guiScale().set(oldScale); mc.resizeDisplay();
                StellarAscent.LOGGER.info("FIRST PLAYER RESEARCH MENU PASSED: Auto/1/2/3/4 and small/large fitted layouts, read-only introduction cards, Creative present only in Research tree");
                stage = 20; return false;
            }
            mc.setScreen(new MatterGallery()); stage = 4; entered = ticks;
        } else if (stage == 4 && ticks - entered == 10) {
            capture(mc, "dark-matter-animation-a.png");
        } else if (stage == 4 && ticks - entered > 30) {
            capture(mc, "dark-matter-animation-b.png");
            // isCustomRenderer on the baked model shows the item is drawn by a custom renderer,
            // not a static model.
            var cold = mc.getItemRenderer().getModel(StarforgeContent.DARK_MATTER_ITEM.get().getDefaultInstance(), mc.level, mc.player, 0);
            check(cold.isCustomRenderer(), "Dark matter did not use animated renderer");
            mc.setScreen(null); mc.options.guiScale().set(oldScale); mc.resizeDisplay();
            ready = false;
            // broadcastChanges syncs the new held item to the client before ready is set.
            server(mc, p -> { p.setGameMode(GameType.CREATIVE);
                p.setItemInHand(InteractionHand.MAIN_HAND, ResearchIcons.item("simulated:creative_physics_staff"));
                p.containerMenu.broadcastChanges(); ready = true; });
            stage = 5; entered = ticks;
        } else if (stage == 5 && ready && ticks - entered > 20) {
            // Stays at stage 5 until the client sees the staff in the main hand.
            if (!CreativeStaffClient.staff(mc.player.getMainHandItem())) return false;
            // Toggles once if needed so the checks below start from the disabled state.
            if (CreativeStaffClient.enabled()) key();
            check(!CreativeStaffClient.enabled(), "Astral toggle did not disable");
            check(Arrays.asList(mc.options.keyMappings).contains(StaffKeys.ASTRAL), "Astral key absent from Controls");
            // Temporarily rebinds the key to F10 to check that the tooltip shows the current
            // binding. The old key is restored after the tooltip is read.
            var old = StaffKeys.ASTRAL.getKey(); StaffKeys.ASTRAL.setKey(InputConstants.Type.KEYSYM.getOrCreate(InputConstants.KEY_F10));
            var lines = mc.player.getMainHandItem().getTooltipLines(Item.TooltipContext.of(mc.level), mc.player, TooltipFlag.NORMAL)
                .stream().map(Component::getString).toList();
            check(lines.stream().anyMatch(s -> s.contains("planets")) && lines.stream().anyMatch(s -> s.contains("F10")), "Staff tooltip omitted celestial objects or rebound key");
            StaffKeys.ASTRAL.setKey(old);
            // A ray from the origin along +X with unlimited range must not select anything while
            // the toggle is off.
            check(!ObjectStaffClient.select(Vec3.ZERO, new Vec3(1, 0, 0), Double.POSITIVE_INFINITY), "Disabled asteroid/black hole selection succeeded");
            // trySelect is private, so it is called reflectively as a static method.
            var compact = RemoteCelestialStaff.class.getDeclaredMethod("trySelect", Minecraft.class);
            compact.setAccessible(true);
            check(!(boolean) compact.invoke(null, mc), "Disabled compact celestial selection succeeded");
            // Setting both current and previous pitch to 90 makes the player look straight down on
            // any partial tick. pick then refreshes hitResult before the use callback runs with
            // sneak held.
            mc.player.setXRot(90); mc.player.xRotO = 90; mc.options.keyShift.setDown(true);
            mc.gameRenderer.pick(1);
            callback().onUse(1, 1, mc.options.keyUse);
            check(!HugeStaffClient.selected() && SimulatedClient.PHYSICS_STAFF_CLIENT_HANDLER.getDragSession() == null,
                "Disabled staff grabbed a planet or disposable patch");
            mc.options.keyShift.setDown(false);
            // Moves to stage 6 on the same tick without resetting entered, since stage 6 has no
            // delay.
            key(); check(CreativeStaffClient.enabled(), "Astral toggle did not enable"); stage = 6;
        } else if (stage == 6) {
            // Stays in stage 6 until StaffSurfaceValidation reports its own sequence complete.
            if (!StaffSurfaceValidation.tick(mc)) return false;
            mc.player.setXRot(90); mc.player.xRotO = 90; mc.options.keyShift.setDown(true); mc.gameRenderer.pick(1);
            HugeStaffClient.use(mc.hitResult); check(HugeStaffClient.selected(), "Could not regrab planet before toggling off");
            // One press must switch the toggle off and release both the planet grab and any object
            // drag.
            key(); check(!CreativeStaffClient.enabled() && !HugeStaffClient.selected() && !ObjectStaffClient.active(),
                    "Disabling did not release active astronomical drag");
            mc.options.keyShift.setDown(false);
            StellarAscent.LOGGER.info("INTRODUCTION AND STAFF TOGGLE PASSED: fitted Auto/1/2/3/4 menus, read-only introduction, Creative restricted to Research tree, item models, rebound tooltip, native key toggle, disabled huge/compact/rock/hole paths, real planet authority and release");
            ready = false;
            server(mc, p -> {
                // Sends the player to the top face of the habitat planet, 72 blocks above the End
                // base layer past the surface half-extent. The arrival callback sets ready.
                var h = HugeWorldRuntime.habitat(p); planet = h.planet();
                double half = h.frame().patch().surface().halfExtent();
                HugeWorldRuntime.portalArrival(p, planet, CubeSurface.Face.TOP.toBody(8.5,
                    half + InteriorLayers.END_BASE + 72, 8.5), arrival -> ready = true);
            });
            stage = 7; entered = ticks;
        } else if (stage == 7 && ready && ClientHugeWorld.active().patch().end() && ticks - entered > 100) {
            ready = false;
            server(mc, p -> {
                // Failures here are stored in failure and rethrown on the next client tick.
                check(CabinAir.breathable(p.serverLevel(), p.getEyePosition()), "End air is not breathable");
                // Survival mode with no helmet and full health and air makes any breath loss in
                // the core measurable.
                p.setGameMode(GameType.SURVIVAL);
                p.setItemSlot(EquipmentSlot.HEAD, ItemStack.EMPTY);
                p.setHealth(p.getMaxHealth()); p.setAirSupply(p.getMaxAirSupply());
                CoreNetwork.defeated(p.serverLevel(), planet, CubeSurface.Face.TOP, 64);
                CoreNetwork.legacyRoute(p, planet, false); ready = true;
            });
            stage = 8; entered = ticks;
        } else if (stage == 8 && ready && ticks - entered > 180) {
            ready = false;
            server(mc, p -> {
                var h = HugeWorldRuntime.habitat(p);
                // Converts the player's scene position to planet-body coordinates and measures the
                // distance to the core landing point.
                Vector3d body = h.frame().sceneToBody(new Vector3d(p.getX(), p.getY(), p.getZ()));
                check(body.distance(CoreNetwork.landing(planet)) < 24, "Not at core for oxygen check");
                check(CabinAir.breathable(p.serverLevel(), p.getEyePosition()), "Core air is not breathable");
                // Breathing is intact only if the StellarBreath tag is absent and air supply is
                // still full.
                check(!p.getPersistentData().contains("StellarBreath")
                    && p.getAirSupply() == p.getMaxAirSupply(), "Survival player lost breath in core without helmet");
                ready = true;
                StellarAscent.LOGGER.info("END AND CORE BREATHABLE AIR PASSED: actual End/core arrivals, natural air and survival core breathing with no helmet");
            });
            stage = 9; entered = ticks;
        } else if (stage == 9 && ready && ticks - entered > 5) return true;
        else if (stage == 20 && TimeWarperClientValidation.tick(mc)) {
            if (!ModList.get().isLoaded("jei")) return true;
            stage = 21;
        } else if (stage == 21 && ResearchJeiValidation.inventoryTick(mc)) return true;
        return false;
    }

    private static void key() {
        // click registers a press of the key's mapping, and tick(null) consumes it at once so
        // enabled() reflects the toggle before returning.
        KeyMapping.click(StaffKeys.ASTRAL.getKey()); CreativeStaffClient.tick(null);
    }
    // The celestial callback is private to RemoteCelestialStaff, so it is read reflectively
    private static InteractCallback callback() throws Exception {
        var f = RemoteCelestialStaff.class.getDeclaredField("CELESTIAL_CALLBACK");
        f.setAccessible(true); return (InteractCallback) f.get(null);
    }
    // Top-left corner of the journal's content canvas within the centred panel
    private static int[] canvas(Screen s) {
        // The panel is min(800, width minus 16) by min(460, height minus 16), centred. For a 480
        // by 300 screen the panel is 464 by 284, so its corner is at 8,8 and the canvas starts at
        // 154,84.
        return new int[]{(s.width - Math.min(800, s.width - 16)) / 2 + 146,
            (s.height - Math.min(460, s.height - 16)) / 2 + 76};
    }
    private static void press(Screen s, String label) {
        // Presses the first button whose label matches exactly. It fails if that button is
        // inactive, and throws if no button matches.
        for (var child : s.children()) if (child instanceof Button b && b.getMessage().getString().equals(label)) {
            check(b.active, "Inactive " + label); b.onPress(); return;
        }
        throw new IllegalStateException("Missing " + label);
    }
    private static boolean hasButton(Screen s, String label) {
        return s.children().stream().anyMatch(child -> child instanceof Button b && b.getMessage().getString().equals(label));
    }
    private static void capture(Minecraft mc, String name) throws IOException {
        // try-with-resources closes the image after it is written into the game directory.
        try (var image = Screenshot.takeScreenshot(mc.getMainRenderTarget())) {
            image.writeToFile(mc.gameDirectory.toPath().resolve(name));
        }
    }
    private static void server(Minecraft mc, Consumer<ServerPlayer> action) {
        // The UUID is read on the client thread. The matching server player is looked up inside
        // the queued task on the server thread.
        UUID id = mc.player.getUUID();
        mc.getSingleplayerServer().execute(() -> { try {
            action.accept(mc.getSingleplayerServer().getPlayerList().getPlayer(id)); }
        catch (Throwable error) { failure = error; } });
    }
    private static void check(boolean value, String message) { if (!value) throw new IllegalStateException(message); }

    /**
     * Full-screen preview that draws the dark-matter item scaled up 6 times and the dark_matter
     * block sprite beside it, so both animations appear in screenshots.
     */
    private static final class MatterGallery extends Screen {
        MatterGallery() { super(Component.literal("Dark matter animation preview")); }
        @Override public void render(GuiGraphics g, int x, int y, float partial) {
            g.fill(0, 0, width, height, 0xFF101829);
            g.drawCenteredString(font, "DARK MATTER", width / 2, 20, 0xFFD2A5FF);
            g.pose().pushPose();
            // A 16-pixel item scaled 6 times is 96 pixels wide, so offsetting by 48 centres it.
            g.pose().translate(width / 2f - 48f, height / 2f - 48f, 0f);
            g.pose().scale(6f, 6f, 6f);
            g.renderItem(StarforgeContent.DARK_MATTER_ITEM.get().getDefaultInstance(), 0, 0);
            g.pose().popPose();
            TextureAtlasSprite sprite = minecraft.getTextureAtlas(InventoryMenu.BLOCK_ATLAS)
                .apply(ResourceLocation.parse("stellarascent:block/dark_matter"));
            // Draws the block sprite 64 by 80 pixels to the right of centre.
            g.blit(width / 2 + 90, height / 2 - 40, 0, 64, 80, sprite);
            g.drawCenteredString(font, "Animated tank material", width / 2 + 122, height / 2 + 48, 0xFFC3BBDC);
        }
        /**
         * Returning false keeps the singleplayer game running while the gallery is open.
         */
        @Override public boolean isPauseScreen() { return false; }
    }

    private JournalAndStaffValidation() {}
}
