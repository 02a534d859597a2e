/*
 * Runs a multi-tick server-side check that a ship's redstone-linked autopilots hand off correctly,
 * plus a client pass that screenshots two menus. tick is called repeatedly and advances a static
 * phase: 0 builds a glass deck with a timer, two more flight-assist blocks and Create redstone
 * links; -1 waits, tunes the links, wires power and starts the launch autopilot; 1 waits for the
 * beacon arrival pulse; 2 moves the player away and waits for the delayed timer pulse to swap the
 * orbit pilot for the home pilot. None of the static fields is ever reset. client() reads the menu
 * tags captured in phase 0.
 */
package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.StellarAscent;
import com.obrolio.stellarascent.network.NavigationReply;
import com.obrolio.stellarascent.physics.AutonomousShips;
import com.obrolio.stellarascent.universe.UniverseTravel;
import com.obrolio.stellarascent.world.AstralFlightAssistBlockEntity;
import com.obrolio.stellarascent.world.ModBlocks;
import com.obrolio.stellarascent.world.RedstoneTimerBlockEntity;
import com.obrolio.stellarascent.world.SolarPanelBlockEntity;
import com.obrolio.stellarascent.world.StellarBeaconSavedData;
import com.obrolio.stellarascent.world.automation.PilotInput;
import com.obrolio.stellarascent.world.huge.HugeWorldRuntime;
import com.obrolio.stellarascent.world.navigation.SpaceNavigation;
import com.simibubi.create.AllBlocks;
import com.simibubi.create.content.redstone.link.RedstoneLinkBlockEntity;

import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.ticket.SubLevelLoadingTicketType;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.simulated_team.simulated.content.blocks.redstone.linked_typewriter.LinkedTypewriterBlockEntity;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Unit;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

import org.joml.Vector3d;

final class AutomationValidation {
    /**
     * Frequency item a placed link sends or listens on, and whether it must be switched to
     * receiver state once initialised.
     */
    private record LinkSetting(Item channel, boolean receiver) {}

    /**
     * Links placed in phase 0, keyed by position; insertion order is kept so phase -1 tunes them
     * in placement order, and a repeated position would overwrite its earlier setting.
     */
    private static final Map<BlockPos, LinkSetting> signals = new LinkedHashMap<>();
    /**
     * phase 0 builds, -1 waits for links, 1 waits for arrival, 2 waits for the timed return;
     * clientTicks only counts client calls made after both menu tags exist.
     */
    private static int phase, clientTicks;
    /**
     * Set when phase -1 starts and again when the launch autopilot engages; both later timeouts
     * use the second value, so the return must finish within 1600 ticks of launch, not of arrival.
     */
    private static long began;
    private static AstralFlightAssistBlockEntity orbit, home;
    private static RedstoneTimerBlockEntity timer;
    /**
     * Written on the server thread in phase 0 and read by client(), hence volatile, like the two
     * menu tags.
     */
    private static volatile BlockPos timerPos;
    private static volatile CompoundTag flightMenu, timerMenu;
    private static boolean flightShot, timerShot;
    /**
     * Ship window ids recorded at setup and at arrival; a later different id shows the ship's
     * terrain chart moved.
     */
    private static UUID beforeWindow, launchWindow;
    private static boolean shifted, timerFired;
    /**
     * Advances the fixture by one server tick and returns true only when the return sequence
     * passes; failed checks and timeouts throw. source must hold solar panels at z offsets 0 and
     * 1, whose energy is restored to 200 on every call before any phase runs.
     */
    static boolean tick(ServerPlayer p, ServerSubLevel ship, AstralFlightAssistBlockEntity launch,
            LinkedTypewriterBlockEntity writer, BlockPos source, UUID beacon) throws Exception {
        var level = p.serverLevel();
        long now = level.getGameTime();
        for (int z = 0; z < 2; z++) ((SolarPanelBlockEntity) level.getBlockEntity(source.offset(0, 0, z))).energy.restore(200);
        if (phase == 0) {
            // Timer sits 10 blocks east of the launch pilot, the orbit pilot 6 south of the timer,
            // and the home pilot 6 east of the orbit pilot.
            var base = launch.getBlockPos().offset(10, 0, 0);
            timerPos = base;
            var orbitPos = base.offset(0, 0, 6);
            var homePos = base.offset(6, 0, 6);
            // Subtraction binds before the shift, so a launch x of 37 gives chunk 36 >> 4 = 2; the
            // range spans launch x-1 to home x+2 and timer z-2 to home z+2, and any missing plot
            // chunk is created before blocks are written there.
            for (int x = launch.getBlockPos().getX() - 1 >> 4; x <= homePos.getX() + 2 >> 4; x++) {
                for (int z = base.getZ() - 2 >> 4; z <= homePos.getZ() + 2 >> 4; z++) {
                    var cp = new ChunkPos(x, z); var local = ship.getPlot().toLocal(cp);
                    if (ship.getPlot().getChunk(local) == null) ship.getPlot().newEmptyChunk(cp);
                }
            }
            // The deck lies 7 below the machines: glass along the timer row from launch to home x
            // (only over air), down the timer column to the orbit row, then along that row to
            // home.
            int deck = base.getY() - 7;
            for (int x = launch.getBlockPos().getX(); x <= homePos.getX(); x++) {
                var at = new BlockPos(x, deck, base.getZ());
                if (level.getBlockState(at).isAir()) level.setBlock(at, Blocks.GLASS.defaultBlockState(), 3);
            }
            for (int z = base.getZ(); z <= orbitPos.getZ(); z++) level.setBlock(new BlockPos(base.getX(), deck, z), Blocks.GLASS.defaultBlockState(), 3);
            for (int x = orbitPos.getX(); x <= homePos.getX(); x++) {
                level.setBlock(new BlockPos(x, deck, orbitPos.getZ()), Blocks.GLASS.defaultBlockState(), 3);
            }
            // Pillars fill the 6 blocks between the deck and each of the three machines.
            for (var at : List.of(base, orbitPos, homePos)) {
                for (int y = deck + 1; y < base.getY(); y++) {
                    level.setBlock(new BlockPos(at.getX(), y, at.getZ()), Blocks.GLASS.defaultBlockState(), 3);
                }
            }
            ship.getUserDataTag().putBoolean("StellarAutomationFixture", true);
            level.setBlock(base, ModBlocks.REDSTONE_TIMER.get().defaultBlockState().setValue(BlockStateProperties.FACING, Direction.SOUTH), 3);
            timer = (RedstoneTimerBlockEntity) level.getBlockEntity(base);
            // The phase 1 log reports this as a five-second countdown, and its remaining time is
            // checked after an NBT reload.
            timer.configure("5", 0);
            for (var at : List.of(orbitPos, homePos)) {
                level.setBlock(at, ModBlocks.ASTRAL_FLIGHT_ASSIST.get().defaultBlockState(), 3);
                var be = (AstralFlightAssistBlockEntity) level.getBlockEntity(at);
                be.progressOwner(p.getUUID());
                var connector = BuiltInRegistries.BLOCK.get(ResourceLocation.parse("create_new_age:electrical_connector"));
                level.setBlock(at.above(), connector.defaultBlockState().setValue(BlockStateProperties.FACING, Direction.UP), 3);
            }
            orbit = (AstralFlightAssistBlockEntity) level.getBlockEntity(orbitPos);
            home = (AstralFlightAssistBlockEntity) level.getBlockEntity(homePos);
            // Orbit reacts to pulses with TOGGLE and aims at the player's current planet; home
            // uses ENABLE toward planet 0; both start disengaged.
            orbit.targetPlanet(UniverseTravel.planet(p));
            orbit.mode(AstralFlightAssistBlockEntity.Mode.ORBIT);
            orbit.automation(false, 8, false, PilotInput.TOGGLE.ordinal());
            orbit.autopilot(false);
            home.targetPlanet(0);
            home.automation(false, 8, false, PilotInput.ENABLE.ordinal());
            home.autopilot(false);
            launchWindow = ship.getUserDataTag().getUUID("StellarHugeShipWindow");
            var flightFrame = SpaceNavigation.frame(ship);
            // Beacon point is 200 east and 20 up from the ship's world-space centre of mass,
            // stored in the navigation frame's body coordinates.
            var target = ship.logicalPose().transformPosition(new Vector3d(ship.getMassTracker().getCenterOfMass())).add(200, 20, 0);
            StellarBeaconSavedData.get(level).surfacePoint(beacon, flightFrame.sceneToBody(target));
            launch.targetBeacon(beacon);
            // Phase 1 reloads this pilot and expects arrival enabled, stop on arrival and range 8
            // from this call.
            launch.automation(true, 8, true, PilotInput.FOLLOW.ordinal());
            launch.autopilot(false);
            Direction front = launch.getBlockState().getValue(BlockStateProperties.FACING);
            // Clock links join the launch pilot's front to receivers beside the timer and the
            // orbit pilot; compass links join the timer's south side to receivers beside orbit and
            // home. Only positions are recorded here; frequencies are set in phase -1.
            link(p, launch.getBlockPos().relative(front), false, Items.CLOCK);
            link(p, base.north(), true, Items.CLOCK);
            link(p, orbitPos.west(), true, Items.CLOCK);
            link(p, base.south(), false, Items.COMPASS);
            link(p, orbitPos.east(), true, Items.COMPASS);
            link(p, homePos.west(), true, Items.COMPASS);
            // Bounding box and mass data are rebuilt after all fixture blocks exist.
            ship.getPlot().updateBoundingBox();
            ship.buildMassTracker();
            ship.updateMergedMassData(1);
            // Menu tags are captured once, flagged so the screen opens the right menu, and
            // consumed by client().
            flightMenu = launch.getUpdateTag(level.registryAccess());
            flightMenu.putBoolean("AutomationMenu", true);
            timerMenu = timer.getUpdateTag(level.registryAccess());
            timerMenu.putBoolean("TimerMenu", true);
            began = now;
            phase = -1;
            return false;
        }
        if (phase == -1) {
            // Give the placed links time to initialise before tuning their frequencies.
            if (now - began < 40) return false;
            for (var entry : signals.entrySet()) {
                var be = (RedstoneLinkBlockEntity) level.getBlockEntity(entry.getKey());
                var behaviour = be.getBehaviour(com.simibubi.create.content.redstone.link.LinkBehaviour.TYPE);
                check(behaviour != null, "link did not initialize: " + entry.getKey());
                // Every link shares the first frequency item, so links pair only by their channel
                // item.
                behaviour.setFrequency(true, new ItemStack(Items.NETHER_STAR));
                behaviour.setFrequency(false, new ItemStack(entry.getValue().channel()));
                if (entry.getValue().receiver()) {
                    level.setBlockAndUpdate(entry.getKey(), be.getBlockState()
                            .setValue(com.simibubi.create.content.redstone.link.RedstoneLinkBlock.RECEIVER, true));
                }
            }
            // Powers the orbit and home pilots from the connector above the typewriter.
            wire(p, orbit.getBlockPos(), writer.getBlockPos());
            wire(p, home.getBlockPos(), writer.getBlockPos());
            launch.autopilot(true);
            ServerSubLevelContainer c = SubLevelContainer.getContainer(level);
            // With the command ticket gone, phase 2's force-load check can only pass through
            // another ticket.
            c.removeForceLoadTicket(ship, SubLevelLoadingTicketType.COMMAND_FORCED, Unit.INSTANCE);
            began = now;
            phase = 1;
            return false;
        }
        if (phase == 1) {
            if (now % 80 == 0) StellarAscent.LOGGER.info("AUTOMATION STOP: phase={} range={} speed={} active={}", launch.autopilotStatus(), launch.remaining(), launch.speed(), launch.autopilot());
            // Timer running and orbit engaged together mean the arrival pulse reached both clock
            // receivers.
            if (timer.running() && orbit.autopilot()) {
                check(!launchWindow.equals(ship.getUserDataTag().getUUID("StellarHugeShipWindow")), "uncrewed launch failed to leave the observer terrain chart");
                check(!launch.autopilot(), "arrival did not stop launch pilot");
                check(!home.autopilot(), "home enabled before timer");
                Direction front = launch.getBlockState().getValue(BlockStateProperties.FACING);
                check(level.getSignal(launch.getBlockPos(), front.getOpposite()) == 15, "front arrival output absent");
                check(level.getSignal(launch.getBlockPos(), front) == 0, "arrival output leaked into rear input");
                // Timer and launch pilot are round-tripped through saved NBT into fresh block
                // entities to compare remaining time and arrival settings.
                var saved = timer.saveWithoutMetadata(level.registryAccess());
                var copy = new RedstoneTimerBlockEntity(timer.getBlockPos(), timer.getBlockState());
                copy.setLevel(level); copy.loadWithComponents(saved, level.registryAccess());
                check(copy.running() && copy.remaining() == timer.remaining(), "saved countdown lost remaining time");
                var savedPilot = launch.saveWithoutMetadata(level.registryAccess());
                var pilotCopy = new AstralFlightAssistBlockEntity(launch.getBlockPos(), launch.getBlockState());
                pilotCopy.setLevel(level); pilotCopy.loadWithComponents(savedPilot, level.registryAccess());
                check(pilotCopy.arrivalEnabled() && pilotCopy.stopOnArrival() && pilotCopy.arrivalRange() == 8 && !pilotCopy.autopilot() && beacon.equals(pilotCopy.targetBeacon()), "saved arrival configuration lost");
                beforeWindow = ship.getUserDataTag().getUUID("StellarHugeShipWindow");
                // Moves the player to planet 0 so the return runs with no player near the ship.
                HugeWorldRuntime.spawn(p, 0);
                phase = 2;
                StellarAscent.LOGGER.info("AUTOMATION ARRIVAL PASSED: real wired pilot reached beacon, half-second directional pulse enabled orbit and started saved five-second countdown; launch disengaged");
            }
            // Runs even on the tick phase 2 is entered; the limit is 1200 ticks after autopilot
            // engagement.
            if (now - began > 1200) throw new IllegalStateException("Arrival sequence timed out: " + launch.autopilotStatus() + " remaining=" + launch.remaining() + " orbit=" + orbit.autopilot() + " timer=" + timer.running());
            return false;
        }
        if (phase == 2) {
            check(!ship.isRemoved(), "unobserved mission ship unloaded");
            // Done once the player's habitat is planet 0: the physics body is teleported 600 east
            // and the logical pose, last pose and bounding box are updated to match.
            if (HugeWorldRuntime.habitat(p) != null && HugeWorldRuntime.habitat(p).planet() == 0 && !shifted) {
                var handle = dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle.of(ship);
                var at = new Vector3d(ship.logicalPose().position()).add(600, 0, 0);
                handle.teleport(at, ship.logicalPose().orientation()); ship.logicalPose().position().set(at); ship.updateLastPose(); ship.updateBoundingBox(); shifted = true;
            }
            // Latched, since success is tested later and need not coincide with the timer's output
            // being high.
            if (timer.signal()) {
                check(level.getSignal(timer.getBlockPos(), Direction.NORTH) == 15 && level.getSignal(timer.getBlockPos(), Direction.SOUTH) == 0, "timer output direction incorrect");
                timerFired = true;
            }
            // Passes when the timer has fired, control has moved from orbit to home, the ship was
            // shifted and its window changed since arrival.
            if (timerFired && home.autopilot() && !orbit.autopilot() && shifted && !beforeWindow.equals(ship.getUserDataTag().getUUID("StellarHugeShipWindow"))) {
                check(AutonomousShips.active(ship), "mission lease expired with return pilot engaged");
                check(SubLevelContainer.getContainer(level).collectForceLoadedSubLevels().contains(ship), "native ship missing force-load ticket");
                StellarAscent.LOGGER.info("AUTONOMOUS TIMER RETURN PASSED: actual delayed Create link pulse stopped orbit and enabled home; player on another planet, ship chart recentered unobserved, native machinery force-loaded, duration and pilot state survive NBT reload");
                return true;
            }
            // Measured from autopilot engagement, as began is not reset on entering phase 2.
            if (now - began > 1600) throw new IllegalStateException("Return sequence failed: timer=" + timer.signal() + " orbit=" + orbit.autopilot() + " home=" + home.autopilot() + " shifted=" + shifted);
        }
        return false;
    }

    /**
     * Ensures a connector above at, then joins it to the connector above writer with a copper
     * wire; the connector class and wire enum are reached by reflection, so a missing class,
     * method or COPPER constant throws.
     */
    private static void wire(ServerPlayer p, BlockPos at, BlockPos writer) throws Exception {
        var level = p.serverLevel();
        var block = BuiltInRegistries.BLOCK.get(ResourceLocation.parse("create_new_age:electrical_connector"));
        if (!level.getBlockState(at.above()).is(block)) level.setBlock(at.above(), block.defaultBlockState().setValue(BlockStateProperties.FACING, Direction.UP), 3);
        var type = Class.forName("org.antarcticgardens.cna.content.electricity.connector.AbstractElectricalConnector");
        var wt = Class.forName("org.antarcticgardens.cna.content.electricity.wire.WireType");
        var copper = java.util.Arrays.stream(wt.getEnumConstants()).filter(v -> v.toString().equals("COPPER")).findFirst().orElseThrow();
        type.getMethod("connect", type, wt).invoke(level.getBlockEntity(at.above()), level.getBlockEntity(writer.above()), copper);
    }

    /**
     * Puts an iron block under an upward-facing redstone link and records its channel and role for
     * phase -1.
     */
    private static void link(ServerPlayer p, BlockPos pos, boolean receiver, Item channel) {
        var l = p.serverLevel();
        l.setBlock(pos.below(), Blocks.IRON_BLOCK.defaultBlockState(), 3);
        l.setBlock(pos, AllBlocks.REDSTONE_LINK.getDefaultState().setValue(BlockStateProperties.FACING, Direction.UP), 3);
        signals.put(pos, new LinkSetting(channel, receiver));
    }

    /**
     * Called per client tick: after 15 counted ticks opens the flight menu, captures it at 20,
     * opens the timer menu after 30, captures it at 35 and closes the screen at 40.
     */
    static void client(Minecraft mc) {
        if (flightMenu == null || timerMenu == null) return;
        clientTicks++;
        if (!flightShot && clientTicks > 15) {
            mc.setScreen(new AutomationScreen(new NavigationReply(timerPos, flightMenu)));
            flightShot = true;
        }
        if (clientTicks == 20) Screenshot.grab(mc.gameDirectory, "flight-automation.png", mc.getMainRenderTarget(), m -> {});
        if (!timerShot && clientTicks > 30) {
            mc.setScreen(new AutomationScreen(new NavigationReply(timerPos, timerMenu)));
            timerShot = true;
        }
        if (clientTicks == 35) Screenshot.grab(mc.gameDirectory, "redstone-timer.png", mc.getMainRenderTarget(), m -> {});
        if (clientTicks == 40) mc.setScreen(null);
    }

    /**
     * Throws with the message when the condition is false.
     */
    private static void check(boolean value, String message) {
        if (!value) throw new IllegalStateException(message);
    }
}
