/*
 * Runs a scripted end-to-end check of camera optics, alien scanning, thruster force scaling and
 * antimatter bomb handling inside a singleplayer game, split between the client thread and the
 * integrated server. Each client tick, tick advances a shared stage number: it runs the
 * client-side checks for stages 2, 3, 4, 6, 7, 9 and 10, and otherwise queues one call of run on
 * the server thread, which acts only in stages 0, 1, 8 and 5. The volatile pending flag keeps this
 * code from queueing a second server task while one is outstanding, and any server exception is
 * stored in failure and rethrown on the next client tick. Stages run 0, 1, 8, 2, 9, 10, 2, 3, 4,
 * 5, 6, 7, and the camera, monitor, ship, engines and self-scan record set on the server are read
 * later by client stages.
 */
package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.StellarAscent;
import com.obrolio.stellarascent.network.CameraMonitorFeedPacket;
import com.obrolio.stellarascent.physics.CameraMagnification;
import com.obrolio.stellarascent.world.AdvancedCameraBlockEntity;
import com.obrolio.stellarascent.world.AlienScannerItem;
import com.obrolio.stellarascent.world.AntimatterBombBlock;
import com.obrolio.stellarascent.world.CameraMonitorBlockEntity;
import com.obrolio.stellarascent.world.ModBlocks;
import com.obrolio.stellarascent.world.ModItems;
import com.obrolio.stellarascent.world.WirelessCameraBlockEntity;
import com.obrolio.stellarascent.world.WirelessCameraEvents;
import com.obrolio.stellarascent.world.discovery.DiscoveryData;
import com.obrolio.stellarascent.world.discovery.PlayerScans;
import com.obrolio.stellarascent.world.huge.HugeWorldRuntime;
import com.obrolio.stellarascent.world.library.ContraptionBlueprint;
import com.obrolio.stellarascent.world.library.ContraptionCopies;
import com.mojang.authlib.GameProfile;
import com.simibubi.create.AllItems;

import dev.propulsionteam.propulsionsimulated.PropulsionConfig;
import dev.propulsionteam.propulsionsimulated.content.thruster.AbstractThrusterBlockEntity;
import dev.propulsionteam.propulsionsimulated.content.thruster.ThrusterForceProvider;
import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.api.physics.force.ForceGroups;
import dev.ryanhcode.sable.api.physics.force.ForceTotal;
import dev.ryanhcode.sable.api.physics.force.QueuedForceGroup;
import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.ryanhcode.sable.sublevel.plot.PlotChunkHolder;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.common.util.FakePlayerFactory;

import org.joml.Quaterniond;
import org.joml.Vector3d;
import org.lwjgl.glfw.GLFW;

/** Physical closed-loop proof for camera zoom, alien scanning, native thrust units and antimatter placement. */
final class EquipmentFollowupValidation {
    /**
     * Counts tick calls made once a player exists and the huge world is local; run waits until it
     * reaches 80 before setup, and tick fails the whole check once it passes 1800.
     */
    private static int ticks;
    /**
     * Written on both the client and the server thread, hence volatile.
     */
    private static volatile int stage;
    /**
     * True while a run task is queued or running on the server, so tick queues no second one until
     * that task's finally block clears it.
     */
    private static volatile boolean pending;
    private static volatile boolean done;
    /**
     * Throwable caught on the server thread; tick rethrows it with the stage number attached.
     */
    private static volatile Throwable failure;
    private static WirelessCameraBlockEntity camera;
    private static CameraMonitorBlockEntity monitor;
    private static ServerSubLevel ship;
    private static BlockPos bomb;
    /**
     * Game time when the current stage began; later stages compare against it to wait a fixed
     * number of ticks.
     */
    private static long started;
    /**
     * Scan compound copied from the operator's self-scan record in stage 8, then shown in the
     * scanner screen in stage 6.
     */
    private static CompoundTag selfScan;
    /**
     * Value of RemoteCameraTools.hudFrames when stage 9 began; the HUD must render more than ten
     * further frames before stage 9 passes.
     */
    private static long scanHudStart;
    /**
     * Set once the G-key scan passes, so the second visit to stage 2 runs the zoom test instead of
     * going back to stage 9.
     */
    private static boolean keyScanChecked;
    /**
     * Upward-facing thrusters from the pasted ship, collected in stage 1 and reused for the thrust
     * and throttle checks.
     */
    private static final List<AbstractThrusterBlockEntity> engines = new ArrayList<>();

    /**
     * Returns true once every stage has passed and false while work remains; throws when a check
     * failed or the timeout hit.
     */
    static boolean tick(Minecraft mc) throws Exception {
        if (failure != null) throw new IllegalStateException("Equipment follow-up stage " + stage, failure);
        if (done) return true;
        if (mc.player == null || !ClientHugeWorld.local()) return false;
        // Keeps the game ticking when the window loses focus, so the game-time waits in each stage
        // keep advancing.
        mc.options.pauseOnLostFocus = false;
        if (++ticks > 1800) throw new IllegalStateException("Equipment follow-up timeout " + stage);
        if (stage == 2 && WirelessCameraClient.ready()) {
            // First visit to stage 2: close any screen and start the G-key scan check instead of
            // the zoom test.
            if (!keyScanChecked) {
                mc.setScreen(null);
                stage = 9;
                started = mc.level.getGameTime();
                scanHudStart = RemoteCameraTools.hudFrames;
                return false;
            }
            check(RemoteCameraTools.zoom() == 1.0, "Advanced camera did not start at 1x");
            // A scroll delta of +3 should raise the zoom; the 120 FOV computations then move the
            // lens before stage 3 expects more than 7.5 after 45 ticks.
            RemoteCameraTools.scroll(new InputEvent.MouseScrollingEvent(0, 3, false, false, false, 0, 0));
            for (int i = 0; i < 120; i++) RemoteCameraTools.fov(new ViewportEvent.ComputeFov(mc.gameRenderer, mc.gameRenderer.getMainCamera(), 0, 70, true));
            stage = 3; started = mc.level.getGameTime();
        }
        if (stage == 9 && mc.level.getGameTime() - started > 25) {
            // The camera HUD must keep rendering, more than ten frames since stage 9 began, even
            // while the vanilla GUI is hidden.
            check(mc.options.hideGui && RemoteCameraTools.hudFrames > scanHudStart + 10, "Advanced camera HUD is hidden with vanilla GUI");
            // Simulates one press of G to trigger a camera scan; stage 10 reads the scan status 25
            // ticks later.
            RemoteCameraTools.key(new InputEvent.Key(GLFW.GLFW_KEY_G, 0, 1, 0));
            stage = 10; started = mc.level.getGameTime();
        }
        if (stage == 10 && mc.level.getGameTime() - started > 25) {
            check(RemoteCameraTools.scanStatus().equals("saved"), "G scan did not deliver visible success: " + RemoteCameraTools.scanStatus());
            Screenshot.grab(mc.gameDirectory, "advanced-camera-g-scan.png", mc.getMainRenderTarget(), m -> {});
            // Back to stage 2, where keyScanChecked now selects the zoom test.
            keyScanChecked = true; stage = 2;
        }
        if (stage == 3 && mc.level.getGameTime() - started > 45) {
            check(RemoteCameraTools.zoom() > 7.5, "Camera scroll did not zoom in");
            // A feed for this camera's own endpoint carrying zoom 2, FOV 70 and aspect 16/9; the
            // check below requires the monitor to use the operator's live zoom instead of the
            // packet's 2.
            CameraMonitorFeedPacket feed = new CameraMonitorFeedPacket(camera.endpoint(), Vec3.ZERO, 0, 0, 0, null, null, null, true, 2, 70, 16f / 9f);
            double actual = RemoteCameraTools.zoom();
            // Passive mode is ended in finally so it ends even when a check throws.
            WirelessCameraClient.beginPassive(feed);
            try {
                check(Math.abs(CameraMonitorClient.feedFov(feed) - CameraMagnification.fov(mc.options.fov().get(), actual)) < 1e-9, "Own monitor differs from active camera zoom");
                // A FOV computation during the passive capture must leave lensZoom at the value
                // read before it.
                RemoteCameraTools.fov(new ViewportEvent.ComputeFov(mc.gameRenderer, mc.gameRenderer.getMainCamera(), 0, 70, true));
                check(RemoteCameraTools.lensZoom() == actual, "Monitor capture reset the operator's zoom");
            } finally { WirelessCameraClient.endPassive(); }
            // A feed from an unknown camera id must keep its own optics: the FOV derived from base
            // 90 at zoom 8, and aspect 1.5.
            CameraMonitorFeedPacket other = new CameraMonitorFeedPacket(java.util.UUID.randomUUID(), Vec3.ZERO, 0, 0, 0, null, null, null, true, 8, 90, 1.5f);
            check(Math.abs(CameraMonitorClient.feedFov(other) - CameraMagnification.fov(90, 8)) < 1e-9 && CameraMonitorClient.feedAspect(other) == 1.5f, "Other operator's optics lost in monitor");
            // A scroll of -8, larger than the +3 used to zoom in, should bring the lens down;
            // stage 4 expects under 1.02 after 45 ticks.
            RemoteCameraTools.scroll(new InputEvent.MouseScrollingEvent(0, -8, false, false, false, 0, 0));
            stage = 4; started = mc.level.getGameTime();
        }
        if (stage == 4 && mc.level.getGameTime() - started > 45) { check(RemoteCameraTools.zoom() < 1.02, "Camera cannot zoom back to 1x"); stage = 5; }
        // Waits until the close done by the server in stage 5 has reached the client.
        if (stage == 6 && !WirelessCameraClient.active()) {
            check(!WirelessCameraClient.active(), "Camera failed to close");
            verifyModels(mc);
            // Opens the scanner screen on the self-scan record; stage 7 screenshots it 20 ticks
            // later.
            mc.setScreen(new AlienScannerScreen(selfScan));
            stage = 7; started = mc.level.getGameTime();
        }
        if (stage == 7 && mc.level.getGameTime() - started > 20) {
            Screenshot.grab(mc.gameDirectory, "scanned-player-record.png", mc.getMainRenderTarget(), m -> {});
            done = true;
            StellarAscent.LOGGER.info("EQUIPMENT FOLLOWUP PASSED: native thrust units/torque, all bomb orientations and wrench, four-frame caps, other-player handheld scan, camera self scan, 1x-to-8x-to-1x optics, passive feed matching, lens persistence and player portrait");
            return true;
        }
        // Every tick that gets here without an outstanding task schedules run; run does nothing in
        // the client-only stages.
        if (!pending) {
            pending = true;
            // The server player is looked up by the client player's UUID; exceptions go to
            // failure, and pending is cleared in finally either way.
            mc.getSingleplayerServer().execute(() -> { try { run(mc.getSingleplayerServer().getPlayerList().getPlayer(mc.player.getUUID())); } catch (Throwable t) { failure = t; } finally { pending = false; } });
        }
        return false;
    }

    private static void check(boolean condition, String message) { if (!condition) throw new IllegalStateException(message); }

    /**
     * Server-thread half of the stage machine; does nothing until the player has a habitat, and
     * each stage either returns early to keep waiting or sets the next stage.
     */
    private static void run(ServerPlayer p) throws Exception {
        ServerLevel l = p.serverLevel();
        HugeWorldRuntime.Habitat h = HugeWorldRuntime.habitat(p);
        if (h == null) return;
        if (stage == 0) {
            if (ticks < 80) return;
            p.setGameMode(GameType.CREATIVE); p.stopRiding(); p.getAbilities().flying = true; p.onUpdateAbilities();
            // The test origin is 8 blocks above the player's habitat source position; bomb holds
            // that origin's plot position.
            BlockPos source = h.source(p.position()).above(8); bomb = h.plot(source);
            h.scene().prepareArrival(() -> {
                // Clears an 11 by 8 by 14 box around the origin, with a stone floor on its lowest
                // layer.
                for (int x = -5; x <= 5; x++) for (int y = -2; y <= 5; y++) for (int z = -8; z <= 5; z++) l.setBlock(h.plot(source.offset(x, y, z)), (y == -2 ? Blocks.STONE : Blocks.AIR).defaultBlockState(), 3);
            });
            testBomb(p, bomb);
            // The camera sits 3 blocks east of the bomb position and the monitor one block further
            // east.
            BlockPos cameraPos = bomb.east(3);
            l.setBlock(cameraPos, ModBlocks.ADVANCED_CAMERA.get().defaultBlockState(), 3);
            camera = (WirelessCameraBlockEntity) l.getBlockEntity(cameraPos);
            l.setBlock(cameraPos.east(), ModBlocks.CAMERA_MONITOR.get().defaultBlockState(), 3);
            monitor = (CameraMonitorBlockEntity) l.getBlockEntity(cameraPos.east());
            // Links the monitor to the camera's position, endpoint and containing sublevel id.
            SubLevel body = Sable.HELPER.getContaining(camera); monitor.camera(cameraPos, camera.endpoint(), body == null ? null : body.getUniqueId());
            monitor.anchor(HugeWorldRuntime.cameraAnchor(camera));
            // Eye point: the camera block centre raised 1/16 and moved 0.4 toward -Z, mapped to
            // world space through the sublevel's pose.
            Vec3 eye = body.logicalPose().transformPosition(Vec3.atCenterOf(cameraPos).add(0, .0625, -.4));
            // Puts the player 4 blocks toward -Z from the eye, half an eye height lower, at yaw
            // 180; stage 8 aims the camera at the same yaw.
            Vec3 target = eye.add(0, -p.getEyeHeight() * .5, -4); p.connection.teleport(target.x, target.y, target.z, 180, 0);
            testPlayers(p, eye);
            // Reads the blueprint relative to the working directory; a missing file throws here
            // and tick rethrows it.
            CompoundTag copy = ContraptionBlueprint.decode(Files.readAllBytes(Path.of("validation/large-contraption.nbt")));
            copy.putString("Name", "Thrust scale regression copy");
            // Paste point 20 blocks along +X and 25 up from the origin, converted from habitat
            // body coordinates to scene coordinates.
            Vector3d at = h.frame().bodyToScene(h.bodyPoint(source.offset(20, 25, 0)));
            // Only the first pasted sublevel is kept; it takes the scene body's orientation.
            ship = (ServerSubLevel) ContraptionCopies.paste(p, copy, new ContraptionCopies.Placement(at, new Quaterniond(h.scene().body().logicalPose().orientation()))).getFirst();
            started = l.getGameTime(); stage = 1;
            return;
        }
        if (stage == 1) {
            if (l.getGameTime() - started < 45) return;
            // Only thrusters whose FACING is UP count, and the ship must yield exactly six.
            for (PlotChunkHolder ch : ship.getPlot().getLoadedChunks()) for (BlockEntity be : ch.getChunk().getBlockEntities().values()) if (be instanceof AbstractThrusterBlockEntity e && e.getBlockState().getValue(BlockStateProperties.FACING) == Direction.UP) engines.add(e);
            check(engines.size() == 6, "Copied rocket engines missing");
            // Peripheral mode with digital input 0.5 is the half throttle that verifyThrustUnits
            // measures; tick applies it right away.
            for (AbstractThrusterBlockEntity e : engines) { e.setControlMode(AbstractThrusterBlockEntity.ControlMode.PERIPHERAL); e.setDigitalInput(.5f); e.tick(); }
            started = l.getGameTime(); stage = 8; return;
        }
        if (stage == 8) {
            if (l.getGameTime() - started < 10) return;
            verifyThrustUnits();
            // Dropping the input to 0 and ticking once must bring each engine's thrust to zero.
            for (AbstractThrusterBlockEntity e : engines) { e.setDigitalInput(0); e.tick(); check(e.getCurrentThrust() == 0, "Creative engine does not stop with throttle"); }
            // Yaw 180 points the camera at the operator placed in stage 0, so scan targets them.
            camera.aim(180, 0);
            WirelessCameraEvents.open(p, monitor);
            WirelessCameraEvents.scan(p, 1);
            // The record is keyed by PlayerScans.id of the operator; its Scan compound is copied
            // for the client screen.
            CompoundTag record = DiscoveryData.get(p).record(PlayerScans.id(p));
            check(!record.isEmpty(), "Advanced camera cannot scan its operator");
            selfScan = record.getCompound("Scan").copy();
            check(selfScan.getBoolean("PlayerRecord"), "Self scan did not create a player record");
            // Hands over to the client, which waits in stage 2 until the camera view is ready.
            stage = 2;
            return;
        }
        if (stage == 5) {
            // The server camera's zoom must have followed the client back under 1.02.
            check(camera.zoom() < 1.02, "Server lens did not follow operator's returned zoom");
            // A save and load into a fresh block entity must keep zoom 12, base FOV 90 and aspect
            // 1.5.
            camera.optics(12, 90, 1.5f);
            CompoundTag saved = camera.saveWithoutMetadata(l.registryAccess());
            AdvancedCameraBlockEntity loaded = new AdvancedCameraBlockEntity(camera.getBlockPos(), camera.getBlockState());
            loaded.loadAdditional(saved, l.registryAccess());
            check(loaded.zoom() == 12 && loaded.baseFov() == 90 && loaded.aspect() == 1.5f, "Lens lost zoom on reload");
            // Once this close reaches the client, stage 6 can proceed.
            WirelessCameraEvents.close(p);
            stage = 6;
        }
    }

    /**
     * Checks bomb placement against each face, wrench rotation of each state, and shift-wrench
     * pickup, all at pos.
     */
    private static void testBomb(ServerPlayer p, BlockPos pos) {
        ServerLevel l = p.serverLevel(); AntimatterBombBlock block = (AntimatterBombBlock) ModBlocks.ANTIMATTER_BOMB.get();
        check(block.getStateDefinition().getPossibleStates().size() == 24, "Bomb missing mounting states");
        for (Direction face : Direction.values()) {
            // Clicks the face of the neighbour on the opposite side; the placed FACING must equal
            // the clicked face.
            BlockHitResult hit = new BlockHitResult(Vec3.atCenterOf(pos.relative(face.getOpposite())), face, pos.relative(face.getOpposite()), false);
            BlockPlaceContext context = new BlockPlaceContext(p, InteractionHand.MAIN_HAND, new ItemStack(block), hit);
            check(block.getStateForPlacement(context).getValue(BlockStateProperties.FACING) == face, "Bomb placement lost face " + face);
        }
        // The entity is captured once; each wrench turn must keep this exact instance.
        l.setBlock(pos, block.defaultBlockState(), 3); BlockEntity be = l.getBlockEntity(pos);
        // 24 states times 6 axes give 144 turns; each first resets the block to state so the
        // result can be compared with getRotatedBlockState of that state.
        for (BlockState state : block.getStateDefinition().getPossibleStates()) for (Direction axis : Direction.values()) {
            l.setBlock(pos, state, 3); BlockHitResult hit = new BlockHitResult(Vec3.atCenterOf(pos), axis, pos, false);
            UseOnContext context = new UseOnContext(l, p, InteractionHand.MAIN_HAND, AllItems.WRENCH.asStack(), hit);
            block.onWrenched(state, context);
            check(l.getBlockState(pos).equals(block.getRotatedBlockState(state, axis)), "Wrench rotation failed");
            check(l.getBlockEntity(pos) == be, "Wrench replaced the bomb entity");
        }
        UseOnContext context = new UseOnContext(l, p, InteractionHand.MAIN_HAND, AllItems.WRENCH.asStack(), new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false));
        block.onSneakWrenched(l.getBlockState(pos), context); check(l.getBlockState(pos).isAir(), "Shift wrench did not pick up bomb");
    }

    /**
     * Spawns a second server player 4 blocks toward -Z from owner and scans it with the handheld
     * scanner; the subject is discarded in finally.
     */
    private static void testPlayers(ServerPlayer owner, Vec3 cameraEye) {
        ServerLevel l = owner.serverLevel();
        ServerPlayer subject = new ServerPlayer(l.getServer(), l, new GameProfile(UUID.randomUUID(), "ScannedExplorer"), ClientInformation.createDefault());
        // Gives the constructed player a packet listener built on a new server-bound Connection.
        subject.connection = new ServerGamePacketListenerImpl(l.getServer(), new Connection(PacketFlow.SERVERBOUND), subject, CommonListenerCookie.createInitial(subject.getGameProfile(), false));
        Vec3 at = owner.position().add(0, 0, -4); subject.moveTo(at.x, at.y, at.z, 0, 0); l.addFreshEntity(subject);
        try {
            // Yaw 180 faces -Z, toward the subject.
            owner.setYRot(180); owner.setXRot(0); check(AlienScannerItem.target(owner) == subject, "Handheld scanner cannot target another player");
            ItemStack stack = new ItemStack(ModItems.ALIEN_SCANNER.get());
            owner.setItemInHand(InteractionHand.MAIN_HAND, stack);
            // Calling use and then finishUsingItem completes the scan in one step instead of
            // holding the item for its use time.
            ModItems.ALIEN_SCANNER.get().use(l, owner, InteractionHand.MAIN_HAND);
            ModItems.ALIEN_SCANNER.get().finishUsingItem(stack, l, owner);
            CompoundTag record = DiscoveryData.get(owner).record(PlayerScans.id(subject));
            check(!record.isEmpty() && record.getString("Category").equals("player"), "Other-player scan did not complete");
            owner.closeContainer(); owner.stopUsingItem();
            // A FakePlayer must not count as scannable.
            FakePlayer camera = FakePlayerFactory.getMinecraft(l); check(!PlayerScans.scannable(camera), "Camera observer became a scannable player");
        } finally { subject.discard(); }
    }

    /**
     * Compares each engine's physics tick with Propulsion's own force sample at dt 0.05, expecting
     * its impulse divided by THRUST_UNITS_PER_KN and the matching torque about the centre of mass.
     */
    private static void verifyThrustUnits() throws Exception {
        QueuedForceGroup thrust = ship.getOrCreateQueuedForceGroup(ForceGroups.REGISTRY.get(ResourceLocation.parse("sable:propulsion")));
        // Snapshot of the ship's queued propulsion force and torque, restored in finally so the
        // per-engine resets leave the ship's totals as they were.
        ForceTotal total = thrust.getForceTotal(); Vector3d force = new Vector3d(total.getLocalForce()), torque = new Vector3d(total.getLocalTorque());
        double scale = PropulsionConfig.THRUST_UNITS_PER_KN.get();
        try {
            for (AbstractThrusterBlockEntity engine : engines) {
                ThrusterForceProvider.ForceSample sample = ThrusterForceProvider.createSample(engine, .05);
                // For example, a scale of 10 and a sample impulse of length 500 give an expected
                // force of length 50.
                Vector3d expectedImpulse = new Vector3d(sample.impulseLocal()).div(scale);
                check(expectedImpulse.length() > 0, "Native engine was not powered");
                // Reset so the total after the tick holds only this engine's contribution.
                total.reset();
                engine.sable$physicsTick(ship, RigidBodyHandle.of(ship), .05);
                // The tolerance is relative above length 1: an expected length of 2000 allows
                // 0.002, while lengths below 1 allow 1e-6.
                check(total.getLocalForce().distance(expectedImpulse) < 1e-6 * Math.max(1, expectedImpulse.length()), "Native engine gained an extra thrust multiplier: " + total.getLocalForce() + " expected " + expectedImpulse);
                Vector3d arm = new Vector3d(sample.pointLocal()).sub(ship.getMassTracker().getCenterOfMass());
                // Torque is arm × impulse, with the arm from the centre of mass to the nozzle
                // point.
                Vector3d expectedTorque = arm.cross(expectedImpulse);
                check(total.getLocalTorque().distance(expectedTorque) < 1e-5 * Math.max(1, expectedTorque.length()), "Native nozzle torque was multiplied");
            }
        } finally { total.reset(); total.applyLinearAndAngularImpulse(force, torque); }
        StellarAscent.LOGGER.info("NATIVE THRUST SCALE PASSED: user's copied six-engine rocket matches Propulsion impulse and off-axis torque at half throttle; scale={}", scale);
    }

    /**
     * On the client, every bomb state needs a model other than the missing model, and each of the
     * four bomb textures exactly four unique animation frames.
     */
    private static void verifyModels(Minecraft mc) {
        AntimatterBombBlock block = (AntimatterBombBlock) ModBlocks.ANTIMATTER_BOMB.get();
        for (BlockState state : block.getStateDefinition().getPossibleStates())
            check(mc.getBlockRenderer().getBlockModel(state) != mc.getModelManager().getMissingModel(), "Bomb mounting model missing " + state);
        for (String name : List.of("antimatter_bomb_side", "antimatter_bomb_alternate", "antimatter_bomb_top", "antimatter_bomb_bottom")) {
            TextureAtlasSprite sprite = mc.getTextureAtlas(InventoryMenu.BLOCK_ATLAS).apply(ResourceLocation.fromNamespaceAndPath("stellarascent", "block/" + name));
            check(sprite.contents().getUniqueFrames().count() == 4, "Bomb face animation missing " + name);
        }
    }

    private EquipmentFollowupValidation() { }
}
