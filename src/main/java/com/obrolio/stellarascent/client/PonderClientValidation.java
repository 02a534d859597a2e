/*
 * Runs an automated client-side check of the mod's Ponder tutorials, advanced one step per call to
 * tick, which returns true only after every selected scene has been played, checked, screenshotted
 * and replayed. Before any scene opens it waits for the world, can confirm on the integrated
 * server that a saved autonomous ship resumed flying, and can verify the Dragon Compass recipe. It
 * then compiles the scenes, shows them one at a time in a single-scene Ponder screen, and
 * cross-checks scene blocks against the readout panels. All state lives in static fields, reset
 * for each scene by open, and any failure throws IllegalStateException.
 */
package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.StellarAscent;
import com.obrolio.stellarascent.physics.AutonomousShips;
import com.obrolio.stellarascent.physics.ThrusterAutopilot;
import com.obrolio.stellarascent.world.AsteroidSurveyorBlockEntity;
import com.obrolio.stellarascent.world.AstralFlightAssistBlockEntity;
import com.obrolio.stellarascent.world.ModItems;
import com.obrolio.stellarascent.world.SatelliteBlockEntity;
import com.obrolio.stellarascent.world.StellarBeaconBlockEntity;
import com.obrolio.stellarascent.world.huge.HugeWorldRuntime;
import com.obrolio.stellarascent.world.portal.StellarPortalBlock;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.math.Transformation;
import com.simibubi.create.content.kinetics.crafter.MechanicalCrafterBlockEntity;
import com.simibubi.create.content.kinetics.crafter.MechanicalCraftingInput;
import com.simibubi.create.content.kinetics.crafter.MechanicalCraftingRecipe;
import com.simibubi.create.content.kinetics.crafter.RecipeGridHandler;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.simulated_team.simulated.content.blocks.redstone.linked_typewriter.LinkedTypewriterBlockEntity;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import net.createmod.ponder.foundation.PonderIndex;
import net.createmod.ponder.foundation.PonderScene;
import net.createmod.ponder.foundation.ui.PonderUI;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.Container;
import net.minecraft.world.entity.Display;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.level.block.RedstoneLampBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.Property;

/**
 * Static-only holder. The progress fields below carry state across calls, so one validation run at
 * a time is assumed.
 */
final class PonderClientValidation {

    /**
     * Scene paths that get three extra scene ticks per call while not replaying, which shortens
     * their run time. The astral_flight_assist scene is given the same treatment in tick.
     */
    private static final Set<String> EQUIPMENT = Set.of(
            "antimatter", "starforge", "dark_matter", "time_warper", "spanner",
            "pocket_speedometer", "oxygen_sensor", "solar_panel",
            "artificial_gravity_manipulator", "gravimeter", "microscope",
            "thawing_block", "lab_worktop", "hybridiser", "pcr_machine",
            "dna_extractor", "rope_cutters", "gas_pipe", "space_jetpack",
            "space_helmet", "pressure_pump", "gas_tank", "oxygenator");

    /**
     * Pending server-side restart check. Null means a new check is submitted on the next call.
     */
    private static CompletableFuture<Boolean> restart;
    /**
     * Set once the restart check passes, so it is never submitted again.
     */
    private static boolean restartChecked;
    /**
     * Counts calls since the player and level existed. It is shared by the 80-call startup wait,
     * the 600-call restart limit and the 18000-call timeline limit, and it is never reset per
     * scene, so the last limit spans the whole run.
     */
    private static int ticks;
    /**
     * Position in scenes of the scene now open. It only grows, in the replay branch of tick.
     */
    private static int index;
    /**
     * Index of the next FRAMES entry to capture for the current scene.
     */
    private static int shot;
    /**
     * Calls counted since the scene was rewound for its replay check.
     */
    private static int replayTicks;
    /**
     * Stays null until setup finishes. A non-null value is what sends later calls past the setup
     * block.
     */
    private static List<PonderScene> scenes;
    /**
     * Ascending scene times for screenshots. Only one frame is taken per call, so if time jumps
     * from 140 to 270, frame 150 is saved at once and frame 260 on the next call, both named by
     * the frame value rather than the actual time.
     */
    private static final int[] FRAMES = {65, 150, 260, 350, 460, 570, 680, 900, 1010, 1120, 1230, 1350};
    /**
     * Scene ids already collected, so a scene compiled under two names counts once toward the
     * expected 40.
     */
    private static final Set<String> SEEN = new HashSet<>();
    /**
     * Per-scene set of "mode:phase" entries from readout panels, plus "timer:true"/"timer:false"
     * for the timer scene. End-of-scene checks compare against it.
     */
    private static final Set<String> PHASES = new HashSet<>();
    private static boolean replaying;
    private static CompletableFuture<Void> dragonRecipe;
    /**
     * First scene time at which each item display was seen. It is keyed by object identity, so
     * distinct entity instances never share an entry.
     */
    private static final Map<Display.ItemDisplay, Integer> DISPLAY_BIRTH = new IdentityHashMap<>();

    /**
     * Ponder screen holding a one-element scene list, so each demonstration is shown on its own.
     */
    private static final class SingleScene extends PonderUI {
        private SingleScene(PonderScene scene) {
            super(List.of(scene));
        }
    }

    /**
     * Returns false while work remains and true after the last scene's replay passes. Failures
     * throw, and the restart and recipe checks can also throw through join.
     */
    static boolean tick(Minecraft minecraft) throws Exception {
        // No counters advance until both player and level exist.
        if (minecraft.player == null || minecraft.level == null) {
            return false;
        }
        // Keeps the game running when the window loses focus, so an unattended run does not pause.
        minecraft.options.pauseOnLostFocus = false;
        if (scenes == null) {
            // The counter increments on every call here. The open-screen check only matters once
            // 80 calls have passed.
            if (++ticks < 80 || minecraft.screen != null) {
                return false;
            }
            // Confirms a saved autonomous test ship resumed flying on its own after a restart
            if (Boolean.getBoolean("stellarascent.hugeClientAutomationRestart") && !restartChecked) {
                // The check runs on the integrated server thread. This call returns immediately
                // and later calls poll the future.
                if (restart == null) {
                    // Scans sub-levels for an active autonomous ship whose user data has
                    // StellarAutomationFixture set. The first such ship decides the result: it
                    // must be force-loaded, have a navigation frame, and contain an
                    // autopilot-enabled flight assist with at least 24 inventory entries.
                    restart = minecraft.getSingleplayerServer().submit(() -> {
                        ServerLevel overworld = minecraft.getSingleplayerServer().overworld();
                        ServerSubLevelContainer loaded = SubLevelContainer.getContainer(overworld);
                        // A missing sub-level container counts as not yet resumed, so the check is
                        // retried.
                        if (loaded == null) return false;
                        for (ServerSubLevel candidate : loaded.getAllSubLevels()) {
                            if (candidate instanceof ServerSubLevel ship
                                    && AutonomousShips.active(ship) && ship.getUserDataTag().getBoolean("StellarAutomationFixture")) {
                                if (!loaded.collectForceLoadedSubLevels().contains(ship)
                                        || HugeWorldRuntime.navigationFrame(ship) == null) return false;
                                boolean equipped = AstralFlightAssistBlockEntity.LOADED.stream().anyMatch(assist ->
                                        assist.autopilot() && Sable.HELPER.getContaining(assist) == ship
                                                && ThrusterAutopilot.inventory(assist).size() >= 24);
                                if (!equipped) return false;
                                StellarAscent.LOGGER.info(
                                        "AUTONOMOUS RESTART PASSED: saved custom native loading ticket restored ship={}, engaged pilot, all 24 thrusters and current coordinate frame without an onboard player", ship.getUniqueId());
                                return true;
                            }
                        }
                        return false;
                    });
                    return false;
                }
                if (!restart.isDone()) return false;
                // A failed check clears the future so it is resubmitted. Failing stays tolerated
                // until ticks passes 600, which counts from the startup wait.
                if (!restart.join()) {
                    restart = null;
                    if (ticks > 600) throw new IllegalStateException("Saved autonomous spacecraft did not resume after restart");
                    return false;
                }
                // Reached only on success, so setup continues on this same call.
                restartChecked = true;
            }
            // Runs only when the property is exactly "dragon_compass", not when it appears inside
            // a comma list.
            if (System.getProperty("stellarascent.hugeClientPonderOnly", "").equals("dragon_compass")) {
                if (dragonRecipe == null) {
                    // Verification runs on the server thread. An exception inside it resurfaces
                    // from join below, wrapped in a CompletionException.
                    dragonRecipe = minecraft.getSingleplayerServer().submit(() -> verifyDragonRecipe(minecraft.getSingleplayerServer().overworld()));
                    return false;
                }
                if (!dragonRecipe.isDone()) return false;
                dragonRecipe.join();
            }
            // Assigning scenes ends the setup phase, so every later call goes to the per-scene
            // checks.
            scenes = new ArrayList<>();
            // Thirty-nine names are listed against 40 expected unique scenes, so at least one name
            // must compile to more than one scene.
            for (String name : List.of("antimatter", "starforge", "dark_matter",
                    "redstone_timer", "trailer", "satellite", "asteroid_surveyor",
                    "stellar_portal", "stellar_beacon", "antimatter_bomb",
                    "alien_scanner", "telescope", "wireless_camera", "camera_monitor",
                    "advanced_camera", "flight_brake", "astral_flight_assist",
                    "space_speedometer", "dragon_compass", "time_warper",
                    "spanner", "pocket_speedometer", "oxygen_sensor", "solar_panel",
                    "artificial_gravity_manipulator", "gravimeter", "microscope",
                    "thawing_block", "lab_worktop", "hybridiser", "pcr_machine",
                    "dna_extractor", "rope_cutters", "gas_pipe", "space_jetpack",
                    "space_helmet", "pressure_pump", "gas_tank", "oxygenator")) {
                for (PonderScene scene : PonderIndex.getSceneAccess()
                        .compile(ResourceLocation.fromNamespaceAndPath("stellarascent", name))) {
                    if (SEEN.add(scene.getId().toString())) {
                        scenes.add(scene);
                    }
                }
            }
            // The count is checked before any filtering, so the full set is validated even when
            // only some scenes will be played.
            if (scenes.size() != 40) {
                throw new IllegalStateException("Expected 40 unique Ponder demonstrations, found " + scenes.size());
            }
            String requested = System.getProperty("stellarascent.hugeClientPonderOnly", "");
            if (!requested.isEmpty()) {
                // Entries are matched against each scene id's path, not against the names used for
                // compiling. A filter that matches nothing throws.
                Set<String> wanted = Set.of(requested.split(","));
                scenes.removeIf(scene -> !wanted.contains(scene.getId().getPath()));
                if (scenes.isEmpty()) {
                    throw new IllegalStateException("Missing requested Ponder: " + requested);
                }
            }
            // Opens scenes[0], because index starts at zero.
            open(minecraft);
            return false;
        }
        // After setup, any screen other than a Ponder screen means the tutorial was closed.
        if (!(minecraft.screen instanceof PonderUI ui)) {
            throw new IllegalStateException("Ponder closed during validation");
        }
        PonderScene scene = ui.getActiveScene();
        // The speed-up is skipped during replay so the 12-call replay wait is measured at normal
        // pace.
        if (!replaying && (EQUIPMENT.contains(scene.getId().getPath())
                || scene.getId().getPath().equals("astral_flight_assist"))) {
            for (int step = 0; step < 3; step++) {
                scene.tick();
            }
        }
        // Read after the extra ticks, so every time-based check below sees the advanced time.
        int time = scene.getCurrentTime();
        // Each sampled signal is stored, so the end check that PHASES holds at least 2 entries
        // requires both signal states. The lamp at (4,2,2) must match the signal at (4,2,3) on
        // every call.
        if (scene.getId().getPath().equals("redstone_timer") && time > 40) {
            boolean signal = scene.getWorld().getBlockState(new BlockPos(4, 2, 3))
                    .getValue(BlockStateProperties.POWERED);
            PHASES.add("timer:" + signal);
            if (scene.getWorld().getBlockState(new BlockPos(4, 2, 2))
                    .getValue(RedstoneLampBlock.LIT) != signal) {
                throw new IllegalStateException("Timer tutorial output and lamp disagree");
            }
        }
        // The portal block must read active throughout scene times 350 to 449.
        if (scene.getId().getPath().equals("stellar_portal") && time >= 350 && time < 450
                && !scene.getWorld().getBlockState(new BlockPos(4, 2, 3))
                .getValue(StellarPortalBlock.ACTIVE)) {
            throw new IllegalStateException("Projector optics did not activate with the tutorial portal");
        }
        // The crafter layout and routing are re-verified on every call between times 180 and 249.
        if (scene.getId().getPath().equals("dragon_compass") && time >= 180 && time < 250) {
            verifyDragonCrafters(scene);
        }
        // Any slot of the chest at (6,1,2) holding a Dragon Compass passes this check.
        if (scene.getId().getPath().equals("dragon_compass") && time >= 550 && time < 555) {
            if (!(scene.getWorld().getBlockEntity(new BlockPos(6, 1, 2)) instanceof Container chest)) {
                throw new IllegalStateException("Ponder output chest missing");
            }
            boolean crafted = false;
            for (int i = 0; i < chest.getContainerSize(); i++) {
                crafted |= chest.getItem(i).is(ModItems.DRAGON_COMPASS.get());
            }
            if (!crafted) {
                throw new IllegalStateException("Ponder mechanical crafters did not deliver the Dragon Compass");
            }
        }
        // Shared checks apply to every scene once time passes 40.
        if (time > 40) {
            // A title still containing ".ponder." is treated as an untranslated key.
            if (scene.getTitle().contains(".ponder.")) {
                throw new IllegalStateException("Untranslated title: " + scene.getTitle());
            }
            // The scene's origin block must be non-air, which shows the stage was built.
            if (scene.getWorld().getBlockState(BlockPos.ZERO).isAir()) {
                throw new IllegalStateException("Missing scene stage: " + scene.getId());
            }
            if (scene.getKeyframeCount() < 3) {
                throw new IllegalStateException("Incomplete tutorial: " + scene.getId());
            }
            // Each scene needs instruction keys text_1 through text_4. Extra keys are checked only
            // for the beacon scene.
            for (int i = 1; i <= 4; i++) {
                String key = "stellarascent.ponder." + scene.getId().getPath() + ".text_" + i;
                if (!I18n.exists(key)) {
                    throw new IllegalStateException("Missing instruction " + key);
                }
            }
            // Each readout panel contributes its mode and phase to PHASES (panels with an empty
            // mode are skipped) and is cross-checked against blocks according to its mode.
            scene.forEach(PonderReadout.class, panel -> {
                if (!panel.mode.isEmpty()) {
                    PHASES.add(panel.mode + ":" + panel.phase);
                }
                if (panel.mode.equals("surveyor")) {
                    BlockEntity found = scene.getWorld().getBlockEntity(new BlockPos(4, 2, 3));
                    if (!(found instanceof AsteroidSurveyorBlockEntity console)) {
                        throw new IllegalStateException("Missing survey console");
                    }
                    // The console must be live except in the waiting and cached phases. Its
                    // contact count must equal the panel value cut to an int, so a value of 3.7
                    // expects 3 contacts.
                    if (console.live() == (panel.phase.equals("waiting") || panel.phase.equals("cached"))
                            || console.visualContacts() != (int) panel.value) {
                        throw new IllegalStateException("Survey visual data mismatch: " + panel.phase);
                    }
                }
                if (panel.mode.equals("stabilizer")) {
                    BlockEntity found = scene.getWorld().getBlockEntity(new BlockPos(3, 2, 4));
                    if (!(found instanceof LinkedTypewriterBlockEntity typewriter)) {
                        throw new IllegalStateException("Missing brake tutorial typewriter");
                    }
                    // Because && binds tighter than ||, this means: damping requires key 83 held,
                    // while gravity and release require no keys held.
                    if (panel.phase.equals("damping") && !typewriter.getPressedKeys().contains(83)
                            || ((panel.phase.equals("gravity") || panel.phase.equals("release"))
                            && !typewriter.getPressedKeys().isEmpty())) {
                        throw new IllegalStateException("Brake tutorial key animation mismatch: " + panel.phase);
                    }
                }
                if (panel.mode.equals("autopilot")) {
                    BlockEntity found = scene.getWorld().getBlockEntity(new BlockPos(3, 2, 4));
                    if (!(found instanceof LinkedTypewriterBlockEntity typewriter)) {
                        throw new IllegalStateException("Missing tutorial typewriter");
                    }
                    // Cruising, impact and orbit_recovery require key 87 held, slowing requires
                    // key 83, and stopped requires no keys. Other phases are not checked here.
                    if (((panel.phase.equals("cruising") || panel.phase.equals("impact")
                            || panel.phase.equals("orbit_recovery")) && !typewriter.getPressedKeys().contains(87))
                            || (panel.phase.equals("slowing") && !typewriter.getPressedKeys().contains(83))
                            || (panel.phase.equals("stopped") && !typewriter.getPressedKeys().isEmpty())) {
                        throw new IllegalStateException("Typewriter keys do not follow tutorial: " + panel.phase);
                    }
                    // For remote_on the assist's autopilot, the POWERED state at (4,2,2) and key
                    // 87 must all be true, and for remote_off all must be false. A missing assist
                    // also fails.
                    if (panel.phase.equals("remote_on") || panel.phase.equals("remote_off")) {
                        boolean on = panel.phase.equals("remote_on");
                        BlockEntity assistant = scene.getWorld().getBlockEntity(new BlockPos(4, 2, 3));
                        if (!(assistant instanceof AstralFlightAssistBlockEntity assist)
                                || assist.autopilot() != on
                                || scene.getWorld().getBlockState(new BlockPos(4, 2, 2))
                                        .getValue(BlockStateProperties.POWERED) != on
                                || typewriter.getPressedKeys().contains(87) != on) {
                            throw new IllegalStateException("Redstone tutorial lever, autopilot and native keys disagree: " + panel.phase);
                        }
                    }
                }
                if (panel.mode.equals("satellite")) {
                    for (BlockPos pos : List.of(new BlockPos(1, 2, 3), new BlockPos(4, 2, 3))) {
                        BlockEntity found = scene.getWorld().getBlockEntity(pos);
                        if (!(found instanceof SatelliteBlockEntity satellite)) {
                            throw new IllegalStateException("Missing Ponder satellite at " + pos);
                        }
                        // Both satellites must be unpowered exactly in standby, and their signal
                        // strength must be within 0.001 of the panel value.
                        if (satellite.powered() == panel.phase.equals("standby")
                                || Math.abs(satellite.signalStrength() - panel.value) > .001) {
                            throw new IllegalStateException("Satellite visual state did not follow tutorial: " + panel.phase);
                        }
                    }
                }
            });
            scene.forEachWorldEntity(Display.ItemDisplay.class, display -> {
                // Wrapping handles the seam: a yaw of 1 after 359 gives a difference of 2 and
                // fails, while 0.5 after 359.8 gives 0.7 and passes.
                if (Math.abs(Mth.wrapDegrees(display.getYRot() - display.yRotO)) > 1.0F) {
                    throw new IllegalStateException("Ponder item spins within each interpolation tick: " + scene.getId());
                }
                ItemStack stack = display.getSlot(0).get();
                // Eyes of Ender and camera SSD displays skip only the scale check; their rotation
                // was already checked above.
                if (stack.is(Items.ENDER_EYE) || stack.is(ModItems.CAMERA_SSD.get())) {
                    return;
                }
                // The capture happens on the first sighting and the stored value never changes
                // afterwards.
                int born = DISPLAY_BIRTH.computeIfAbsent(display, ignored -> time);
                // A display may lack a render state only for its first 2 scene ticks. Once it has
                // one, its x scale at partial tick 1.0 must be at least 1.2.
                if ((display.renderState() == null && time - born >= 3)
                        || (display.renderState() != null
                        && display.renderState().transformation().get(1.0F).getScale().x < 1.2F)) {
                    throw new IllegalStateException("Pedestal item scale was lost: " + stack);
                }
            });
        }
        // Replay waits 12 calls after the rewind before checking for duplicated or lost scene
        // elements.
        if (replaying) {
            if (++replayTicks < 12) return false;
            // A one-element array serves as a counter the lambda can change.
            int[] readouts = {0};
            scene.forEach(PonderReadout.class, panel -> readouts[0]++);
            if (readouts[0] != 1) {
                throw new IllegalStateException("Replay duplicated/lost instrument overlay: " + readouts[0]);
            }
            if (scene.getId().getPath().equals("trailer")) {
                int[] paths = {0};
                scene.forEach(PonderTrail.class, trail -> paths[0]++);
                if (paths[0] != 1) throw new IllegalStateException("Replay duplicated/lost Trailer path");
            }
            capture(minecraft, scene.getId().getPath() + "-replay");
            StellarAscent.LOGGER.info("PONDER VERIFIED: {} title='{}' keyframes={} duration={} replay=ok",
                    scene.getId(), scene.getTitle(), scene.getKeyframeCount(), scene.getTotalTime());
            // After the last scene this returns true. Otherwise it opens the next scene, which
            // resets the per-scene state.
            if (++index == scenes.size()) return true;
            open(minecraft);
            return false;
        }
        // Frames run out at 12 entries. Frames later than the scene's end are never reached,
        // because the end block switches to replay.
        if (shot < FRAMES.length && time >= FRAMES[shot]) {
            capture(minecraft, scene.getId().getPath() + "-" + FRAMES[shot]);
            shot++;
        }
        // Runs once per scene: it sets replaying, and the replay branch above returns before
        // reaching this point on later calls.
        if (time >= scene.getTotalTime() - 12) {
            if (scene.getId().getPath().equals("stellar_portal")
                    && scene.getWorld().getBlockState(new BlockPos(4, 2, 3))
                    .getValue(StellarPortalBlock.ACTIVE)) {
                throw new IllegalStateException("Projector optics stayed powered after tutorial shutdown");
            }
            // Every scene must record at least two distinct entries, so a scene without readout
            // panels fails unless it is the timer scene.
            if (PHASES.size() < 2) {
                throw new IllegalStateException("Instrument demonstration never changed state: " + scene.getId());
            }
            if (scene.getId().getPath().equals("flight_brake")
                    && !PHASES.containsAll(Set.of("stabilizer:coast", "stabilizer:wire",
                    "stabilizer:controls", "stabilizer:damping", "stabilizer:gravity", "stabilizer:release"))) {
                throw new IllegalStateException("Brake tutorial omitted control/setup phase: " + PHASES);
            }
            if (scene.getId().getPath().equals("astral_flight_assist")
                    && !PHASES.containsAll(Set.of("autopilot:wire", "autopilot:power",
                    "autopilot:controls", "autopilot:cruising", "autopilot:slowing",
                    "autopilot:impact", "autopilot:orbit_recovery",
                    "autopilot:remote_on", "autopilot:remote_off", "autopilot:stopped"))) {
                throw new IllegalStateException("Autopilot tutorial omitted setup or control phase: " + PHASES);
            }
            // Seven counts every entry recorded during the scene, not only satellite ones.
            if (scene.getId().getPath().equals("satellite") && PHASES.size() != 7) {
                throw new IllegalStateException("Satellite missed a demonstration phase: " + PHASES);
            }
            if (scene.getId().getPath().equals("antimatter_bomb")) {
                if (!PHASES.containsAll(Set.of("antimatter_bomb:ship", "antimatter_bomb:rock",
                        "antimatter_bomb:moon", "antimatter_bomb:planet", "antimatter_bomb:star"))) {
                    throw new IllegalStateException("Bomb tutorial omitted a universal impulse example: " + PHASES);
                }
                if (scene.getKeyframeCount() < 10) {
                    throw new IllegalStateException("Bomb mass comparison cannot be navigated");
                }
            }
            if (scene.getId().getPath().equals("trailer")) {
                if (!PHASES.containsAll(Set.of("trailer:mount", "trailer:power", "trailer:colour",
                        "trailer:slow", "trailer:fast", "trailer:ribbon", "trailer:dots",
                        "trailer:twin", "trailer:comet", "trailer:off"))) {
                    throw new IllegalStateException("Trailer tutorial omitted a phase: " + PHASES);
                }
                int[] trails = {0};
                scene.forEach(PonderTrail.class, trail -> {
                    trails[0]++;
                    if (trail.powered || !trail.path.points().isEmpty()) {
                        throw new IllegalStateException("Tutorial trail failed to fade after power off");
                    }
                });
                if (trails[0] != 1) {
                    throw new IllegalStateException("Missing Trailer path element");
                }
            }
            if (scene.getId().getPath().equals("stellar_beacon")) {
                // Seven entries and at least six keyframes are required.
                if (PHASES.size() != 7 || scene.getKeyframeCount() < 6) {
                    throw new IllegalStateException("Astral Beacon missed tutorial steps: " + PHASES);
                }
                if (!scene.getTitle().equals("Return to an Astral Beacon")) {
                    throw new IllegalStateException("Astral Beacon title did not update");
                }
                // At the end, the beacon at (1,1,1) must carry the configured name and colour and
                // be inactive.
                if (!(scene.getWorld().getBlockEntity(new BlockPos(1, 1, 1)) instanceof StellarBeaconBlockEntity beacon)
                        || !beacon.name().equals("Home Base") || beacon.color() != 0xCC00FF
                        || beacon.active()) {
                    throw new IllegalStateException("Beacon tutorial did not demonstrate setup and shutdown");
                }
                // The beacon pattern variable is in scope here because the previous check threw
                // whenever the match failed.
                if (!(scene.getWorld().getBlockEntity(new BlockPos(4, 2, 3)) instanceof AstralFlightAssistBlockEntity assist)
                        || !beacon.id().equals(assist.targetBeacon())) {
                    throw new IllegalStateException("Ponder Flight Assist target is not the beacon");
                }
                // The beacon scene needs text_1 through text_7, beyond the shared four.
                for (int i = 1; i <= 7; i++) {
                    if (!I18n.exists("stellarascent.ponder.stellar_beacon.text_" + i)) {
                        throw new IllegalStateException("Missing Astral Beacon instruction " + i);
                    }
                }
            }
            capture(minecraft, scene.getId().getPath() + "-end");
            // Rewinding to 45 lands past the time-40 threshold, so the shared checks keep running
            // during replay. FRAMES capture is skipped because the replay branch returns earlier.
            ui.seekToTime(45);
            replaying = true;
            replayTicks = 0;
        }
        // Uses the run-wide counter, so the limit covers all scenes together.
        if (++ticks > 18000) {
            throw new IllegalStateException("Ponder timeline stopped: " + scene.getId() + " at " + time);
        }
        return false;
    }

    /**
     * Resets per-scene state for scenes[index]. replayTicks is reset when replay starts, and index
     * is advanced by the caller.
     */
    private static void open(Minecraft minecraft) {
        shot = 0;
        replaying = false;
        PHASES.clear();
        DISPLAY_BIRTH.clear();
        SingleScene ui = new SingleScene(scenes.get(index));
        minecraft.setScreen(ui);
        // Done after setScreen, on the screen that is now shown.
        ui.setComfyReadingEnabled(false);
    }

    /**
     * A missing recipe id throws from orElseThrow. Called on the server thread through the future
     * set in tick.
     */
    private static void verifyDragonRecipe(ServerLevel level) {
        RecipeHolder<?> holder = level.getRecipeManager()
                .byKey(ResourceLocation.fromNamespaceAndPath("stellarascent", "dragon_compass")).orElseThrow();
        if (!(holder.value() instanceof MechanicalCraftingRecipe recipe)) {
            throw new IllegalStateException("Dragon Compass did not load as a mechanical recipe");
        }
        // Twelve Eyes of Ender form a ring around one central compass.
        String[] photographedGrid = {" EEE ", "E   E", "E C E", "E   E", " EEE "};
        ArrayList<ItemStack> grid = new ArrayList<>();
        // Flattened row by row, so list index = row × 5 + column.
        for (String row : photographedGrid) {
            for (char cell : row.toCharArray()) {
                grid.add(cell == ' ' ? ItemStack.EMPTY
                        : (cell == 'C' ? Items.COMPASS : Items.ENDER_EYE).getDefaultInstance());
            }
        }
        var input = mechanicalInput(grid, level);
        // The recipe must match the grid, must not fit a 3×3 crafter, and must assemble a Dragon
        // Compass.
        if (!recipe.matches(input, level) || recipe.canCraftInDimensions(3, 3)
                || !recipe.assemble(input, level.registryAccess()).is(ModItems.DRAGON_COMPASS.get())) {
            throw new IllegalStateException("Photographed 5x5 recipe did not craft the Dragon Compass");
        }
        // Index 1 is row 0, column 1, the first Eye. The grid with that cell emptied must be
        // rejected.
        grid.set(1, ItemStack.EMPTY);
        if (recipe.matches(mechanicalInput(grid, level), level)) {
            throw new IllegalStateException("Mechanical recipe accepts a missing Eye of Ender");
        }
        StellarAscent.LOGGER.info("DRAGON COMPASS RECIPE PASSED: loaded Create serializer, exact 5x5 pattern, twelve Eyes and one compass; missing ingredient and 3x3 rejected");
    }

    /**
     * Encodes the grid as the "Grid" NBT list that Create's grouped-items reader accepts. Column
     * goes to x, and row is flipped to y = 4 − row, so index 7 (row 1, column 2) becomes x=2, y=3.
     */
    private static MechanicalCraftingInput mechanicalInput(
            List<ItemStack> grid, ServerLevel level) {
        var saved = new CompoundTag();
        var cells = new ListTag();
        for (int index = 0; index < grid.size(); index++) {
            var cell = new CompoundTag();
            cell.putInt("x", index % 5);
            cell.putInt("y", 4 - index / 5);
            cell.put("item", grid.get(index).saveOptional(level.registryAccess()));
            cells.add(cell);
        }
        saved.put("Grid", cells);
        var items = RecipeGridHandler.GroupedItems.read(saved, level.registryAccess());
        // Stats are computed on the grouped items before they are wrapped as recipe input.
        items.calcStats();
        return MechanicalCraftingInput.of(items);
    }

    /**
     * Maps grid row y and column x to world position (x + 1, 5 − y, 2): row 0 sits at height 5 and
     * the centre compass at (3,3,2). All 25 positions must hold virtual mechanical crafters.
     */
    private static void verifyDragonCrafters(PonderScene scene) {
        String[] grid = {" EEE ", "E   E", "E C E", "E   E", " EEE "};
        for (int y = 0; y < 5; y++) {
            for (int x = 0; x < 5; x++) {
                BlockPos crafter = new BlockPos(x + 1, 5 - y, 2);
                BlockEntity found = scene.getWorld().getBlockEntity(crafter);
                if (!(found instanceof MechanicalCrafterBlockEntity block)) {
                    throw new IllegalStateException("Ponder crafter missing at " + crafter);
                }
                if (!block.isVirtual()) {
                    throw new IllegalStateException("Ponder crafter cannot simulate crafting at " + crafter);
                }
                var stack = block.getInventory().getStackInSlot(0);
                char expected = grid[y].charAt(x);
                // A blank cell needs an empty slot 0. Otherwise the slot must hold a compass or an
                // Eye of Ender, as the pattern says.
                if (expected == ' ' ? !stack.isEmpty() : !stack.is(expected == 'C' ? Items.COMPASS : Items.ENDER_EYE)) {
                    throw new IllegalStateException("Ponder recipe disagrees with photographed slot " + crafter);
                }

                // Follow each crafter's output direction until it leaves the crafter grid
                var visited = new HashSet<BlockPos>();
                BlockPos next = crafter;
                // The walk stops at the first non-crafter position. The visited set turns a
                // routing loop into an error instead of an endless loop.
                while (scene.getWorld().getBlockEntity(next) instanceof MechanicalCrafterBlockEntity step) {
                    if (!visited.add(next)) {
                        throw new IllegalStateException("Ponder crafter routing cycles at " + next);
                    }
                    next = next.relative(step.getTargetDirection());
                }
                // Every crafter's path must end at the chest checked at time 550.
                if (!next.equals(new BlockPos(6, 1, 2))) {
                    throw new IllegalStateException("Ponder crafter does not reach the output chest: " + crafter + " -> " + next);
                }
            }
        }
    }

    /**
     * Saves the main render target as name.png in a folder under the game directory.
     * createDirectories does nothing if the folder already exists, and the image is closed by
     * try-with-resources.
     */
    private static void capture(Minecraft minecraft, String name) throws IOException {
        Path folder = minecraft.gameDirectory.toPath().resolve("ponder-dev91");
        Files.createDirectories(folder);
        try (NativeImage image = Screenshot.takeScreenshot(minecraft.getMainRenderTarget())) {
            image.writeToFile(folder.resolve(name + ".png"));
        }
    }

    /**
     * Prevents instantiation of this static-only class.
     */
    private PonderClientValidation() {
    }
}
