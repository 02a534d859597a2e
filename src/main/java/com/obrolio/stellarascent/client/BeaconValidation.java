/*
 * Runs a scripted check of beacons, the flight assist and stellar beams in a local single-player
 * world, one step per client tick. tick is called every client tick; it returns true once the run
 * has passed and throws as soon as any check fails. Server-side work is queued with execute on the
 * integrated server, and its results come back through the volatile fields: positions, ready, done
 * and any caught failure. Steps are keyed to a tick count that restarts when the server setup is
 * queued, and it only advances after that setup reports ready.
 */
package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.StellarAscent;
import com.obrolio.stellarascent.network.NavigationRequest;
import com.obrolio.stellarascent.universe.AsteroidCatalog;
import com.obrolio.stellarascent.universe.ImpactMaterial;
import com.obrolio.stellarascent.universe.MeteorCatalog;
import com.obrolio.stellarascent.universe.MeteorField;
import com.obrolio.stellarascent.universe.UniverseSavedData;
import com.obrolio.stellarascent.universe.UniverseTravel;
import com.obrolio.stellarascent.world.AstralFlightAssistBlockEntity;
import com.obrolio.stellarascent.world.ModBlocks;
import com.obrolio.stellarascent.world.StellarBeaconBlockEntity;
import com.obrolio.stellarascent.world.StellarBeaconSavedData;
import com.obrolio.stellarascent.world.StellarBeamData;
import com.obrolio.stellarascent.world.discovery.DiscoveryData;
import com.obrolio.stellarascent.world.discovery.DiscoveryService;
import com.obrolio.stellarascent.world.discovery.RockDiscovery;
import com.obrolio.stellarascent.world.huge.GatewayValidationSupport;
import com.obrolio.stellarascent.world.navigation.DiscoveryNavigation;
import com.obrolio.stellarascent.world.navigation.NavigationControls;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

import org.lwjgl.glfw.GLFW;

final class BeaconValidation {
    /**
     * Client-thread counter: first the warm-up before launch, then the steps counted from the
     * first tick that sees ready.
     */
    private static int ticks;
    /**
     * Set when the setup task is queued, so that task is queued only once.
     */
    private static boolean launched;
    /**
     * Written by the server setup task and read by the client and by later server tasks; volatile
     * so the client thread sees the server thread's write.
     */
    private static volatile BlockPos beacon;
    private static volatile BlockPos assist;
    /**
     * Holds any Throwable caught in a server task, so that it can be rethrown on the client
     * thread.
     */
    private static volatile Throwable failure;
    private static volatile boolean ready;
    /**
     * Set only by the teardown task queued at tick 170.
     */
    private static volatile boolean done;

    /**
     * Returns false while the run is in progress and true only after the teardown has finished;
     * server failures surface here on the next call.
     */
    static boolean tick(Minecraft mc) {
        // This check comes first so that a failed server step stops the run before any further
        // client step runs.
        if (failure != null) {
            throw new IllegalStateException("Beacon validation", failure);
        }
        // With no player or no local huge world nothing advances, not even the warm-up count.
        if (mc.player == null || !ClientHugeWorld.local()) {
            return false;
        }
        if (!launched) {
            // Pre-increment from zero means the 50th eligible call is the one that launches.
            if (++ticks < 50) {
                return false;
            }
            launched = true;
            // Restarts the count so that the step numbers below measure ticks after readiness.
            ticks = 0;
            mc.getSingleplayerServer().execute(() -> {
                try {
                    var p = mc.getSingleplayerServer().getPlayerList().getPlayer(mc.player.getUUID());
                    var level = p.serverLevel();
                    GatewayValidationSupport.Craft craft = GatewayValidationSupport.craft(p);
                    // Checks mounting two blocks east of the craft controller before that
                    // controller's spot is reused.
                    MountingValidation.verify(p, craft.controller().east(2));
                    assist = craft.controller();
                    // The assist takes the controller's position, and the beacon sits one block
                    // above it.
                    beacon = assist.above();
                    level.setBlock(assist, ModBlocks.ASTRAL_FLIGHT_ASSIST.get().defaultBlockState(), 3);
                    level.setBlock(beacon, ModBlocks.STELLAR_BEACON.get().defaultBlockState(), 3);
                    // The plot bounds are refreshed after each block change so the ship covers the
                    // newly placed blocks.
                    craft.ship().getPlot().updateBoundingBox();
                    // A redstone block east of the beacon powers it; later steps remove and
                    // replace it to test the unpowered paths.
                    level.setBlock(beacon.east(), Blocks.REDSTONE_BLOCK.defaultBlockState(), 3);
                    craft.ship().getPlot().updateBoundingBox();
                    // Beacon coordinates are plot-local, so the ship's logical pose maps them into
                    // world space before the player is moved to one block above.
                    var at = craft.ship().logicalPose().transformPosition(Vec3.atCenterOf(beacon));
                    p.teleportTo(at.x, at.y + 1.0, at.z);
                    // Opens the beacon menu for the player; the client checks at tick 45 that it
                    // is showing.
                    NavigationControls.open(p, beacon);
                    // Set last, so the client schedule starts only after every setup step has
                    // succeeded.
                    ready = true;
                } catch (Throwable t) {
                    failure = t;
                }
            });
            return false;
        }
        if (!ready) {
            return false;
        }
        ticks++;
        if (ticks == 30 && !ModBlocks.STELLAR_BEACON.get().getName().getString().equals("Astral Beacon")) {
            throw new IllegalStateException("Beacon display name not updated");
        }
        if (ticks == 35) {
            // Leaves #CC00FF in the hex field, which the Save press at tick 46 sends to the
            // server.
            verifyColourWheel(mc);
        }
        if (ticks == 45) {
            MountingValidation.models(mc);
            // Requires the client beam sky to report a positive height for this beacon's beam.
            if (StellarBeamSky.localHeight(((StellarBeaconBlockEntity) mc.level.getBlockEntity(beacon)).id()) <= 0.0)
                throw new IllegalStateException("Beam front not synchronized");

            if (!(mc.screen instanceof BeaconScreen)) {
                throw new IllegalStateException("Beacon menu not opened");
            }
            Screenshot.grab(mc.gameDirectory, "beacon-colour-wheel.png", mc.getMainRenderTarget(),
                    m -> {
                    });
        }
        if (ticks == 46) {
            // Finds the Save button by its label; orElseThrow fails the run if no such button
            // exists.
            var save = mc.screen.children().stream()
                    .filter(Button.class::isInstance)
                    .map(Button.class::cast)
                    .filter(b -> b.getMessage().getString().equals("Save"))
                    .findFirst()
                    .orElseThrow();
            save.onPress();
        }
        if (ticks == 55) {
            // Server-side checks of the saved colour, persistence, request validation, power
            // handling and assist selection.
            mc.getSingleplayerServer().execute(() -> {
                try {
                    var p = mc.getSingleplayerServer().getPlayerList().getPlayer(mc.player.getUUID());
                    var level = p.serverLevel();
                    var b = (StellarBeaconBlockEntity) level.getBlockEntity(beacon);
                    var a = (AstralFlightAssistBlockEntity) level.getBlockEntity(assist);
                    var data = StellarBeaconSavedData.get(level);
                    var body = Sable.HELPER.getContaining(b);
                    var at = body.logicalPose().transformPosition(Vec3.atCenterOf(beacon));
                    p.teleportTo(at.x, at.y + 1.0, at.z);
                    // The colour must match in three places: the block entity, the saved registry
                    // entry and an emitted beam with a negative stop.
                    if (b.color() != 0xCC00FF || data.entry(b.id()).color() != 0xCC00FF || StellarBeamData
                            .get(level)
                            .beams()
                            .stream()
                            .noneMatch(beam -> beam.id().equals(b.id())
                                    && beam.stop() < 0.0
                                    && beam.color() == 0xCC00FF))
                        throw new IllegalStateException("Colour picker did not update beacon, registry and beam");
                    // A fresh entity loaded from the saved tag proves that the colour survives
                    // serialisation.
                    var persisted = new StellarBeaconBlockEntity(beacon, b.getBlockState());
                    persisted.loadAdditional(b.saveWithoutMetadata(level.registryAccess()), level.registryAccess());
                    if (persisted.color() != 0xCC00FF)
                        throw new IllegalStateException("Beam colour did not persist");
                    var oldName = b.saveWithoutMetadata(level.registryAccess());
                    // A tag whose Name is the old default "Stellar Beacon" must load as "Astral
                    // Beacon".
                    oldName.putString("Name", "Stellar Beacon");
                    persisted.loadAdditional(oldName, level.registryAccess());
                    if (!persisted.name().equals("Astral Beacon"))
                        throw new IllegalStateException("Old default beacon name not migrated");

                    // Round-trips the whole beam registry through a CompoundTag.
                    var beamCopy = StellarBeamData.load(StellarBeamData.get(level).save(new CompoundTag(), level.registryAccess()));
                    if (beamCopy.beams().stream().noneMatch(beam -> beam.id().equals(b.id()) && beam.stop() < 0.0 && beam.color() == 0xCC00FF))
                        throw new IllegalStateException("Beam colour lost on registry reload");

                    String originalName = b.name();
                    // Action 11 with colours -2 and 0x1000000, one past the largest 24-bit value,
                    // must be rejected, leaving both colour and name unchanged.
                    NavigationControls.receive(p, new NavigationRequest(beacon, 11, "Tampered", -2));
                    NavigationControls.receive(p, new NavigationRequest(beacon, 11, "Tampered", 0x1000000));
                    if (b.color() != 0xCC00FF || !b.name().equals(originalName)) throw new IllegalStateException("Invalid colour accepted");

                    // A rename with action 10 and value 0 must not switch off a beacon that is
                    // still powered.
                    NavigationControls.receive(p, new NavigationRequest(beacon, 10, "Orbital Home", 0));
                    if (!b.active() || !b.name().equals("Orbital Home")) throw new IllegalStateException("Rename overrode redstone activation");

                    // Removing the redstone and then refreshing power makes the beacon unpowered.
                    level.removeBlock(beacon.east(), false);
                    b.refreshPower();
                    // Action 10 with value 1 on an unpowered beacon must not activate it, register
                    // a target or leave a beam.
                    NavigationControls.receive(p, new NavigationRequest(beacon, 10, "Orbital Home", 1));
                    if (b.active() || data.target(level, b.id()) != null) throw new IllegalStateException("Unpowered beacon activated by legacy menu");
                    if (StellarBeamData.get(level).beams().stream().anyMatch(beam -> beam.id().equals(b.id())))
                        throw new IllegalStateException("Unpowered beacon left an emitted fragment");
                    NavigationControls.receive(p, new NavigationRequest(beacon, 11, "Orbital Home", 0xCC00FF));
                    if (b.active()) throw new IllegalStateException("Colour save activated unpowered beacon");
                    // Action 4 on the assist selects a beacon by id; an inactive beacon must be
                    // refused.
                    NavigationControls.receive(p, new NavigationRequest(assist, 4, b.id().toString(), -1));
                    if (a.targetBeacon() != null) throw new IllegalStateException("Inactive beacon accepted");

                    // After power is restored, the same selection must succeed and resolve to a
                    // target.
                    level.setBlock(beacon.east(), Blocks.REDSTONE_BLOCK.defaultBlockState(), 3);
                    b.refreshPower();
                    NavigationControls.receive(p, new NavigationRequest(assist, 4, b.id().toString(), -1));
                    if (!b.id().equals(a.targetBeacon()) || data.target(level, b.id()) == null)
                        throw new IllegalStateException("Active beacon not selected/resolved");

                    var tag = a.saveWithoutMetadata(level.registryAccess());
                    var restored = new AstralFlightAssistBlockEntity(assist, a.getBlockState());
                    restored.loadAdditional(tag, level.registryAccess());
                    if (!b.id().equals(restored.targetBeacon()))
                        throw new IllegalStateException("Selection did not persist");
                    // Opens the assist menu, which the client expects to be showing at tick 100.
                    verifyDiscoveryTargets(p, a);
                    NavigationControls.open(p, assist);
                } catch (Throwable t) {
                    failure = t;
                }
            });
        }
        if (ticks == 100) {
            if (!(mc.screen instanceof NavigationScreen))
                throw new IllegalStateException("Assist menu not opened");

            Screenshot.grab(mc.gameDirectory, "dev244-beacons-tab.png", mc.getMainRenderTarget(), m -> {});
        }
        // Clears the screen, the weather and both hands, and sets the view so the tick 155
        // screenshot shows the beam.
        if (ticks == 120) {
            mc.setScreen(null);
            mc.level.setRainLevel(0.0F);
            mc.level.setThunderLevel(0.0F);
            mc.player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
            mc.player.setItemInHand(InteractionHand.OFF_HAND, ItemStack.EMPTY);
            mc.player.setYRot(180.0F);
            mc.player.setXRot(12.0F);
            mc.getSingleplayerServer().execute(() -> {
                try {
                    var p = mc.getSingleplayerServer().getPlayerList().getPlayer(mc.player.getUUID());
                    var be = p.serverLevel().getBlockEntity(beacon);
                    SubLevel ship = Sable.HELPER.getContaining(be);
                    var at = ship.logicalPose().transformPosition(Vec3.atCenterOf(beacon));
                    // The player stands five blocks toward +z from the beacon with yaw 180, which
                    // in Minecraft faces -z, back toward the beam.
                    p.teleportTo(at.x, at.y + 1.0, at.z + 5.0);
                    p.setYRot(180.0F);
                    p.setXRot(12.0F);
                } catch (Throwable t) {
                    failure = t;
                }
            });
        }
        if (ticks == 155) {
            // Requires that at least one distant beam quad was drawn.
            StellarAscent.LOGGER.info("BEACON BEAM CHECK local={} distant={}", StellarBeaconClient.beamDraws, StellarBeamSky.drawnQuads);
            if (StellarBeamSky.drawnQuads == 0)
                throw new IllegalStateException("Missing continuous beam render");

            Screenshot.grab(mc.gameDirectory, "dev248-beacon-beam.png", mc.getMainRenderTarget(), m -> {});
        }
        // Ticks 158 to 168 inject a distant surface beam and aim at it, capturing a screenshot
        // only on tick 168.
        if (ticks >= 158 && ticks <= 168) BeamSkyValidation.surface(mc, ticks == 168);
        if (ticks == 169 && StellarBeamSky.drawnQuads == 0)
            throw new IllegalStateException("Missing distant surface beam render");
        // Teardown: once unpowered, the beacon must not resolve as a target, and once removed it
        // must no longer be registered.
        if (ticks == 170) {
            mc.getSingleplayerServer().execute(() -> {
                try {
                    var p = mc.getSingleplayerServer().getPlayerList().getPlayer(mc.player.getUUID());
                    var level = p.serverLevel();
                    var b = (StellarBeaconBlockEntity) level.getBlockEntity(beacon);
                    var id = b.id();
                    var data = StellarBeaconSavedData.get(level);
                    level.removeBlock(beacon.east(), false);
                    b.refreshPower();
                    if (data.target(level, id) != null) throw new IllegalStateException("Disabled target still resolves");
                    level.removeBlock(beacon, false);
                    if (data.entry(id) != null) throw new IllegalStateException("Removed beacon still registered");
                    done = true;
                } catch (Throwable t) {
                    failure = t;
                }
            });
        }
        // Needs both tick 186 or later and the teardown's done flag, whichever comes last.
        return ticks > 185 && done;
    }

    /**
     * Drives the picker through its mouse, slider, keyboard, hex and resize paths, checking the
     * hex field after each step.
     */
    private static void verifyColourWheel(Minecraft mc) {
        if (!(mc.screen instanceof BeaconScreen screen)) throw new IllegalStateException("Missing colour picker menu");
        var wheel = screen.children().stream()
                .filter(BeaconColourWheel.class::isInstance)
                .map(BeaconColourWheel.class::cast)
                .findFirst()
                .orElseThrow();
        var hex = screen.children().stream()
                .filter(EditBox.class::isInstance)
                .map(EditBox.class::cast)
                .filter(b -> b.getValue().startsWith("#"))
                .findFirst()
                .orElseThrow();
        // #35D8FF must be the colour the picker loaded from the beacon.
        if (!hex.getValue().equals("#35D8FF")) throw new IllegalStateException("Picker did not load saved colour");
        // Centre of the wheel widget, which must map to white.
        double x = wheel.getX() + wheel.getWidth() / 2.0;
        double y = wheel.getY() + wheel.getHeight() / 2.0;
        // The top-left corner of the square bounds lies outside the round wheel, so the wheel must
        // decline the click.
        if (wheel.mouseClicked(wheel.getX(), wheel.getY(), 0))
            throw new IllegalStateException("Wheel square corner accepted");

        screen.mouseClicked(x, y, 0);
        screen.mouseReleased(x, y, 0);
        if (!hex.getValue().equals("#FFFFFF"))
            throw new IllegalStateException("Wheel centre is not white");

        // Pressing one pixel inside the right edge and dragging 20 pixels beyond it (dx 21) must
        // clamp to full-saturation red.
        screen.mouseClicked(wheel.getX() + wheel.getWidth() - 1, y, 0);
        screen.mouseDragged(wheel.getX() + wheel.getWidth() + 20, y, 0, 21.0, 0.0);
        screen.mouseReleased(wheel.getX() + wheel.getWidth() + 20, y, 0);
        if (!hex.getValue().equals("#FF0000")) throw new IllegalStateException("Wheel drag did not select saturated red: " + hex.getValue());
        var slider = screen.children().stream()
                .filter(AbstractSliderButton.class::isInstance)
                .map(AbstractSliderButton.class::cast)
                .findFirst()
                .orElseThrow();
        // Places the pointer at 80% along the slider track, inside a 4-pixel inset on each side;
        // 0.8 × 255 = 204 = 0xCC, so red becomes #CC0000.
        double sx = slider.getX() + 4 + (slider.getWidth() - 8) * 0.8;
        double sy = slider.getY() + slider.getHeight() / 2.0;
        screen.mouseClicked(sx, sy, 0);
        screen.mouseReleased(sx, sy, 0);
        if (!hex.getValue().equals("#CC0000")) throw new IllegalStateException("Brightness slider did not update beam colour: " + hex.getValue());
        // A right-arrow key press must change the colour away from #CC0000.
        wheel.keyPressed(GLFW.GLFW_KEY_RIGHT, 0, 0);
        if (hex.getValue().equals("#CC0000")) throw new IllegalStateException("Wheel keyboard control failed");
        hex.setValue("#CC00FF");
        // Resize rebuilds the widgets, so a new EditBox must still show the colour typed into the
        // hex field.
        screen.resize(mc, screen.width, screen.height);
        if (screen.children().stream().filter(EditBox.class::isInstance).map(EditBox.class::cast)
                .noneMatch(box -> box.getValue().equals("#CC00FF")))
            throw new IllegalStateException("Resize lost selected colour");

        StellarAscent.LOGGER.info("BEACON COLOUR WHEEL PASSED: mouse click/drag, brightness, keyboard, hex and resize");
    }

    // Records scans of a belt asteroid, a meteor, a black hole and a comet, then
    // checks selection, live resolution and persistence for each of them.
    private static void verifyDiscoveryTargets(ServerPlayer p, AstralFlightAssistBlockEntity a) {
        var universe = UniverseSavedData.get(p.serverLevel());
        var discoveries = DiscoveryData.get(p);
        int system = UniverseTravel.system(p);
        // Takes one target of each kind: the first belt asteroid, then the first rock from meteor
        // field 1 that the comet test rejects.
        var belt = AsteroidCatalog.targets(universe, system).getFirst();
        var meteor = MeteorCatalog.field(universe, system, 1).stream()
                .filter(rock -> !MeteorField.comet(rock.seed(), rock.material().fraction(ImpactMaterial.Element.ICE)))
                .findFirst().orElseThrow();
        // The comet is the first rock in field 0 that the comet test accepts, turned into a target
        // against body 0 at the current time.
        var naturalComet = MeteorField.field(universe.catalog(), system, 0, universe.hugeWorld()).rocks().stream()
                .filter(rock -> MeteorField.comet(rock.seed(), rock.material().fraction(ImpactMaterial.Element.ICE)))
                .findFirst().orElseThrow();
        var comet = MeteorCatalog.target(system, naturalComet, universe.body(system, 0), universe.seconds());
        List<CompoundTag> scans = List.of(
                RockDiscovery.scan(universe, belt),
                RockDiscovery.scan(universe, meteor),
                DiscoveryService.blackHole(universe.galactic().hole(0, universe.seconds()), true),
                RockDiscovery.scan(universe, comet));
        for (var scan : scans) {
            String id = scan.getString("Id");
            // Records the scan as this player's discovery before selecting it, since action 5
            // selects a target by discovery id.
            discoveries.observe(id, scan.getString("Category"), scan.getString("Name"), scan, p.getUUID(),
                    p.getScoreboardName(), p.level().getGameTime());
            NavigationControls.receive(p, new NavigationRequest(assist, 5, id, -1));
            // Selecting a discovery must clear the beacon, planet (-1) and coordinate targets.
            if (!a.targetDiscovery().equals(id) || a.targetBeacon() != null || a.targetPlanet() != -1 || a.coordinates() != null)
                throw new IllegalStateException("Discovery selection failed: " + id);

            // Every selected target must also resolve through the live resolver.
            if (DiscoveryNavigation.resolve(p.serverLevel(), id, system) == null)
                throw new IllegalStateException("Live target missing: " + id);

            var restored = new AstralFlightAssistBlockEntity(assist, a.getBlockState());
            restored.loadAdditional(a.saveWithoutMetadata(p.level().registryAccess()),
                    p.level().registryAccess());
            if (!restored.targetDiscovery().equals(id)) throw new IllegalStateException("Discovery selection did not persist");
        }

        var kinds = new HashSet<String>();
        // The list of scanned bodies must contain all four kinds recorded above.
        for (var entry : NavigationControls.scannedBodies(discoveries, system))
            kinds.add(((CompoundTag) entry).getString("Kind"));
        if (!kinds.containsAll(Set.of("asteroid", "meteor", "comet", "black hole")))
            throw new IllegalStateException("Missing scanned target kinds: " + kinds);

        String before = a.targetDiscovery();
        // An unscanned location must be rejected by the packet handler and leave the selection unchanged.
        NavigationControls.receive(p, new NavigationRequest(assist, 5, "asteroid:unscanned", -1));
        if (!a.targetDiscovery().equals(before)) throw new IllegalStateException("Unscanned target accepted");

        StellarAscent.LOGGER.info("DISCOVERY NAVIGATION PASSED: asteroid, meteor, comet, black hole, live resolution, persistence and unscanned rejection");
    }

}
