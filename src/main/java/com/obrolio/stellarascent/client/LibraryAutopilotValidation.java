/*
 * Runs a scripted check, driven by client ticks, that a craft loaded from an archive file can
 * still be flown by the autopilot through its visible key bindings. Each client tick rethrows any
 * stored server failure, waits for a local huge world, and after a warm-up queues one step at a
 * time on the integrated server. The server steps form a stage machine over shared static state.
 * Stage 0 pastes the archive twice, an original and an armed copy. Stage 1 audits the restored
 * wiring and engines, then branches to a launch test (stage 2), a tumble-and-recover test (stages
 * 5 then 3), or a stop after diagnosis. Once complete, control passes to PartyValidation and, for
 * the teleport variant, to TeleportPasteValidation in stage 6.
 */
package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.StellarAscent;
import com.obrolio.stellarascent.physics.AutopilotConnection;
import com.obrolio.stellarascent.physics.ThrusterAutopilot;
import com.obrolio.stellarascent.universe.UniverseCatalog;
import com.obrolio.stellarascent.universe.UniverseRegistry;
import com.obrolio.stellarascent.world.AstralFlightAssistBlockEntity;
import com.obrolio.stellarascent.world.ModBlocks;
import com.obrolio.stellarascent.world.SolarPanelBlockEntity;
import com.obrolio.stellarascent.world.discovery.DiscoveryData;
import com.obrolio.stellarascent.world.huge.CubeSurface;
import com.obrolio.stellarascent.world.huge.HugeSurfaceFrame;
import com.obrolio.stellarascent.world.huge.HugeWorldRuntime;
import com.obrolio.stellarascent.world.huge.StarLifeValidation;
import com.obrolio.stellarascent.world.huge.WirePowerFixture;
import com.obrolio.stellarascent.world.library.ContraptionBlueprint;
import com.obrolio.stellarascent.world.library.ContraptionCopies;
import com.obrolio.stellarascent.world.navigation.SpaceNavigation;
import com.mojang.blaze3d.platform.InputConstants;
import com.simibubi.create.Create;
import com.simibubi.create.content.redstone.link.RedstoneLinkNetworkHandler;

import dev.propulsionteam.propulsionsimulated.content.thruster.AbstractThrusterBlockEntity;
import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.ticket.SubLevelLoadingTicketType;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.plot.PlotChunkHolder;
import dev.simulated_team.simulated.content.blocks.redstone.linked_typewriter.LinkedTypewriterBlockEntity;
import dev.simulated_team.simulated.content.blocks.redstone.linked_typewriter.LinkedTypewriterEntries;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Unit;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.Property;

import org.joml.Quaterniond;
import org.joml.Vector3d;

/** Proves a real archived craft can receive visible main-engine commands after restore. */
final class LibraryAutopilotValidation {
    /**
     * Set on the client thread and cleared on the server thread, so at most one queued server step
     * exists at a time.
     */
    private static volatile boolean busy;
    private static volatile boolean complete;
    /**
     * Written by the server step and rethrown on the client thread, which turns a server-side
     * check failure into a client-side crash.
     */
    private static volatile Throwable failure;
    /**
     * Counts client ticks. It drives the 100-tick warm-up and the 5000-tick timeout.
     */
    private static int ticks;
    /**
     * 0 setup, 1 audit, 2 launch, 5 coast, 3 attitude recovery, 6 teleport paste. Only the server
     * step reads or writes it.
     */
    private static int stage;
    private static int keySamples;
    private static int mainSamples;
    private static int steeringSamples;
    private static int settledSamples;
    private static long started;
    private static double worstSpin;
    private static boolean tester;
    /**
     * Ship-local axis the recovered attitude must point along. It defaults to -Z and becomes +Y
     * for the archive named "The tester".
     */
    private static Vector3d primary = new Vector3d(0, 0, -1);
    /**
     * Angular velocity recorded right after the tumble is applied, so it can be compared after the
     * coast in stage 5.
     */
    private static Vector3d coastSpin;
    private static int topSamples;
    private static ServerSubLevel ship;
    private static AstralFlightAssistBlockEntity assist;
    /**
     * World-space centre of mass at launch. Climb is measured from this point along up.
     */
    private static Vector3d initial;
    private static Vector3d up;
    /**
     * Second paste of the archive with engagement flags forced on. Every step checks that it stays
     * inert while the original flies.
     */
    private static ServerSubLevel copy;
    private static AstralFlightAssistBlockEntity copyAssist;
    private static int copyChecks;

    static boolean tick(Minecraft mc) {
        // The stage number is put into the message so a failure shows which phase broke.
        if (failure != null) throw new IllegalStateException("Library autopilot stage " + stage, failure);
        // After completion this method's result comes entirely from PartyValidation's client
        // check.
        if (complete) return PartyValidation.client(mc);
        if (mc.player == null || !ClientHugeWorld.local()) return false;
        // Keeps the integrated server running if the window loses focus, so an unattended run is
        // not paused.
        mc.options.pauseOnLostFocus = false;
        // A hard limit of 5000 client ticks, which is about four minutes at 20 ticks per second.
        if (++ticks > 5000) throw new IllegalStateException("Library autopilot timeout");
        // Waits 100 client ticks before the first server step. After that, a new step is queued
        // whenever the previous one has finished.
        if (ticks > 100 && !busy) {
            busy = true;
            mc.getSingleplayerServer().execute(() -> {
                try {
                    // Looks up the server-side player by the client player's UUID. The lookup may
                    // give null, and owner then returns at once.
                    owner(mc.getSingleplayerServer().getPlayerList().getPlayer(mc.player.getUUID()));
                } catch (Throwable error) {
                    failure = error;
                } finally {
                    // Cleared in finally so that a failed step still lets the next tick queue
                    // another.
                    busy = false;
                }
            });
        }
        return false;
    }

    private static void owner(ServerPlayer p) throws Exception {
        // Does nothing until the player stands in a habitat, because placement is worked out from
        // that habitat's frame.
        if (p == null || HugeWorldRuntime.habitat(p) == null) return;
        ServerLevel level = p.serverLevel();
        long now = level.getGameTime();
        if (stage == 0) {
            PartyValidation.server(p);
            p.setGameMode(GameType.CREATIVE);
            p.getAbilities().flying = true;
            p.onUpdateAbilities();
            CompoundTag blueprint = ContraptionBlueprint.decode(Files.readAllBytes(
                    Path.of(System.getProperty("stellarascent.hugeClientLibraryAutopilot"))));
            tester = blueprint.getString("Name").equalsIgnoreCase("The tester");
            if (tester) primary.set(0, 1, 0);
            HugeWorldRuntime.Habitat h = HugeWorldRuntime.habitat(p);
            // Spawn point is 160 blocks above the player's source position, converted from body
            // coordinates into scene coordinates.
            Vector3d at = h.frame().bodyToScene(h.bodyPoint(h.source(p.position()).above(160)));
            Quaterniond placement = new Quaterniond(h.frame().bodyToSceneRotation());
            // Unless the attitude or diagnosis flags are set, the craft is turned a quarter turn
            // (PI/2) about X from the frame's rotation.
            if (!Boolean.getBoolean("stellarascent.hugeClientAttitude")
                    && !Boolean.getBoolean("stellarascent.hugeClientAutopilotDiagnosis")) placement.rotateX(Math.PI * 0.5);
            // Pastes the unmodified archive. Only the first pasted body is kept as the ship under
            // test.
            ship = (ServerSubLevel) ContraptionCopies.paste(
                    p, blueprint, new ContraptionCopies.Placement(at, placement)).getFirst();
            if (tester) mountPilot(p, ship);
            // Rewrites the blueprint after the first paste, so only the copy sees the forced
            // flags. Type id 10 selects compound tags in the NBT lists.
            for (Tag raw : blueprint.getList("Bodies", 10)) for (Tag row : ((CompoundTag) raw).getCompound("Template")
                    .getList("blocks", 10)) {
                CompoundTag n = ((CompoundTag) row).getCompound("nbt");
                if (n.getString("id").equals("stellarascent:astral_flight_assist")) n.putBoolean("Autopilot", true);
                // Any block with a Thrust tag is given full redstone, full digital input, a
                // finished startup and a very large stored thrust, so the copy looks like a craft
                // mid-burn.
                if (n.contains("Thrust")) {
                    n.putInt("RedstoneInput", 15);
                    n.putFloat("DigitalInput", 1f);
                    n.putInt("StartupTicks", 10);
                    n.putBoolean("StartupOperational", true);
                    n.putFloat("Thrust", 100_000_000f);
                }
            }
            // The copy sits 80 blocks along +X from the original with the same orientation.
            copy = (ServerSubLevel) ContraptionCopies.paste(p, blueprint,
                    new ContraptionCopies.Placement(new Vector3d(at).add(80, 0, 0), placement)).getFirst();
            if (tester) mountPilot(p, copy);
            // A force-load ticket keeps the copy's chunks loaded, so its block entities stay
            // reachable in later steps.
            SubLevelContainer.getContainer(level).addForceLoadTicket(
                    copy, SubLevelLoadingTicketType.COMMAND_FORCED, Unit.INSTANCE);
            // If several flight assists are present, the last one found is the one kept.
            for (PlotChunkHolder holder : copy.getPlot().getLoadedChunks())
                for (BlockEntity be : holder.getChunk().getBlockEntities().values())
                    if (be instanceof AstralFlightAssistBlockEntity a) copyAssist = a;
            // Although its archived tag said Autopilot true, the pasted pilot must arrive
            // disengaged.
            require(copyAssist != null && !copyAssist.autopilot(), "copied pilot retained archive engagement");
            for (PlotChunkHolder holder : copy.getPlot().getLoadedChunks())
                for (BlockEntity be : holder.getChunk().getBlockEntities().values())
                    if (be instanceof AbstractThrusterBlockEntity engine) {
                        // Every thruster on the copy must start with zero power and zero current
                        // thrust despite the forced archive values.
                        require(engine.getPower() == 0f && engine.getCurrentThrust() == 0f,
                                "copy retained the archived live burn before its first tick");
                    }
            SubLevelContainer.getContainer(level).addForceLoadTicket(
                    ship, SubLevelLoadingTicketType.COMMAND_FORCED, Unit.INSTANCE);
            for (PlotChunkHolder holder : ship.getPlot().getLoadedChunks())
                for (BlockEntity be : holder.getChunk().getBlockEntities().values())
                    if (be instanceof AstralFlightAssistBlockEntity a) assist = a;
            require(assist != null, "archived craft lost Flight Assist");
            started = now;
            stage = 1;
            return;
        }
        // Every step after setup calls restore(200) on each of the ship's solar panels before any
        // stage logic runs.
        for (PlotChunkHolder holder : ship.getPlot().getLoadedChunks())
            for (BlockEntity be : holder.getChunk().getBlockEntities().values())
                if (be instanceof SolarPanelBlockEntity panel) panel.energy.restore(200);
        // The writer is looked up again every step. It can be null here, and stage 1 is where that
        // case is rejected.
        LinkedTypewriterBlockEntity writer = AutopilotConnection.writer(assist);
        // Gives the pasted craft more than 40 game ticks to load and settle before the audit.
        if (stage == 1 && now - started > 40) {
            StarLifeValidation.validate(p);
            require(writer != null, "archive did not restore the configured writer's wire");
            LinkedTypewriterBlockEntity copiedWriter = AutopilotConnection.writer(copyAssist);
            require(copiedWriter != null, "copy's writer was not restored");
            // Both crafts must bind the space key to the same network key. This is the visible
            // binding carried over by copying.
            LinkedTypewriterEntries.KeyboardEntry originalKey = writer.getTypewriterEntries().getEntry(InputConstants.KEY_SPACE);
            LinkedTypewriterEntries.KeyboardEntry copiedKey = copiedWriter.getTypewriterEntries().getEntry(InputConstants.KEY_SPACE);
            require(originalKey != null && copiedKey != null
                            && originalKey.getNetworkKey().equals(copiedKey.getNetworkKey()),
                    "copy lost visible key bindings");
            // The two network objects are compared by reference, so equal bindings must still
            // resolve to separate circuits.
            require(Create.REDSTONE_LINK_NETWORK_HANDLER.getNetworkOf(level, originalKey)
                            != Create.REDSTONE_LINK_NETWORK_HANDLER.getNetworkOf(level, copiedKey),
                    "two crafts share the same radio circuit");
            // Each inventory row describes one engine. Available is added up, and a row counts as
            // bound when its Controls string is not blank.
            ListTag rows = ThrusterAutopilot.inventory(assist);
            double total = 0;
            int bound = 0;
            for (Tag raw : rows) {
                CompoundTag n = (CompoundTag) raw;
                total += n.getDouble("Available");
                if (!n.getString("Controls").isBlank()) bound++;
                StellarAscent.LOGGER.info("LIBRARY ENGINE: position={} strength={} available={} controls={} direction={} {} {}",
                        Arrays.toString(n.getIntArray("Position")), n.getDouble("Strength"),
                        n.getDouble("Available"), n.getString("Controls"),
                        n.getDouble("FX"), n.getDouble("FY"), n.getDouble("FZ"));
            }
            StellarAscent.LOGGER.info("LIBRARY INVENTORY: name={} engines={} bound={} total={} mass={}",
                    ship.getName(), rows.size(), bound, total, ship.getMassTracker().getMass());
            // The expected counts are fixed by the archive. The tester needs 24 engines, all
            // bound. Any other archive needs 56 engines with 52 bound.
            require(tester ? rows.size() == 24 && bound == 24 : rows.size() == 56 && bound == 52,
                    "archive engines or conducted rear-bank controls were lost: " + rows.size() + " / " + bound);
            // Diagnosis runs end here, after the audit has been logged, without flying.
            if (Boolean.getBoolean("stellarascent.hugeClientAutopilotDiagnosis")) {
                complete = true;
                return;
            }
            // Picks the first star of system 0 in registry order. orElseThrow fails the run if
            // there is none.
            UniverseRegistry.Entry target = UniverseRegistry.entries().stream()
                    .filter(e -> e.system() == 0 && e.spec().kind() == UniverseCatalog.Kind.STAR).findFirst().orElseThrow();
            // Records the star as observed in the player's DiscoveryData before the pilot is
            // pointed at it.
            DiscoveryData.get(p).observe(DiscoveryData.body(target.spec().id()), "star",
                    target.spec().name(), new CompoundTag(), p.getUUID(), "Fixture", now);
            initial = ship.logicalPose().transformPosition(new Vector3d(ship.getMassTracker().getCenterOfMass()));
            HugeSurfaceFrame frame = SpaceNavigation.frame(ship);
            CubeSurface.Point address = frame.patch().surface().fromBody(frame.sceneToBody(initial));
            // Up is the surface face's local +Y turned into scene space. It is the direction along
            // which climb is measured.
            up = frame.bodyToSceneRotation().transform(address.face().toBody(0, 1, 0));
            assist.targetPlanet(target.planet());
            // With the attitude flag, the run goes into the tumble test instead of the launch
            // test, and the autopilot stays off for now.
            if (Boolean.getBoolean("stellarascent.hugeClientAttitude")) {
                startTumble(now);
                return;
            }
            assist.autopilot(true);
            started = now;
            stage = 2;
            return;
        } else if (stage == 6) {
            if (TeleportPasteValidation.step(p)) complete = true;
            return;
        }
        if (stage == 2) {
            validateCopy();
            // A key sample is any tick with a pressed key. A steering sample needs at least one
            // key other than space or left shift.
            if (!writer.getPressedKeys().isEmpty()) keySamples++;
            if (writer.getPressedKeys().stream().anyMatch(key -> key != InputConstants.KEY_SPACE
                    && key != InputConstants.KEY_LSHIFT)) steeringSamples++;
            // An engine counts as firing when its local thrust direction is mostly -Z (z < -0.9),
            // its power is above 0.9 and its thrust is positive. A main sample needs 20 or more
            // such engines.
            int firing = 0;
            for (PlotChunkHolder holder : ship.getPlot().getLoadedChunks())
                for (BlockEntity be : holder.getChunk().getBlockEntities().values())
                    if (be instanceof AbstractThrusterBlockEntity engine
                            && engine.getThrustDirectionLocal().z < -.9
                            && engine.getPower() > .9 && engine.getCurrentThrust() > 0) firing++;
            if (firing >= 20) mainSamples++;
            // Every 40 game ticks since start, logs the pilot's phase, keys and motion, and every
            // engine with power, together with its redstone signal.
            if ((now - started) % 40 == 0) {
                RigidBodyHandle handle = RigidBodyHandle.of(ship);
                StellarAscent.LOGGER.info("LIBRARY PILOT: phase={} keys={} velocity={} spin={} attitude={}",
                        assist.autopilotStatus(), writer.getPressedKeys(),
                        handle.getLinearVelocity(new Vector3d()), handle.getAngularVelocity(new Vector3d()),
                        ship.logicalPose().orientation());
                for (PlotChunkHolder holder : ship.getPlot().getLoadedChunks())
                    for (BlockEntity be : holder.getChunk().getBlockEntities().values())
                        if (be instanceof AbstractThrusterBlockEntity engine && engine.getPower() > 0f)
                            StellarAscent.LOGGER.info("LIBRARY ACTIVE ENGINE: position={} power={} thrust={} empty={} signal={}",
                                    engine.getBlockPos(), engine.getPower(), engine.getCurrentThrust(),
                                    engine.getEmptyBlocks(), level.getBestNeighborSignal(engine.getBlockPos()));
            }
            // After 500 ticks, climb is the centre-of-mass displacement projected on up. For
            // example, moving 8 blocks along up and 3 sideways gives a climb of 8.
            if (now - started > 500) {
                double rise = ship.logicalPose().transformPosition(new Vector3d(
                        ship.getMassTracker().getCenterOfMass())).sub(initial).dot(up);
                // To pass, the run needs more than 10 main-bank samples, more than 10 steering
                // samples and more than 5 blocks of climb.
                require(mainSamples > 10 && steeringSamples > 10 && rise > 5,
                        "archived craft cannot launch with its main bank: " + assist.autopilotStatus()
                                + " climb=" + rise + " main=" + mainSamples + " steering=" + steeringSamples);
                StellarAscent.LOGGER.info("LIBRARY AUTOPILOT LAUNCH PASSED: climb={} main={} steering={}",
                        rise, mainSamples, steeringSamples);
                // With the teleport-paste flag, this run hands over to TeleportPasteValidation and
                // leaves the autopilot engaged. Otherwise it disengages and finishes.
                if (Boolean.getBoolean("stellarascent.hugeClientTeleportPaste")) {
                    TeleportPasteValidation.start(p);
                    stage = 6;
                } else {
                    assist.autopilot(false);
                    complete = true;
                }
            }
        }
        if (stage == 3) {
            validateCopy();
            RigidBodyHandle handle = RigidBodyHandle.of(ship);
            double spin = handle.getAngularVelocity(new Vector3d()).length();
            worstSpin = Math.max(worstSpin, spin);
            // Facing is the dot product of the required axis with the pilot's direction. Above
            // 0.97 means within about 14 degrees.
            double facing = primary.dot(assist.direction());
            // A settled sample needs the craft to be on axis and turning slower than 0.065. A main
            // sample also needs at least one key held.
            if (facing > .97 && spin < .065) settledSamples++;
            if (facing > .97 && spin < .065 && !writer.getPressedKeys().isEmpty()) mainSamples++;
            // Only for the tester, counts ticks where a down-facing thruster has both power and
            // thrust.
            if (tester) for (PlotChunkHolder holder : ship.getPlot().getLoadedChunks())
                for (BlockEntity be : holder.getChunk().getBlockEntities().values())
                    if (be instanceof AbstractThrusterBlockEntity engine
                            && engine.getBlockState().getValue(BlockStateProperties.FACING) == Direction.DOWN
                            && engine.getPower() > .0f && engine.getCurrentThrust() > .0f)
                        topSamples++;
            if ((now - started) % 40 == 0) StellarAscent.LOGGER.info(
                    "LIBRARY SPACE ATTITUDE: t={} phase={} facing={} spin={} localSpin={} keys={} settled={} main={}",
                    now - started, assist.autopilotStatus(), facing, spin,
                    new Quaterniond(ship.logicalPose().orientation()).conjugate().transform(
                            handle.getAngularVelocity(new Vector3d())), writer.getPressedKeys(), settledSamples, mainSamples);
            // The run passes after more than 400 ticks with more than 80 settled samples and more
            // than 10 main samples. The spin peak must also stay below 0.65.
            if (now - started > 400 && settledSamples > 80 && mainSamples > 10) {
                require(worstSpin < .65, "pilot amplified initial spin: " + worstSpin);
                if (tester) require(topSamples > 0, "the tester never fired its top pitch controls");
                assist.autopilot(false);
                complete = true;
                StellarAscent.LOGGER.info("LIBRARY SPACE ATTITUDE PASSED: unchanged user craft, initial off-axis tumble, 30000 blocks/s vacuum boost, real key control, settled={} main={} worstSpin={}",
                        settledSamples, mainSamples, worstSpin);
            }
            // This check runs every stage-3 tick, even on the tick that completes the test, and
            // fails the run at 2000 ticks.
            require(now - started < 2000, "archive space attitude failed: facing=" + facing
                    + " spin=" + spin + " phase=" + assist.autopilotStatus());
        }
        // The ship coasts for more than 20 ticks with the autopilot off, so the logged change in
        // spin shows the physics engine's own drift. After that the pilot is engaged and stage 3
        // begins.
        if (stage == 5 && now - started > 20) {
            Vector3d measured = RigidBodyHandle.of(ship).getAngularVelocity(new Vector3d());
            StellarAscent.LOGGER.info("NATIVE COAST ROTATION: before={} after={} change={}",
                    coastSpin, measured, measured.distance(coastSpin));
            assist.autopilot(true);
            started = now;
            stage = 3;
        }
    }

    /**
     * Called on every launch and attitude tick, so the copy is checked all through the original's
     * flight.
     */
    private static void validateCopy() {
        require(!copyAssist.autopilot(), "other craft changed copied pilot settings");
        LinkedTypewriterBlockEntity other = AutopilotConnection.writer(copyAssist);
        // Besides having no keys held, the copy's pilot must still reach a restored writer.
        require(other != null && other.getPressedKeys().isEmpty(), "other craft pressed copied keys");
        for (PlotChunkHolder holder : copy.getPlot().getLoadedChunks())
            for (BlockEntity be : holder.getChunk().getBlockEntities().values())
                if (be instanceof AbstractThrusterBlockEntity engine)
                    require(engine.getPower() <= .001, "original radio controls fired new copy at " + be.getBlockPos());
        // Logs only once, on exactly the 100th check, and keeps checking after that.
        if (++copyChecks == 100) StellarAscent.LOGGER.info(
                "LIBRARY CONTROL ISOLATION PASSED: engaged archive pasted disarmed; same visible radio bindings on two crafts remain independent through 100 live control samples");
    }

    /**
     * Sets up the vacuum tumble. It disengages the pilot, moves the ship 250000 blocks along up,
     * and rotates it by 0.8, -1.1 and 0.4 radians about X, Y and Z.
     */
    private static void startTumble(long now) {
        assist.autopilot(false);
        RigidBodyHandle handle = RigidBodyHandle.of(ship);
        Vector3d at = new Vector3d(ship.logicalPose().position()).fma(250_000, up);
        Quaterniond orientation = new Quaterniond(ship.logicalPose().orientation()).rotateXYZ(.8, -1.1, .4);
        handle.teleport(at, orientation);
        // The logical pose is written to match the teleport, and the last pose and bounding box
        // are refreshed, so later reads use the new place.
        ship.logicalPose().position().set(at);
        ship.logicalPose().orientation().set(orientation);
        ship.updateLastPose();
        ship.updateBoundingBox();
        // Each velocity is passed as a target minus the current value. For example, a current X
        // speed of 10 with a target of 30000 adds 29990, which leaves exactly 30000 blocks/s and
        // the ship-local spin (0.15, -0.12, 0.08).
        handle.addLinearAndAngularVelocity(new Vector3d(30_000, 0, 0).sub(handle.getLinearVelocity(new Vector3d())),
                orientation.transform(new Vector3d(.15, -.12, .08)).sub(handle.getAngularVelocity(new Vector3d())));
        // Clears main samples gathered so far, so stage 3 counts only samples taken after recovery
        // begins.
        mainSamples = 0;
        coastSpin = handle.getAngularVelocity(new Vector3d());
        started = now;
        stage = 5;
    }

    /**
     * Gives the tester archive a powered flight assist wired to its configured typewriter, then
     * rebuilds the body's bounds and mass data.
     */
    private static void mountPilot(ServerPlayer p, ServerSubLevel body) {
        ServerLevel level = p.serverLevel();
        LinkedTypewriterBlockEntity writer = null;
        // The chosen writer binds space to a network key whose first frequency holds an item. If
        // several qualify, the last one found is used.
        for (PlotChunkHolder holder : body.getPlot().getLoadedChunks())
            for (BlockEntity be : holder.getChunk().getBlockEntities().values())
                if (be instanceof LinkedTypewriterBlockEntity w && w.getTypewriterEntries()
                        .getEntry(InputConstants.KEY_SPACE) != null && !((RedstoneLinkNetworkHandler.Frequency) w.getTypewriterEntries()
                        .getEntry(InputConstants.KEY_SPACE).getNetworkKey().getFirst()).getStack().isEmpty()) writer = w;
        require(writer != null, "tester configured typewriter missing");
        // The pilot goes two blocks above the writer, and that spot must be air.
        BlockPos at = writer.getBlockPos().above(2);
        require(level.getBlockState(at).isAir(), "fixture pilot position occupied");
        // Flag 3 both updates neighbours and sends the change to clients.
        level.setBlock(at, ((Block) ModBlocks.ASTRAL_FLIGHT_ASSIST.get()).defaultBlockState(), 3);
        AstralFlightAssistBlockEntity pilot = (AstralFlightAssistBlockEntity) level.getBlockEntity(at);
        // Sets the player as progressOwner on the new pilot.
        pilot.progressOwner(p.getUUID());
        WirePowerFixture.Supply supply = WirePowerFixture.attach(level, at);
        @SuppressWarnings("deprecation")
        Block connector = BuiltInRegistries.BLOCK.get(ResourceLocation.parse("create_new_age:electrical_connector"));
        BlockPos w = writer.getBlockPos().above();
        // An electrical connector facing up is placed between writer and pilot and wired to the
        // supply's device connector.
        level.setBlock(w, (BlockState) connector.defaultBlockState()
                .setValue((Property) BlockStateProperties.FACING, Direction.UP), 3);
        WirePowerFixture.connect(level, w, supply.deviceConnector());
        // Blocks were added inside the body's plot, so its bounding box and mass tracker are
        // rebuilt.
        body.getPlot().updateBoundingBox();
        body.buildMassTracker();
        body.updateMergedMassData(1f);
    }

    /**
     * Every check in this class fails by throwing. In a server step the error becomes the stored
     * failure.
     */
    private static void require(boolean ok, String why) {
        if (!ok) throw new IllegalStateException(why);
    }

    private LibraryAutopilotValidation() {}
}
