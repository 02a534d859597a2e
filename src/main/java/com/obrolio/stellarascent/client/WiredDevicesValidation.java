/*
 * Runs an in-game test of wire-powered devices as a stage machine driven from the client tick.
 * Each client tick rethrows any server-side failure, enforces a timeout and records what the
 * client sees of camera feeds and sensor power, then queues at most one server step. Server steps
 * place seven devices, check that redstone and unpowered wires leave them off, attach real
 * supplies, then cut and restore supplies to check shutdown, pausing, reload and resumption.
 * Stages run in the order 0, 1, 2, 9, 3, 4, 10, 5, 11, 6, 12, 7, 8, so the numbers are labels, not
 * a sequence. Static state is written on the server thread and read on the client thread.
 */
package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.StellarAscent;
import com.obrolio.stellarascent.world.CameraMonitorBlockEntity;
import com.obrolio.stellarascent.world.ModBlocks;
import com.obrolio.stellarascent.world.OxygenSensorBlockEntity;
import com.obrolio.stellarascent.world.WiredDeviceBlockEntity;
import com.obrolio.stellarascent.world.WirelessCameraBlockEntity;
import com.obrolio.stellarascent.world.WirelessCameraEvents;
import com.obrolio.stellarascent.world.flora.FloraGenome;
import com.obrolio.stellarascent.world.genetics.DnaItem;
import com.obrolio.stellarascent.world.genetics.GeneticsContent;
import com.obrolio.stellarascent.world.genetics.Genomes;
import com.obrolio.stellarascent.world.genetics.LabMachine;
import com.obrolio.stellarascent.world.huge.HugeWorldRuntime;
import com.obrolio.stellarascent.world.huge.WirePowerFixture;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

final class WiredDevicesValidation {
    /**
     * Current stage label. The client's observation flags below only fire while it holds
     * particular values.
     */
    private static volatile int stage;
    /**
     * Counts only client ticks that pass the world checks in tick. It drives both the 1600-tick
     * timeout and the 100-tick start delay in owner.
     */
    private static int ticks;
    /**
     * Game time of the last stage change. Later stages wait relative to it.
     */
    private static long since;
    /**
     * True while a queued server step is pending, so no second step is queued before the first
     * finishes.
     */
    private static volatile boolean busy;
    private static volatile boolean complete;
    /**
     * Holds a throwable caught on the server thread. The next client tick rethrows it with the
     * stage number.
     */
    private static volatile Throwable failure;
    /**
     * Filled in placement order: 0 sensor, 1 PCR, 2 thaw, 3 basic camera, 4 advanced camera, 5
     * monitor, 6 second monitor. Supplies are added in the same order, so supplies.get(3) feeds
     * the basic camera and supplies.get(5) the first monitor.
     */
    private static final List<WiredDeviceBlockEntity> devices = new ArrayList<>();
    private static final List<WirePowerFixture.Supply> supplies = new ArrayList<>();
    private static OxygenSensorBlockEntity sensor;
    private static LabMachine pcr;
    private static LabMachine thaw;
    private static WirelessCameraBlockEntity basic;
    private static WirelessCameraBlockEntity advanced;
    private static CameraMonitorBlockEntity monitor;
    private static CameraMonitorBlockEntity secondMonitor;
    /**
     * Snapshot taken at stage 12. Stage 7 checks nothing moved and stage 8 checks both values
     * grew.
     */
    private static int pausedProgress;
    private static int pausedCopies;
    /**
     * Set by the client over many ticks. All five must be true once the server marks the run
     * complete.
     */
    private static boolean sawBasic;
    private static boolean sawAdvanced;
    private static boolean sawOffline;
    private static boolean sawShared;
    private static boolean sawLiveState;

    /**
     * Returns true only once the server has finished and every client observation was made.
     * Otherwise it returns false, or throws on a server failure or timeout; 1600 ticks is about 80
     * seconds at 20 ticks per second.
     */
    static boolean tick(Minecraft mc) {
        if (failure != null) {
            throw new IllegalStateException("Wired devices stage " + stage, failure);
        }
        // These early returns skip the tick counter, so time spent loading or entering does not
        // count toward the timeout.
        if (mc.player == null || !ClientHugeWorld.local() || ClientUniverse.entering()) {
            return false;
        }
        // Keeps the integrated server running when the window loses focus, so stages keep
        // advancing.
        mc.options.pauseOnLostFocus = false;
        if (++ticks > 1600) {
            throw new IllegalStateException("Wired devices timed out: " + stage);
        }
        if (stage == 3 && WirelessCameraClient.active()) {
            sawBasic = true;
        }
        if (stage == 5 && WirelessCameraClient.advanced()) {
            sawAdvanced = true;
        }
        // Offline means the local view closed and the monitor lost the basic camera's live feed
        // after its supply was cut.
        if (stage == 4 && !WirelessCameraClient.active() && !CameraMonitorClient.liveFeed(basic.endpoint())) {
            sawOffline = true;
        }
        // Shared means the local view is closed but the second monitor still has the advanced
        // camera's feed.
        if (stage == 6 && !WirelessCameraClient.active() && CameraMonitorClient.liveFeed(advanced.endpoint())) {
            sawShared = true;
        }
        // Reads the client-side copy of the sensor at the same position. The |= means one powered
        // tick is enough.
        if (stage >= 3 && sensor != null
                && mc.level.getBlockEntity(sensor.getBlockPos()) instanceof OxygenSensorBlockEntity client) {
            sawLiveState |= client.powered();
        }
        if (complete) {
            check(sawBasic && sawAdvanced && sawOffline && sawShared && sawLiveState,
                    "Client did not observe feed/control/power changes: " + sawBasic + "/" + sawAdvanced + "/" + sawOffline + "/" + sawShared + "/" + sawLiveState);
            StellarAscent.LOGGER.info("WIRED DEVICES PASSED: all six devices reject redstone/dangling/unpowered wires, real FE runs sensor/PCR/thaw/cameras; "
                    + "sensor output clears, thaw pauses/resumes, template preserved, basic and advanced remote views close on camera/monitor power loss, "
                    + "second powered monitor keeps its feed, reconnect and transient reload power");
            return true;
        }
        if (busy) {
            return false;
        }
        // Set before queueing, so following client ticks return early until the finally block
        // clears it.
        busy = true;
        UUID id = mc.player.getUUID();
        // Runs on the server thread. The player is looked up there by UUID to get the server-side
        // player.
        mc.getSingleplayerServer().execute(() -> {
            try {
                owner(mc.getSingleplayerServer().getPlayerList().getPlayer(id));
            } catch (Throwable t) {
                failure = t;
            } finally {
                busy = false;
            }
        });
        return false;
    }

    private static void owner(ServerPlayer player) {
        // The server does nothing until the client has counted 100 ticks.
        if (player == null || ticks < 100) {
            return;
        }
        ServerLevel level = player.serverLevel();
        long now = level.getGameTime();
        if (stage == 0) {
            HugeWorldRuntime.Habitat h = HugeWorldRuntime.habitat(player);
            BlockPos origin = h.source(player.position()).above(4);
            List<Block> blocks = List.of(ModBlocks.OXYGEN_SENSOR.get(), GeneticsContent.PCR.get(), GeneticsContent.THAWER.get(),
                    ModBlocks.WIRELESS_CAMERA.get(), ModBlocks.ADVANCED_CAMERA.get(), ModBlocks.CAMERA_MONITOR.get(), ModBlocks.CAMERA_MONITOR.get());
            Block connector = BuiltInRegistries.BLOCK.get(ResourceLocation.parse("create_new_age:electrical_connector"));
            check(connector != Blocks.AIR, "Missing actual wire connector");
            for (int i = 0; i < blocks.size(); i++) {
                // Lays the devices out on a grid three wide with 10-block spacing. For example, i
                // = 4 gives offset (10, 0, 10) and i = 6 gives (0, 0, 20).
                BlockPos pos = h.plot(origin.offset((i % 3) * 10, 0, (i / 3) * 10));
                level.setBlock(pos, blocks.get(i).defaultBlockState(), 3);
                // Each of the seven blocks must create a WiredDeviceBlockEntity, or this cast
                // fails.
                WiredDeviceBlockEntity device = (WiredDeviceBlockEntity) level.getBlockEntity(pos);
                devices.add(device);
                // A redstone block below and an unconnected connector above are the two inputs
                // stage 1 expects to leave each device unpowered.
                level.setBlock(pos.below(), Blocks.REDSTONE_BLOCK.defaultBlockState(), 3);
                level.setBlock(pos.above(), connector.defaultBlockState().setValue(BlockStateProperties.FACING, Direction.UP), 3);
            }
            sensor = (OxygenSensorBlockEntity) devices.get(0);
            pcr = (LabMachine) devices.get(1);
            thaw = (LabMachine) devices.get(2);
            basic = (WirelessCameraBlockEntity) devices.get(3);
            advanced = (WirelessCameraBlockEntity) devices.get(4);
            monitor = (CameraMonitorBlockEntity) devices.get(5);
            secondMonitor = (CameraMonitorBlockEntity) devices.get(6);
            // The PCR gets a sample and the thawer a frozen item, both made from the same genome.
            CompoundTag dna = Genomes.flora(FloraGenome.of(143L));
            pcr.storage.setItem(0, DnaItem.sample(dna));
            thaw.storage.setItem(0, DnaItem.of(GeneticsContent.FROZEN.get().asItem(), dna));
            // The first monitor views the basic camera and the second the advanced one.
            monitor.camera(basic.getBlockPos(), basic.endpoint());
            secondMonitor.camera(advanced.getBlockPos(), advanced.endpoint());
            next(1, now);
            return;
        }
        // Every stage after 0 waits at least 30 game ticks after the last change.
        if (now - since < 30) return;
        if (stage == 1) {
            for (WiredDeviceBlockEntity d : devices) check(!d.powered(), "Redstone/dangling connector powered " + d.getBlockState());
            // An empty slot 2 means the PCR produced no copy.
            check(!pcr.process() && pcr.storage.getItem(2).isEmpty() && thaw.thawProgress() == 0, "Unpowered lab ran");
            sensor.sample();
            check(level.getSignal(sensor.getBlockPos(), Direction.UP) == 0, "Unpowered sensor output");
            WirelessCameraEvents.open(player, monitor);
            // Wires the sensor's connector to the PCR's with no source. Stage 2 expects this to
            // still leave everything unpowered.
            WirePowerFixture.connect(level, sensor.getBlockPos().above(), pcr.getBlockPos().above());
            next(2, now);
        } else if (stage == 2) {
            for (WiredDeviceBlockEntity d : devices) check(!d.powered(), "Unpowered wire activated device");
            for (WiredDeviceBlockEntity d : devices) supplies.add(WirePowerFixture.attach(level, d.getBlockPos()));
            next(9, now);
        } else if (stage == 9) {
            for (WiredDeviceBlockEntity d : devices) check(d.powered(), "Actual electrical network failed " + d.getBlockState());
            // Removes the PCR's redstone block first, so the copy check shows it runs on wire
            // power alone.
            level.removeBlock(pcr.getBlockPos().below(), false);
            check(level.getSignal(sensor.getBlockPos(), Direction.UP) == 15, "Powered sensor did not sample planetary air");
            check(pcr.process() && !pcr.storage.getItem(2).isEmpty(), "Wire-powered PCR did not copy without a redstone trigger");
            check(thaw.thawProgress() > 0 && thaw.animating(), "Thaw did not run");
            // The template in slot 0 must still match the copy in slot 2.
            check(DnaItem.data(pcr.storage.getItem(0)).equals(DnaItem.data(pcr.storage.getItem(2))), "PCR changed its template");
            WirelessCameraEvents.open(player, monitor);
            next(3, now);
        } else if (stage == 3) {
            check(sawBasic, "Powered basic remote view never arrived");
            // Cuts the basic camera's supply (index 3) while its view is open.
            level.removeBlock(supplies.get(3).sourceConnector(), false);
            next(4, now);
        } else if (stage == 4) {
            check(!basic.powered() && monitor.powered() && sawOffline, "Camera power loss left stale feed or controls");
            reconnect(level, supplies.get(3));
            // Points the first monitor at the advanced camera. Stage 10 reopens the view after the
            // usual wait.
            monitor.camera(advanced.getBlockPos(), advanced.endpoint());
            next(10, now);
        } else if (stage == 10) {
            WirelessCameraEvents.open(player, monitor);
            next(5, now);
        } else if (stage == 5) {
            check(sawAdvanced, "Advanced remote view never arrived");
            advanced.aimYaw();
            // Stage 11 checks aimed() and zoom() == 8 after this request.
            WirelessCameraEvents.aim(player, 20, 0, 8, 70f, 16f / 9f);
            next(11, now);
        } else if (stage == 11) {
            check(advanced.aimed() && advanced.zoom() == 8, "Powered camera did not accept aim/zoom");
            // Cuts the first monitor's supply (index 5). The second monitor keeps its own supply.
            level.removeBlock(supplies.get(5).sourceConnector(), false);
            next(6, now);
        } else if (stage == 6) {
            check(!monitor.powered() && secondMonitor.powered() && sawShared, "One unpowered monitor interrupted another powered monitor");
            float yaw = advanced.aimYaw();
            double zoom = advanced.zoom();
            // Aim and scan sent through the now unpowered monitor must leave the camera's yaw and
            // zoom unchanged.
            WirelessCameraEvents.aim(player, 50, 0, 16, 70f, 16f / 9f);
            WirelessCameraEvents.scan(player, 8);
            check(advanced.aimYaw() == yaw && advanced.zoom() == zoom, "Closed monitor still controlled camera");
            // Cuts the sensor, PCR and thawer supplies (indices 0 to 2).
            for (int i = 0; i < 3; i++) level.removeBlock(supplies.get(i).sourceConnector(), false);
            next(12, now);
        } else if (stage == 12) {
            check(!sensor.powered() && !pcr.powered() && !thaw.powered(), "Disconnected instruments stayed powered");
            pausedProgress = thaw.thawProgress();
            pausedCopies = pcr.storage.getItem(2).getCount();
            next(7, now);
        } else if (stage == 7) {
            check(level.getSignal(sensor.getBlockPos(), Direction.UP) == 0 && !pcr.process(), "Dead wire kept sensor/PCR running");
            check(thaw.thawProgress() == pausedProgress && pcr.storage.getItem(2).getCount() == pausedCopies
                    && !thaw.animating() && !pcr.animating(), "Unpowered lab advanced or stayed active");
            // Builds a fresh thawer from the live one's save with "WirePowered" forced true. The
            // check shows the saved flag alone does not make the reloaded copy powered, and that
            // it keeps its specimen and progress.
            LabMachine copy = new LabMachine(thaw.getBlockPos(), thaw.getBlockState());
            copy.setLevel(level);
            CompoundTag saved = thaw.saveWithFullMetadata(level.registryAccess());
            saved.putBoolean("WirePowered", true);
            copy.loadWithComponents(saved, level.registryAccess());
            copy.onLoad();
            check(!copy.powered() && copy.thawProgress() == pausedProgress && !copy.storage.getItem(0).isEmpty(),
                    "Reload carried stale charge or lost specimen/progress");
            // Restores indices 0 to 2 and 5. The basic camera's supply was already restored in
            // stage 4.
            for (int i = 0; i < 3; i++) reconnect(level, supplies.get(i));
            reconnect(level, supplies.get(5));
            next(8, now);
        } else if (stage == 8) {
            // Waits 60 ticks in total, longer than other stages, so the lab has time to advance
            // past the snapshot.
            if (now - since < 60) return;
            check(sensor.powered() && pcr.powered() && thaw.powered() && monitor.powered() && basic.powered(), "Live wire reconnection failed");
            check(thaw.thawProgress() > pausedProgress && pcr.storage.getItem(2).getCount() > pausedCopies, "Lab did not resume");
            complete = true;
        }
    }

    /**
     * Places a fresh upward-facing connector where the supply connector was removed, then wires
     * the device connector back to it.
     */
    private static void reconnect(ServerLevel level, WirePowerFixture.Supply supply) {
        Block connector = BuiltInRegistries.BLOCK.get(ResourceLocation.parse("create_new_age:electrical_connector"));
        level.setBlock(supply.sourceConnector(), connector.defaultBlockState().setValue(BlockStateProperties.FACING, Direction.UP), 3);
        WirePowerFixture.connect(level, supply.deviceConnector(), supply.sourceConnector());
    }

    /**
     * Records the new stage and when it started.
     */
    private static void next(int s, long now) {
        stage = s;
        since = now;
    }

    private static void check(boolean result, String message) {
        if (!result) throw new IllegalStateException(message);
    }

    private WiredDevicesValidation() {
    }
}
