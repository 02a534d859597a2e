/*
 * Runs a scripted client-side discovery test as a per-tick state machine. Each call to tick
 * advances the shared static stage and tick counters, aims the player, holds or releases the use
 * key, presses screen buttons and grabs screenshots, and returns true once a pass message is
 * logged. Server-side steps are queued onto the integrated server, and any throwable there is
 * stored so the next client tick rethrows it. The main path covers a creature scan, rename and
 * hologram checks, plant and terrain surveys, world filters, a telescope scan of the home moon
 * from space and the world picker. A system property instead sends stage 3 into a
 * structure-preview path that ends early.
 */
package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.StellarAscent;
import com.obrolio.stellarascent.universe.UniverseCatalog;
import com.obrolio.stellarascent.universe.UniverseRegistry;
import com.obrolio.stellarascent.universe.UniverseService;
import com.obrolio.stellarascent.universe.UniverseTravel;
import com.obrolio.stellarascent.world.discovery.DiscoveryData;
import com.obrolio.stellarascent.world.discovery.DiscoveryService;
import com.obrolio.stellarascent.world.discovery.DiscoveryValidation;
import com.obrolio.stellarascent.world.discovery.StructureSurvey;
import com.obrolio.stellarascent.world.huge.StellarSizes;
import com.obrolio.stellarascent.world.huge.StructurePreview;

import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.plot.LevelPlot;

import java.util.HashMap;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/** Client fixture that drives discovery scans through held item use and screen input. */
public final class DiscoveryClientValidation {
	/**
	 * Paths of every sound heard while stage is 11, checked against the four telescope cues at
	 * tick 80 of that stage.
	 */
	private static final java.util.Set<String> scopeSounds = new java.util.HashSet<>();
    /**
     * ticks counts calls since the last stage change and is reset to 0 on each transition, so
     * checks written as ticks == N fire once per stage; moon is an index into system 0's body
     * list.
     */
    private static int stage, ticks, moon;
    /**
     * Written on the server thread, volatile so the client thread sees it.
     */
    private static volatile Throwable failure;
    /**
     * Stays null until the server-side prepare call finishes; stage 1 waits on it.
     */
    private static volatile DiscoveryValidation.Targets targets;
    /**
     * Raised on the server thread once the verify steps succeed; stages 9 and 11 wait on them.
     */
    private static volatile boolean verified, scopeVerified;

    /**
     * Sounds outside stage 11 are ignored, so only the telescope phase is collected.
     */
    private static void sound(net.neoforged.neoforge.client.event.sound.PlaySoundEvent event) {
        if (stage == 11 && event.getSound() != null) scopeSounds.add(event.getSound().getLocation().getPath());
    }

    /**
     * Each stage block is a separate if, so one call may run more than one block after a
     * transition. Returns false while waiting and throws on a stored failure or a stage timeout.
     */
    public static boolean tick(Minecraft mc) {
        // Rethrown before anything else so a server failure stops the run on the next client tick.
        if (failure != null) throw new IllegalStateException("Discovery fixture", failure);
        // Ticks do not count until the player, level and client universe exist.
        if (mc.player == null || mc.level == null || !ClientUniverse.active()) return false;
		// Stops focus-loss pausing, the hidden HUD and tutorial hints from disturbing timing and
		// screenshots.
		mc.options.pauseOnLostFocus = false;
		mc.options.hideGui = false;
		mc.getTutorial().setStep(net.minecraft.client.tutorial.TutorialSteps.NONE);
        ticks++;
        if (stage == 0 && ticks > 110 && ClientHugeWorld.local() && !ClientUniverse.entering()) {
			// Registered only here, since stage leaves 0 straight after, so the listener is added
			// once.
			net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(DiscoveryClientValidation::sound);
            stage = 1; ticks = 0;
            server(mc, () -> targets = DiscoveryValidation.prepare(player(mc)));
        }
        // Scanning starts only on a tick past 50 where the creature is found; until then the
        // player just aims at it.
        if (stage == 1 && targets != null && ticks > 40) {
            Entity a = alien(mc);
            if (a != null) {
                aim(mc, a.getBoundingBox().getCenter());
                if (ticks > 50) { begin(mc); stage = 2; ticks = 0; }
            }
        }
        // The held scan ends when the discovery screen opens, at which point use is released.
        if (stage == 2) {
            Entity a = alien(mc); if (a != null) aim(mc, a.getBoundingBox().getCenter());
            if (ticks == 20) capture(mc, "dev62-scanning-alien.png");
            if (mc.screen instanceof DiscoveryScreen) { release(mc); stage = 3; ticks = 0; }
        }
        // Fills the name box and presses Rename here; the result is checked 25 ticks later,
        // leaving time for the server reply.
        if (stage == 3 && ticks == 20 && mc.screen instanceof DiscoveryScreen s) {
            capture(mc, "dev62-shared-alien.png");
            require(DiscoveryClient.known(DiscoveryData.alien(targets.seed())), "client knows scanned identity");
            require(mc.shouldEntityAppearGlowing(alien(mc)), "scanned creature has native glowing effect");
            for (GuiEventListener child : s.children()) if (child instanceof EditBox b && b.getMessage().getString().equals("Shared discovery name")) b.setValue("Aurora Grazer");
            press(s, "Rename");
        }
        if (stage == 3 && ticks == 45 && mc.screen instanceof DiscoveryScreen s) {
            require(s.selectedName().equals("Aurora Grazer"), "GUI shared rename response");
			AlienScannerScreen preview = s.preview();
			float yaw = preview.portraitYaw();
			// Left panel width is a third of the screen width minus 12, clamped to 110..170, plus
			// 48 to land inside the preview. For example, width 480 gives 148, so x is 196 and y
			// is previewTop + 65.
			int x = Math.max(110, Math.min(170, s.width / 3 - 12)) + 18 + 30, y = s.previewTop() + 65;
			// Click, drag 18 right and 5 down, release, then scroll one notch; yaw must differ
			// from its earlier value and zoom must exceed 1.
			s.mouseClicked(x, y, 0); s.mouseDragged(x + 18, y + 5, 0, 18, 5); s.mouseReleased(x + 18, y + 5, 0); s.mouseScrolled(x, y, 0, 1);
			require(yaw != preview.portraitYaw() && preview.portraitZoom() > 1.0F, "embedded hologram drag and zoom");
			press(s, "Aliens");
        }
        if (stage == 3 && ticks == 55 && mc.screen instanceof DiscoveryScreen s) {
			AlienScannerScreen preview = s.preview();
			// A press two pixels below the rail top must start a held drag. Dragging to one pixel
			// above the rail bottom must then leave traitScroll above zero.
			s.mouseClicked(preview.traitRailX(), preview.traitRailTop() + 2, 0);
			require(s.isDragging(), "native screen enters held drag state");
			s.mouseDragged(preview.traitRailX(), preview.traitRailBottom() - 1, 0, 0, 80);
			s.mouseReleased(preview.traitRailX(), preview.traitRailBottom() - 1, 0);
			require(preview.traitScroll() > 0, "held trait scrollbar moves in embedded scanner");
        }
        // With the property set, the run checks that no button mentions Track, builds a test
        // structure record on the server and opens it. It then moves to stage 16, which returns
        // true and skips every later stage.
        if (stage == 3 && ticks == 60 && Boolean.getBoolean("stellarascent.hugeClientScannerPresentation")) {
            DiscoveryScreen screen = (DiscoveryScreen) mc.screen;
            for (GuiEventListener child : screen.children()) if (child instanceof Button b) require(!b.getMessage().getString().contains("Track"), "scanner has no tracking control");
            server(mc, () -> {
                CompoundTag scan = new CompoundTag(); scan.putBoolean("StructureRecord", true);
                scan.putString("StructureKind", "minecraft:ruined_portal"); scan.putString("Name", "Ruined Portal");
                HashMap<Long, BlockState> blocks = new HashMap<>();
                // Border cells only of a 5 by 6 grid in the z = 0 plane: two rows of 5 plus two
                // columns of 4, so 18 obsidian blocks keyed by packed BlockPos longs.
                for (int x = 0; x < 5; x++) for (int y = 0; y < 6; y++) if (x == 0 || x == 4 || y == 0 || y == 5) blocks.put(new BlockPos(x, y, 0).asLong(), Blocks.OBSIDIAN.defaultBlockState());
                java.util.List<StructurePreview.Face> faces = StructurePreview.mesh(blocks, player(mc).serverLevel(), 0);
                // The require checks that attach wrote a non-empty int array under
                // StructurePreview.
                StructureSurvey.attach(scan, faces); require(scan.getIntArray("StructurePreview").length > 0, "structure geometry recorded");
                DiscoveryData d = DiscoveryData.get(player(mc).serverLevel());
                // The record is observed under a fixed id and then opened for the player, which
                // should bring up a DiscoveryScreen on the client.
                d.observe("structure:visual-fixture", "structure", "Ruined Portal", scan, player(mc).getUUID(), "Fixture", System.currentTimeMillis());
                DiscoveryService.open(player(mc), "structure:visual-fixture");
            });
            stage = 16; ticks = 0;
        }
        if (stage == 16 && ticks == 30) capture(mc, "dev180-structure-preview.png");
        if (stage == 16 && ticks > 35) {
            require(mc.screen instanceof DiscoveryScreen, "structure catalogue opens");
            DiscoveryScreen s = (DiscoveryScreen) mc.screen;
            // Confirms the geometry survived delivery to the client, not just the server-side
            // record.
            require(s.selectedScan().getIntArray("StructurePreview").length > 0, "actual geometry delivered to client");
            StellarAscent.LOGGER.info("SCANNER PRESENTATION PASSED: rename, rotation, scroll, category colour, no tracking control, structure mesh packet/render");
            return true;
        }
        // Without the property, stage 3 ends here by closing the screen.
        if (stage == 3 && ticks == 65) {
            capture(mc, "dev62-renamed-filtered.png"); mc.setScreen(null); stage = 13; ticks = 0;
        }
        if (stage == 13) {
            Entity a = alien(mc); if (a != null) aim(mc, a.getBoundingBox().getCenter());
            // The nameplate must already show the shared rename from stage 3.
            if (ticks == 20) { require(ScannerNameplates.aimedName().equals("Aurora Grazer"), "aimed scanned creature shows shared renamed name"); capture(mc, "dev72-aimed-alien.png"); }
            if (ticks > 25) { stage = 4; ticks = 0; }
        }
        if (stage == 4 || stage == 5) {
            // The plant sits on a sub-level plot, so its block centre, raised to 0.85, is
            // transformed through the plot's logical pose before aiming. With no plot at that
            // chunk, stage 4 neither aims nor begins and eventually times out.
            LevelPlot plot = SubLevelContainer.getContainer(mc.level).getPlot(new ChunkPos(targets.plant()));
            if (plot != null) {
                BlockPos b = targets.plant();
                org.joml.Vector3d at = plot.getSubLevel().logicalPose().transformPosition(new org.joml.Vector3d(b.getX() + .5, b.getY() + .85, b.getZ() + .5));
                aim(mc, new Vec3(at.x, at.y, at.z));
                if (stage == 4 && ticks > 25) { begin(mc); stage = 5; ticks = 0; }
            }
            // Release depends only on the screen opening, not on the plot lookup.
            if (stage == 5 && mc.screen instanceof DiscoveryScreen) { release(mc); stage = 6; ticks = 0; }
        }
        if (stage == 6 && ticks == 25) {
            capture(mc, "dev62-fruit-plant-record.png"); mc.setScreen(null); stage = 14; ticks = 0;
        }
        if (stage == 14) {
            // Only checks that some name is shown, not a particular one.
            if (ticks == 15) { require(!ScannerNameplates.aimedName().isBlank(), "aimed scanned plant shows discovery name"); capture(mc, "dev72-aimed-plant.png"); }
            if (ticks > 20) { stage = 7; ticks = 0; }
        }
        if (stage == 7 || stage == 8) {
            // Terrain survey aims at the ground target for the whole held scan.
            aim(mc, targets.ground());
            if (stage == 7 && ticks > 25) { begin(mc); stage = 8; ticks = 0; }
            if (stage == 8 && mc.screen instanceof DiscoveryScreen) { release(mc); stage = 9; ticks = 0; }
        }
        if (stage == 9 && ticks == 25) {
            capture(mc, "dev62-terrain-survey.png");
            // verified is set only if verify returns without throwing.
            server(mc, () -> { DiscoveryValidation.verify(player(mc), targets); verified = true; });
        }
        if (stage == 9 && ticks == 45 && mc.screen instanceof DiscoveryScreen s) {
            // The body record must count exactly one plant found. Pressing Current world sends a
            // filter request whose result is read 15 ticks later.
            require(s.selectedScan().getCompound("LifeDiscovery").getInt("PlantsFound") == 1, "live plant progress in body record");
            press(s, "Current world");
        }
        if (stage == 9 && ticks == 60) {
            DiscoveryScreen s = (DiscoveryScreen) mc.screen;
            require(s.worldFilter().equals("current") && s.visibleRecordCount() >= 5, "current-world filter reached server and includes shared observations");
            capture(mc, "dev71-current-world.png");
            press(s, "Space");
            // Survival with flight enabled, so the player does not fall while the following
            // screens are checked.
            server(mc, () -> { ServerPlayer p = player(mc); p.setGameMode(net.minecraft.world.level.GameType.SURVIVAL); p.getAbilities().mayfly = true; p.getAbilities().flying = true; p.onUpdateAbilities(); });
        }
        // The inventory screen is opened at 75 and captured at 90 for the food icons, then closed.
        if (stage == 9 && ticks == 75) mc.setScreen(new net.minecraft.client.gui.screens.inventory.InventoryScreen(mc.player));
        if (stage == 9 && ticks == 90) { capture(mc, "dev62-food-textures.png"); mc.setScreen(null); }
        if (stage == 9 && ticks > 100 && verified) {
            var bodies = ClientUniverse.catalog().system(0).bodies();
            // Takes the first moon whose parent is registry entry 0's body. moon starts at 0, so
            // the next require fails both when no moon exists and when the match sits at index 0.
            for (int i = 0; i < bodies.size(); i++) if (bodies.get(i).kind() == UniverseCatalog.Kind.MOON && bodies.get(i).parent() == UniverseRegistry.entry(0).body()) { moon = i; break; }
            require(moon > 0, "home moon exists");
            Vec3 target = ClientUniverse.body(moon);
            // The start point lies 400 moon radii (in AU) from the moon along the fixed normalized
            // direction (0.3, 0.7, 0.64).
            double distance = StellarSizes.radiusAU(bodies.get(moon), true) * 400.0;
            server(mc, () -> {
                // Switches to creative, approaches system 0 and stores the start point. It then
                // equips a telescope in the main hand and a scanner in the off hand, and runs
                // spaceflight 20 at permission level 4.
                ServerPlayer p = player(mc); p.setGameMode(net.minecraft.world.level.GameType.CREATIVE); UniverseTravel.approach(p, 0);
                UniverseTravel.storeAsteroidPosition(p, target.add(new Vec3(0.3, 0.7, 0.64).normalize().scale(distance)), Vec3.ZERO);
                UniverseService.send(p);
                p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(com.obrolio.stellarascent.world.ModItems.TELESCOPE.get()));
                p.setItemInHand(InteractionHand.OFF_HAND, new ItemStack(com.obrolio.stellarascent.world.ModItems.ALIEN_SCANNER.get()));
				p.inventoryMenu.broadcastChanges();
                p.server.getCommands().performPrefixedCommand(p.createCommandSourceStack().withPermission(4), "spaceflight 20");
            });
            stage = 10; ticks = 0;
        }
		// Waits until piloting is active and the client already sees the telescope in the main
		// hand.
		if (stage == 10 && ticks > 50 && ClientPilot.active() && mc.player.getMainHandItem().is(com.obrolio.stellarascent.world.ModItems.TELESCOPE.get())) {
			mc.options.setCameraType(CameraType.FIRST_PERSON);
			// The observer-to-moon vector is rotated into the scene frame. Yaw uses the same
			// atan2(-x, z) convention as aim, and pitch comes from asin of y clamped to [-1, 1] so
			// rounding cannot produce NaN.
			Vec3 d = UniverseTravel.rotate(ClientUniverse.cosmicToScene(), ClientUniverse.body(moon).subtract(ClientUniverse.observer())).normalize();
			FreeFlightCamera.aim((float) Math.toDegrees(Math.atan2(-d.x, d.z)), (float) -Math.toDegrees(Math.asin(Math.clamp(d.y, -1, 1))));
			// Entering stage 11 here also starts sound collection.
			begin(mc); StellarTelescope.zoomBy(1); stage = 11; ticks = 0;
        }
		if (stage == 11 && ticks == 80) {
			require(mc.screen instanceof DiscoveryScreen, "telescope scan automatically opens its selected discovery");
			require(!mc.player.isUsingItem(), "scope released before menu opens");
			// The message includes the collected paths, so a failure shows which cues were
			// missing.
			require(scopeSounds.containsAll(java.util.Set.of("item.spyglass.use", "block.amethyst_block.hit", "block.amethyst_block.chime", "entity.experience_orb.pickup")),
					"offhand telescope scan plays start, progress and completion sounds: " + scopeSounds);
			capture(mc, "dev72-telescope-auto-open.png");
		}
		// Server side: the moon's body id must be known, a NaN direction must give a null
		// telescope target, and verifySpace must pass before the flag is raised.
		if (stage == 11 && ticks == 110) {
			server(mc, () -> {
				ServerPlayer p = player(mc);
				String id = DiscoveryData.body(UniverseRegistry.find(0, moon).spec().id());
                require(DiscoveryData.get(p).known(id), "telescope + offhand scanner recorded distant moon");
				net.minecraft.nbt.CompoundTag invalid = DiscoveryService.telescopeTarget(p, new Vec3(Double.NaN, 0, 0));
				require(invalid == null, "invalid scope vectors rejected");
				DiscoveryValidation.verifySpace(p); scopeVerified = true;
			});
		}
		// Use is released only after the server checks pass; the moon record is then reopened for
		// the screen checks.
		if (stage == 11 && ticks > 120 && scopeVerified) {
			release(mc);
            server(mc, () -> DiscoveryService.open(player(mc), DiscoveryData.body(UniverseRegistry.find(0, moon).spec().id())));
            stage = 12; ticks = 0;
        }
        if (stage == 12 && ticks == 30) capture(mc, "dev62-distant-moon-record.png");
        if (stage == 12 && ticks == 45 && mc.screen instanceof DiscoveryScreen s) {
            require(s.selectedScan().contains("LifeDiscovery"), "moon discovery includes completion data");
            // The Current world button must be inactive in free space. The first button whose
            // label starts with World: is then pressed to open the world picker.
            for (GuiEventListener child : s.children()) if (child instanceof Button b && b.getMessage().getString().equals("Current world")) require(!b.active, "current-world filter is unavailable in free space");
            for (GuiEventListener child : s.children()) if (child instanceof Button b && b.getMessage().getString().startsWith("World:")) { b.onPress(); break; }
        }
        if (stage == 12 && ticks == 55) capture(mc, "dev71-world-selector.png");
        if (stage == 12 && ticks == 60 && mc.screen instanceof DiscoveryWorldScreen s) {
            // Types Aster into every edit box on the picker, then clicks the screen centre at y
            // 100. By tick 80 the DiscoveryScreen should be back, filtered by registry entry 0's
            // body id.
            for (GuiEventListener child : s.children()) if (child instanceof EditBox box) box.setValue("Aster");
            s.mouseClicked(s.width / 2, 100, 0);
        }
        if (stage == 12 && ticks == 80 && mc.screen instanceof DiscoveryScreen s) {
            require(s.worldFilter().equals(DiscoveryData.body(UniverseRegistry.entry(0).spec().id())), "picker filters by stable planetary identity from space");
            require(s.visibleRecordCount() >= 5, "all categories compose with selected world");
            capture(mc, "dev71-selected-world.png");
        }
        // Shows the equipment view, captures it after 15 ticks, then closes it and passes.
        if (stage == 12 && ticks > 90) { HardwareClientValidation.showEquipment(mc); stage = 15; ticks = 0; }
        if (stage == 15 && ticks == 15) capture(mc, "dev72-equipment.png");
        if (stage == 15 && ticks > 20) {
            mc.setScreen(null);
			StellarAscent.LOGGER.info("DISCOVERY CLIENT PASSED: held life/terrain scanning, live surveys, world filters, shared rename and aimed nameplates for mobs/plants, held trait scrolling, hologram drag/zoom, outline, food icons and automatic offhand telescope scan menu with native start/progress/completion sounds");
            return true;
        }
        // Because ticks resets on every stage change, the 700 limit applies per stage, not to the
        // whole run.
        if (ticks > 700) throw new IllegalStateException("Discovery fixture timeout at stage " + stage);
        return false;
    }

    /**
     * Linear search of rendered entities for the target UUID; returns null when the creature is
     * not loaded or not rendered.
     */
    private static Entity alien(Minecraft mc) {
        for (Entity e : mc.level.entitiesForRendering()) if (e.getUUID().equals(targets.alien())) return e;
        return null;
    }
    /**
     * Sets the use key down as well as calling useItem, so the client keeps treating the item as
     * held until release.
     */
    private static void begin(Minecraft mc) { mc.options.keyUse.setDown(true); mc.gameMode.useItem(mc.player, InteractionHand.MAIN_HAND); }
    private static void release(Minecraft mc) { mc.options.keyUse.setDown(false); mc.gameMode.releaseUsingItem(mc.player); }
    /**
     * Any throwable on the server thread is stored in failure and rethrown by the next tick; this
     * requires an integrated server.
     */
    private static void server(Minecraft mc, Runnable r) { mc.getSingleplayerServer().execute(() -> { try { r.run(); } catch (Throwable t) { failure = t; } }); }
    /**
     * Looks up the server-side player by the client player's UUID.
     */
    private static ServerPlayer player(Minecraft mc) { return mc.getSingleplayerServer().getPlayerList().getPlayer(mc.player.getUUID()); }
    /**
     * Yaw is atan2(-dx, dz) in degrees, and pitch is the negated angle of dy over horizontal
     * distance. For example, a target 1 up and 1 across gives pitch -45.
     */
    private static void aim(Minecraft mc, Vec3 at) {
        Vec3 d = at.subtract(mc.player.getEyePosition());
        mc.player.setYRot((float) Math.toDegrees(Math.atan2(-d.x, d.z)));
        mc.player.setXRot((float) -Math.toDegrees(Math.atan2(d.y, d.horizontalDistance())));
    }
    /**
     * Presses the first button whose label matches exactly, requiring it to be active; throws if
     * no such button exists.
     */
    private static void press(DiscoveryScreen s, String label) { for (GuiEventListener child : s.children()) if (child instanceof Button b && b.getMessage().getString().equals(label)) { require(b.active, "button active " + label); b.onPress(); return; } throw new IllegalStateException("Missing button " + label); }
    private static void require(boolean result, String text) { DiscoveryValidation.require(result, text); }
    /**
     * Saves into the game directory; the screenshot result message is discarded.
     */
    private static void capture(Minecraft mc, String name) { Screenshot.grab(mc.gameDirectory, name, mc.getMainRenderTarget(), message -> {}); }
    private DiscoveryClientValidation() {}

}
