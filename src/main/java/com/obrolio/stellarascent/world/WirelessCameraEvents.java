/*
 * Handles the server side of wireless cameras, camera monitors and the asteroid surveyor's camera
 * view: linking a camera to a monitor, opening and closing a player's remote view, and streaming
 * camera poses to clients. Right-click events and the open methods create a Watch per viewing
 * player in WATCHERS. The server tick then refreshes device power, sends passive feeds from every
 * powered overworld monitor to nearby players, and republishes each active Watch through pose().
 * Sub-levels a view depends on are kept loaded by hold(), which records force-load tickets in
 * FORCED under a player or monitor key, and release() undoes them and ends that key's Watch.
 * Sounds near a watched camera are relayed to its viewers, and all static maps are cleared when
 * the server stops.
 */
package com.obrolio.stellarascent.world;

import com.obrolio.stellarascent.StellarAscent;
import com.obrolio.stellarascent.network.CameraMonitorFeedPacket;
import com.obrolio.stellarascent.network.CameraOpticalPacket;
import com.obrolio.stellarascent.network.CameraScanPacket;
import com.obrolio.stellarascent.network.HandheldCameraPacket;
import com.obrolio.stellarascent.network.HugeFramePacket;
import com.obrolio.stellarascent.network.UniversePacket;
import com.obrolio.stellarascent.network.WirelessCameraPacket;
import com.obrolio.stellarascent.physics.CameraOptics;
import com.obrolio.stellarascent.physics.DeviceWirePower;
import com.obrolio.stellarascent.universe.UniverseService;
import com.obrolio.stellarascent.world.discovery.CameraSurvey;
import com.obrolio.stellarascent.world.discovery.DiscoveryService;
import com.obrolio.stellarascent.world.huge.HugeWorldRuntime;
import com.mojang.authlib.GameProfile;
import com.mojang.serialization.Codec;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.ticket.SubLevelLoadingTicketType;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;

import gravitychanger.api.GravityChangerAPI;
import gravitychanger.util.RotationUtil;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSoundPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.common.util.FakePlayerFactory;
import net.neoforged.neoforge.event.PlayLevelSoundEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.joml.Vector3d;
import org.joml.Vector3dc;
import org.joml.Vector3f;

@EventBusSubscriber(modid = "stellarascent")
public final class WirelessCameraEvents {
    /**
     * Player persistent-data keys that remember the camera chosen with a sneak-click until a
     * sneak-click on a monitor consumes them; all four are removed after a successful link.
     */
    private static final String LINK_X = "StellarCameraLinkX";
    private static final String LINK_Y = "StellarCameraLinkY";
    private static final String LINK_Z = "StellarCameraLinkZ";
    private static final String LINK_BODY = "StellarCameraLinkBody";
    /**
     * One viewing session: where the monitor (or surveyor) and camera sit, which sub-levels
     * contain them, and pending operator drag that pose() consumes on the next publish.
     */
    private static final class Watch {
        final BlockPos monitor;
        final BlockPos camera;
        final UUID cameraId;
        final UUID monitorBodyId;
        /**
         * Not final because pose() overwrites it with the sub-level that currently holds the
         * camera or its handheld holder, so tracks() and later holds follow a camera that moves
         * between bodies.
         */
        UUID cameraBodyId;
        /**
         * Written by pose() with the terrain body of the camera's frame; tracks() checks it
         * alongside the camera body.
         */
        UUID terrainBodyId;
        final CameraAnchor anchor;
        /**
         * Degrees of drag added by aim() and zeroed by pose() or optical() once applied or
         * discarded.
         */
        float controlledYaw;
        float controlledPitch;
        boolean controlled;
        /**
         * Set only by openSurveyor(); makes poweredMonitor() check an AsteroidSurveyorBlockEntity
         * instead of a camera monitor.
         */
        boolean surveyor;

        Watch(BlockPos m, BlockPos c, UUID id, UUID monitorBody, UUID cameraBody, CameraAnchor anchor) {
            this.monitor = m; this.camera = c; this.cameraId = id;
            this.monitorBodyId = monitorBody; this.cameraBodyId = cameraBody; this.anchor = anchor;
        }

        BlockPos monitor() { return monitor; }
        BlockPos camera() { return camera; }
        UUID cameraId() { return cameraId; }
        UUID monitorBodyId() { return monitorBodyId; }
        UUID cameraBodyId() { return cameraBodyId; }
    }
    /**
     * Active remote views keyed by player UUID, so a player has at most one; entries leave only
     * through release().
     */
    private static final Map<UUID, Watch> WATCHERS = new HashMap<>();

    /**
     * Plain aim input: zoom 1, 70 degree field of view and a 16:9 aspect, treated as manual.
     */
    public static void aim(ServerPlayer player, float yaw, float pitch) {
        aim(player, yaw, pitch, 1.0D, 70.0F, 16.0F / 9.0F);
    }

    public static void aim(
            ServerPlayer player,
            float yaw,
            float pitch,
            double zoom,
            float fov,
            float aspect
    ) {
        aim(player, yaw, pitch, zoom, fov, aspect, true);
    }

    /**
     * Without an explicit flag, zoom changes are authorised exactly when the input is manual.
     */
    public static void aim(
            ServerPlayer player,
            float yaw,
            float pitch,
            double zoom,
            float fov,
            float aspect,
            boolean manual
    ) {
        aim(player, yaw, pitch, zoom, fov, aspect, manual, manual);
    }

    /**
     * Applies a viewer's look input. Non-finite angles are ignored; a watch whose monitor or
     * camera lost power, or whose camera is not loaded, is closed instead. While surveyor tracking
     * drives the camera and the input is not manual, only the lens is changed and rotation is left
     * alone; a manual input stops tracking and falls through to the drag accumulation below.
     */
    public static void aim(
            ServerPlayer player,
            float yaw,
            float pitch,
            double zoom,
            float fov,
            float aspect,
            boolean manual,
            boolean zoomAuthorized
    ) {
        if (!Float.isFinite(yaw) || !Float.isFinite(pitch)) return;
        Watch watch = WATCHERS.get(player.getUUID());
        if (watch == null) return;
        WirelessCameraBlockEntity endpoint =
                WirelessCameraBlockEntity.loaded(watch.cameraId());
        if (!poweredMonitor(player.serverLevel(), watch)
                || endpoint == null
                || !endpoint.refreshPower()) {
            close(player);
            return;
        }
        if (SurveyorCameraTracking.tracking(watch.cameraId()) && !manual) {
            if (zoomAuthorized) {
                SurveyorCameraTracking.lens(watch.cameraId(), zoom, fov, aspect);
            } else {
                // Without zoom authorisation the camera keeps its current zoom and only field of
                // view and aspect follow the client.
                endpoint.optics(endpoint.zoom(), fov, aspect);
            }
            return;
        }
        if (manual) SurveyorCameraTracking.stop(watch.cameraId());
        // Accumulate the operator's drag; pose() applies it on the next publish.
        watch.controlledYaw += Math.clamp(yaw, -180.0F, 180.0F) * 0.5F;
        // Each axis is clamped to plus or minus 180 and halved, so one packet adds at most 90
        // degrees: a pitch of 400 adds 90, a pitch of 10 adds 5.
        watch.controlledPitch += Math.clamp(pitch, -180.0F, 180.0F) * 0.5F;
        WirelessCameraBlockEntity camera =
                WirelessCameraBlockEntity.loaded(watch.cameraId());
        // Lens settings are stored only on advanced cameras; a basic camera keeps just the
        // rotation drag.
        if (camera != null && camera.advanced()) camera.optics(zoom, fov, aspect);
    }

    /**
     * Forwards an optical-tracking request to SurveyorCameraTracking, but only for an advanced
     * camera with a powered monitor and camera.
     */
    public static void optical(ServerPlayer player, CameraOpticalPacket packet) {
        Watch watch = WATCHERS.get(player.getUUID());
        if (watch == null || !packet.valid()) return;
        WirelessCameraBlockEntity endpoint =
                WirelessCameraBlockEntity.loaded(watch.cameraId());
        if (!(endpoint instanceof AdvancedCameraBlockEntity camera)
                || !poweredMonitor(player.serverLevel(), watch)
                || !camera.refreshPower()) return;
        // Pending manual drag is discarded so pose() does not add it on top of the tracking
        // request.
        watch.controlledPitch = 0F;
        watch.controlledYaw = 0F;
        SurveyorCameraTracking.optical(player, camera, packet);
    }

    public static void scan(ServerPlayer player, int zoom) {
        scan(player, new CameraScanPacket(zoom));
    }

    /**
     * Answers a scan request with one of the statuses "unavailable", "cooldown", "saved",
     * "aligning" or "no_target". A request naming another camera, or carrying an invalid view, is
     * refused before any power check.
     */
    public static void scan(ServerPlayer player, CameraScanPacket request) {
        int zoom = request.zoom();
        Watch watch = WATCHERS.get(player.getUUID());
        if (watch == null) { scanReply(player, null, "unavailable", ""); return; }
        if ((request.camera() != null && !request.camera().equals(watch.cameraId()))
                || (request.view() != null && !request.view().valid())) {
            scanReply(player, watch.cameraId(), "unavailable", ""); return;
        }
        WirelessCameraBlockEntity be = WirelessCameraBlockEntity.loaded(watch.cameraId());
        if (!poweredMonitor(player.serverLevel(), watch)
                || be == null || !be.refreshPower()
                || !be.advanced()
                || !(be.getLevel() instanceof ServerLevel level)) {
            scanReply(player, watch.cameraId(), "unavailable", ""); return;
        }
        // The cooldown lives in the player's persistent data: with the last stamp at tick 100, a
        // request at 115 gets "cooldown" and one at 120 proceeds.
        long now = level.getGameTime(); var data = player.getPersistentData();
        if (data.contains("CameraScanTick")
                && now - data.getLong("CameraScanTick") < 20L) {
            scanReply(player, watch.cameraId(), "cooldown", "");
            return;
        }
        // A view in the request must yield a tracking ray; without a view the ray may be null and
        // the camera's own pose is used.
        var aim = SurveyorCameraTracking.scanRay(watch.cameraId(), request.view());
        if (request.view() != null && aim == null) {
            scanReply(player, watch.cameraId(), "unavailable", "");
            return;
        }
        // Passing the player as operator means this pose also consumes pending drag and holds the
        // bodies under the player's key.
        PoseData cameraPose = pose(level, watch, player);
        if (cameraPose == null) { scanReply(player, watch.cameraId(), "unavailable", ""); return; }
        Vec3 origin = cameraPose.lens();
        // The camera looks along its local -Z axis rotated by the pose's yaw and pitch.
        Vector3f forward = CameraOptics.rotation(cameraPose.yaw(), cameraPose.pitch())
                .transform(new Vector3f(0.0F, 0.0F, -1.0F));
        SubLevel scene = Sable.HELPER.getContaining(be);
        // The pose lens is in the camera body's local coordinates, so it is moved into world space
        // before the fake player is placed.
        if (scene != null) {
            // Scan where the camera lens currently points, including its moving
            // subworld.
            origin = scene.logicalPose().transformPosition(origin);
            Vector3d direction = scene.logicalPose().orientation().transform(
                    new Vector3d(forward.x, forward.y, forward.z));
            forward.set((float) direction.x, (float) direction.y, (float) direction.z);
        }
        if (aim != null) {
            // A tracking ray replaces only the origin; the direction still comes from the pose,
            // and the ray itself goes to the survey below.
            origin = aim.lens();
        }
        // The profile is constant, so every scan asks the factory for the same named scanner
        // player.
        FakePlayer scanner = FakePlayerFactory.get(level,
                new GameProfile(UUID.fromString("728838bb-8ef6-4cd6-a472-63ce4d8ebdaf"),
                        "[Camera Scanner]"));
        // Yaw is atan2(-x, z) and pitch is minus asin(y): forward (0,0,1) gives yaw 0, (-1,0,0)
        // gives yaw 90, and (0,1,0) gives pitch -90, looking straight up. The clamp keeps float
        // drift from pushing asin outside its domain.
        float yaw = (float) Math.toDegrees(Math.atan2(-forward.x, forward.z));
        float pitch = (float) -Math.toDegrees(
                Math.asin(Math.clamp(forward.y, -1.0F, 1.0F)));
        // moveTo places the feet, so the eye height is subtracted to put the scanner's eyes at the
        // lens.
        scanner.moveTo(origin.x, origin.y - scanner.getEyeHeight(), origin.z, yaw, pitch);
        // The scanner is a fake player; stamp the scene it stands in (planet or
        // far-space transit) into its persistent data for the survey.
        var habitat = cameraPose.frame() == null ? null
                : HugeWorldRuntime.retainedHabitats(level).stream()
                        .filter(found -> found.id().equals(cameraPose.frame().session()))
                        .findFirst().orElse(null);
        // The tag holds only a Planet index when the camera has a frame, transit position and
        // orientation when only a universe snapshot exists, and nothing when neither is present.
        CompoundTag travel = new CompoundTag();
        if (cameraPose.frame() != null) travel.putInt("Planet", cameraPose.frame().planet());
        else if (cameraPose.cosmos() != null) {
            var cosmos = cameraPose.cosmos();
            travel.putBoolean("Transit", true);
            travel.putInt("System", cosmos.system());
            travel.putDouble("X", cosmos.x());
            travel.putDouble("Y", cosmos.y());
            travel.putDouble("Z", cosmos.z());
            // Negating x, y and z while keeping w stores the quaternion's conjugate, which for a
            // unit quaternion is the inverse rotation.
            travel.putDouble("QX", -cosmos.qx());
            travel.putDouble("QY", -cosmos.qy());
            travel.putDouble("QZ", -cosmos.qz());
            travel.putDouble("QW", cosmos.qw());
        }
        scanner.getPersistentData().put("StellarAscentUniverseTravel", travel);
        // Diagnostic output appears only when the JVM system property
        // stellarascent.hugeClientCamera is set to true.
        if (Boolean.getBoolean("stellarascent.hugeClientCamera")) {
            StellarAscent.LOGGER.info("CAMERA SCAN lens={} eye={} direction={} habitat={}",
                    origin, scanner.getEyePosition(), scanner.getLookAngle(),
                    habitat == null ? null : habitat.id());
        }
        // The survey runs through cameraSurvey for the camera's habitat; the zoom passed on is
        // clamped to the range 1 to 1,000,000,000, and a null name means nothing was saved.
        String name = HugeWorldRuntime.cameraSurvey(habitat, be.getBlockPos(), () -> CameraSurvey.record(
                player, scanner, Math.clamp(zoom, 1, 1_000_000_000), aim,
                () -> SurveyorCameraTracking.scan(
                        watch.cameraId(),
                        player,
                        request.view())));
        // A saved name wins; otherwise "aligning" while tracking still has a target, else
        // "no_target".
        String status = name != null ? "saved"
                : SurveyorCameraTracking.targeted(watch.cameraId()) ? "aligning" : "no_target";
        // An aligning reply does not stamp the cooldown, so the client can ask again on the next
        // tick while the camera turns.
        if (!status.equals("aligning")) data.putLong("CameraScanTick", now);
        scanReply(player, watch.cameraId(), status, name == null ? "" : name);
    }

    /**
     * Sends the scan result through DiscoveryService; the Camera key is left out only when there
     * is no watch to name.
     */
    private static void scanReply(ServerPlayer player, UUID camera, String status, String name) {
        CompoundTag nbt = new CompoundTag();
        if (camera != null) nbt.putUUID("Camera", camera);
        nbt.putString("Status", status);
        nbt.putString("Name", name);
        DiscoveryService.send(player, "camera_scan", nbt);
    }

    /**
     * Dropping the handheld record makes pose() use the placed block again instead of the player
     * who last carried this camera.
     */
    public static void placed(UUID endpoint) {
        if (endpoint != null) HANDHELD.remove(endpoint);
    }

    /**
     * Sub-levels force-loaded per key, where a key is a viewer's UUID or a monitor's
     * linkTicketKey; release() removes exactly these tickets.
     */
    private static final Map<UUID, List<ServerSubLevel>> FORCED = new HashMap<>();
    /**
     * Latest handheld report per camera id; tick is the server tick of the last active packet, and
     * tick() drops entries older than 40 ticks.
     */
    private record Handheld(UUID player, boolean thirdPerson, long tick) {}
    private static final Map<UUID, Handheld> HANDHELD = new HashMap<>();
    /**
     * Ticket type for the force-loads below, keyed by a UUID stored as its string form.
     */
    private static final SubLevelLoadingTicketType<UUID> CAMERA_TICKET = SubLevelLoadingTicketType.create(
                    ResourceLocation.fromNamespaceAndPath("stellarascent", "wireless_camera"),
                    Codec.STRING.xmap(UUID::fromString, UUID::toString));

    /**
     * Right-click handler for cameras and monitors. On a camera, a memory stick binds to it and a
     * sneak-click stores it as the pending link; on a monitor, a bound memory stick links, a
     * sneak-click with a pending selection links, and a plain click toggles the remote view.
     */
    @SubscribeEvent
    public static void use(PlayerInteractEvent.RightClickBlock event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        if (event.getHand() != InteractionHand.MAIN_HAND) return;
        if (DeviceInteractions.skipMenu(event)) return;
        ServerLevel level = player.serverLevel();
        BlockPos pos = event.getPos();
        BlockEntity be = find(level, pos);
        BlockState clickedState = level.getBlockState(pos);
        // Matching by block state as well lets a sneak-click record the position even when no
        // block entity was found there.
        if (be instanceof WirelessCameraBlockEntity
                || clickedState.is(ModBlocks.WIRELESS_CAMERA.get())
                || clickedState.is(ModBlocks.ADVANCED_CAMERA.get())) {
            ItemStack held = event.getItemStack();
            if (held.is(ModItems.CAMERA_SSD.get())
                    && be instanceof WirelessCameraBlockEntity cam) {
                // The containing body is stored so later lookups search that sub-level's plot
                // instead of the main level.
                UUID body = Sable.HELPER.getContaining(cam) instanceof ServerSubLevel s
                        ? s.getUniqueId() : null;
                CameraAnchor anchor = HugeWorldRuntime.cameraAnchor(cam);
                CameraSsdItem.bind(held, cam, body, anchor);
                player.sendSystemMessage(Component.literal(
                        "Camera Memory Stick bound. Right-click a monitor with this memory stick to connect it."));
                event.setCanceled(true);
                return;
            }
            // Without sneaking the click is left to the normal block interaction.
            if (!player.isShiftKeyDown()) return;
            player.getPersistentData().putInt(LINK_X, pos.getX());
            player.getPersistentData().putInt(LINK_Y, pos.getY());
            player.getPersistentData().putInt(LINK_Z, pos.getZ());
            // A stale body from an earlier selection is removed so a camera in the main level is
            // not looked for in an old sub-level.
            SubLevel body = be == null ? null : Sable.HELPER.getContaining(be);
            if (body instanceof ServerSubLevel s) {
                player.getPersistentData().putUUID(LINK_BODY, s.getUniqueId());
            } else {
                player.getPersistentData().remove(LINK_BODY);
            }
            player.sendSystemMessage(Component.literal(
                    "Camera selected. Sneak-right-click a camera monitor to link it."));
            event.setCanceled(true);
            return;
        }
        if (be instanceof CameraMonitorBlockEntity
                || clickedState.is(ModBlocks.CAMERA_MONITOR.get())) {
            if (be instanceof CameraMonitorBlockEntity display) {
                ItemStack held = event.getItemStack();
                if (held.is(ModItems.CAMERA_SSD.get())
                        && CameraSsdItem.bound(held)) {
                    UUID camera = CameraSsdItem.cameraId(held);
                    BlockPos cameraPos = CameraSsdItem.cameraPos(held);
                    if (camera != null && cameraPos != null) {
                        // The monitor's existing link tickets are dropped before relinking so the
                        // previous camera's bodies stop being held for it; the next passive feed
                        // tick holds the new ones.
                        release(linkTicketKey(level, display.getBlockPos()), level);
                        display.camera(cameraPos, camera, CameraSsdItem.cameraBody(held));
                        display.anchor(CameraSsdItem.anchor(held));
                        player.sendSystemMessage(Component.literal(
                                "Camera monitor linked. Supply live wire power to both "
                                        + "devices to view the feed."));
                    }
                    event.setCanceled(true);
                    return;
                }
                if (player.isShiftKeyDown() && player.getPersistentData().contains(LINK_X)) {
                    BlockPos camera = new BlockPos(
                            player.getPersistentData().getInt(LINK_X),
                            player.getPersistentData().getInt(LINK_Y),
                            player.getPersistentData().getInt(LINK_Z));
                    UUID sourceBody = player.getPersistentData().hasUUID(LINK_BODY)
                            ? player.getPersistentData().getUUID(LINK_BODY) : null;
                    // With a recorded body, find() looks only inside that sub-level and returns
                    // null if the camera is not there.
                    BlockEntity found = find(level, camera, sourceBody);
                    if (found instanceof WirelessCameraBlockEntity cam) {
                        UUID body = sourceBody;
                        // A selection made before the camera's body was known falls back to the
                        // sub-level that now contains it.
                        if (body == null && Sable.HELPER.getContaining(found)
                                instanceof ServerSubLevel subLevel) {
                            body = subLevel.getUniqueId();
                        }
                        release(linkTicketKey(level, display.getBlockPos()), level);
                        display.camera(camera, cam.endpoint(), body);
                        display.anchor(HugeWorldRuntime.cameraAnchor(cam));
                        player.getPersistentData().remove(LINK_X);
                        player.getPersistentData().remove(LINK_Y);
                        player.getPersistentData().remove(LINK_Z);
                        player.getPersistentData().remove(LINK_BODY);
                        player.sendSystemMessage(Component.literal(
                                "Camera monitor linked. Supply live wire power to both "
                                        + "devices; F8 closes the view."));
                    } else {
                        player.sendSystemMessage(Component.literal("That camera is no longer loaded."));
                    }
                    event.setCanceled(true);
                    return;
                }
                // Handle the click here so the vanilla block interaction does not
                // also run.
                event.setCanceled(true);
                // The event is already cancelled, so an unpowered monitor neither opens a view nor
                // falls through to vanilla handling.
                if (!display.refreshPower()) {
                    player.sendSystemMessage(Component.literal(
                            "Connect this Monitor to a live powered wire first."));
                    return;
                }
                long now = level.getGameTime();
                // Clicks within 6 game ticks of the last accepted one are ignored: accepted at
                // 100, ignored at 104, accepted at 106. The default makes a player's first click
                // always pass.
                if (now - LAST_USE.getOrDefault(player.getUUID(), -4611686018427387904L) < 6) return;
                LAST_USE.put(player.getUUID(), now);
                BlockPos camera = display.camera();
                if (camera == null) {
                    player.sendSystemMessage(Component.literal(
                            "Link a camera first: sneak-right-click camera, then this monitor."));
                    event.setCanceled(true);
                    return;
                }

                // The same click closes an open view or opens one, whichever monitor the player's
                // current watch came from.
                if (WATCHERS.containsKey(player.getUUID())) {
                    close(player);
                    player.sendSystemMessage(Component.literal("Remote camera view closed."));
                } else {
                    open(player, display);
                    // open() returns silently on failure, so the message depends on whether a
                    // watch was actually registered.
                    player.sendSystemMessage(Component.literal(WATCHERS.containsKey(player.getUUID())
                            ? "Connecting to live camera. F8 closes the view."
                            : "Camera unavailable. Supply live wire power to the camera and monitor."));
                }
            }
            return;
        }
    }

    /**
     * Starts a monitor view for the player. Any previous view is closed first so its tickets are
     * released. The camera id prefers a loaded camera's endpoint and otherwise uses the monitor's
     * stored id, so a view can start before the camera is loaded; both bodies are then held under
     * the player's key and a first pose is published at once.
     */
    public static void open(ServerPlayer player, CameraMonitorBlockEntity monitor) {
        close(player);
        // Opening needs fresh power; the watcher starts from the monitor's
        // stored link even when the camera itself is not loaded yet.
        if (monitor.camera() == null || !monitor.refreshPower()) return;
        ServerLevel level = player.serverLevel();
        BlockEntity camera = find(level, monitor.camera(), monitor.cameraBodyId());
        UUID id = camera instanceof WirelessCameraBlockEntity endpoint
                ? endpoint.endpoint() : monitor.cameraId();
        UUID monitorBody = Sable.HELPER.getContaining(monitor)
                instanceof ServerSubLevel s ? s.getUniqueId() : null;
        UUID cameraBody = monitor.cameraBodyId();
        if (cameraBody == null && camera != null
                && Sable.HELPER.getContaining(camera) instanceof ServerSubLevel s) {
            cameraBody = s.getUniqueId();
        }
        // An anchor missing on an older link is filled in from the loaded camera and saved on the
        // monitor.
        if (monitor.anchor() == null && camera instanceof WirelessCameraBlockEntity loaded) {
            monitor.anchor(HugeWorldRuntime.cameraAnchor(loaded));
        }
        Watch watch = new Watch(monitor.getBlockPos(), monitor.camera(), id,
                monitorBody, cameraBody, monitor.anchor());
        WATCHERS.put(player.getUUID(), watch);
        hold(player.getUUID(), level, monitorBody);
        hold(player.getUUID(), level, watch.cameraBodyId());
        publish(player, level, watch);
    }

    /**
     * Starts the surveyor's camera view without checking power here; the publish at the end runs
     * poweredMonitor(), which for a surveyor watch requires the surveyor's power and a tracking
     * connection, and closes the view if either fails.
     */
    public static void openSurveyor(
            ServerPlayer player,
            AsteroidSurveyorBlockEntity surveyor,
            AdvancedCameraBlockEntity camera
    ) {
        close(player);
        SubLevel monitorBody = Sable.HELPER.getContaining(surveyor);
        SubLevel cameraBody = Sable.HELPER.getContaining(camera);
        Watch watch = new Watch(surveyor.getBlockPos(),
                camera.getBlockPos(), camera.endpoint(),
                monitorBody == null ? null : monitorBody.getUniqueId(),
                cameraBody == null ? null : cameraBody.getUniqueId(),
                HugeWorldRuntime.cameraAnchor(camera));
        // Must be set before publish(), because poweredMonitor() picks the surveyor check from
        // this flag.
        watch.surveyor = true;
        WATCHERS.put(player.getUUID(), watch);
        hold(player.getUUID(), player.serverLevel(), watch.monitorBodyId());
        hold(player.getUUID(), player.serverLevel(), watch.cameraBodyId());
        publish(player, player.serverLevel(), watch);
    }

    /**
     * Per-tick order: refresh power, advance tracking, prune handheld reports, retain camera
     * bodies every 10 ticks, then on even ticks send passive monitor feeds and republish every
     * active view.
     */
    @SubscribeEvent
    public static void tick(ServerTickEvent.Post event) {
        // Refresh the wire power of every loaded camera and monitor each tick.
        for (WirelessCameraBlockEntity camera : WirelessCameraBlockEntity.loadedAll()) {
            camera.refreshPower();
        }
        for (CameraMonitorBlockEntity display : CameraMonitorBlockEntity.loadedAll()) {
            display.refreshPower();
        }
        SurveyorCameraTracking.tick();
        // A handheld report is dropped once its player is offline, more than 40 ticks have passed
        // since the last active packet, or the player no longer carries that camera.
        HANDHELD.entrySet().removeIf(entry -> {
            final var viewer = event.getServer().getPlayerList().getPlayer(entry.getValue().player());
            return viewer == null || event.getServer().getTickCount() - entry.getValue().tick() > 40
                    || !holdsCamera(viewer, entry.getKey());
        });
        // Every 10 ticks, keep the sub-levels of powered overworld cameras retained.
        if (event.getServer().getTickCount() % 10 == 0) {
            for (WirelessCameraBlockEntity camera : WirelessCameraBlockEntity.loadedAll()) {
                if (camera.powered()
                        && camera.getLevel() == event.getServer().overworld()
                        && Sable.HELPER.getContaining(camera) instanceof ServerSubLevel body
                        && !body.isRemoved()) {
                    HugeWorldRuntime.retainCamera(body);
                }
            }
        }
        // Odd ticks stop here, so feeds and views update every other tick.
        if (event.getServer().getTickCount() % 2 != 0) return;
        // Both the passive feeds and the active views below are computed against the overworld.
        ServerLevel level = event.getServer().overworld();
        // Send the passive feed of every linked monitor to nearby players.
        for (CameraMonitorBlockEntity display : CameraMonitorBlockEntity.loadedAll()) {
            if (display.getLevel() != level || display.camera() == null
                    || display.cameraId() == null) continue;
            // The monitor's world position is its block centre moved by its sub-level pose and
            // projected out of the sub-level, so distance checks compare against player positions.
            Vec3 monitorPos = Vec3.atCenterOf(display.getBlockPos());
            SubLevel monitorBody = Sable.HELPER.getContaining(display);
            if (monitorBody != null) monitorPos = monitorBody.logicalPose().transformPosition(monitorPos);
            monitorPos = Sable.HELPER.projectOutOfSubLevel(level, monitorPos);
            // The key is derived from dimension and position, so the same monitor gets the same
            // key every tick and repeated holds add no duplicate tickets.
            UUID ticketKey = linkTicketKey(level, display.getBlockPos());
            if (!display.powered()) {
                release(ticketKey, level);
                continue;
            }
            WirelessCameraBlockEntity powerEndpoint =
                    WirelessCameraBlockEntity.loaded(display.cameraId());
            // A loaded but unpowered camera releases the monitor's holds; a camera that is not
            // loaded keeps its stored body held so it can load.
            if (powerEndpoint != null && !powerEndpoint.powered()) {
                release(ticketKey, level);
            } else {
                hold(ticketKey, level, display.cameraBodyId());
                WirelessCameraBlockEntity endpoint =
                        WirelessCameraBlockEntity.loaded(display.cameraId());
                if (endpoint != null
                        && Sable.HELPER.getContaining(endpoint) instanceof ServerSubLevel body) {
                    HugeFramePacket frame = HugeWorldRuntime.cameraFrame(body);
                    if (frame != null) hold(ticketKey, level, frame.body());
                }
            }
            // A throwaway watch is built for the feed and never stored; publishPassive passes no
            // operator, so it consumes no drag and adds no player tickets.
            Watch watch = new Watch(display.getBlockPos(), display.camera(), display.cameraId(),
                    monitorBody instanceof ServerSubLevel s ? s.getUniqueId() : null,
                    display.cameraBodyId(), display.anchor());
            for (ServerPlayer player : level.players()) {
                // Players within 192 blocks receive the feed; the comparison is on squared
                // distance, 36864.
                if (player.position().distanceToSqr(monitorPos) < 192.0D * 192.0D)
                    publishPassive(player, level, watch);
            }
        }
        // The entries are copied because release(), directly or through publish(), removes entries
        // from WATCHERS during the loop.
        for (Map.Entry<UUID, Watch> entry : List.copyOf(WATCHERS.entrySet())) {
            ServerPlayer player = level.getServer().getPlayerList().getPlayer(entry.getKey());
            if (player == null || player.isRemoved()) {
                release(entry.getKey(), level);
                continue;
            }
            Watch watch = entry.getValue();
            find(level, watch.monitor(), watch.monitorBodyId());
            // An unpowered or relinked monitor ends the view and tells the client it is inactive.
            if (!poweredMonitor(level, watch)) {
                release(entry.getKey(), level);
                PacketDistributor.sendToPlayer(player,
                        new WirelessCameraPacket(false, Vec3.ZERO, 0, 0, null));
                continue;
            }
            publish(player, level, watch);
        }
    }

    /**
     * Sends the active view's pose, or an inactive packet after releasing the viewer when no pose
     * can be built; a tracking packet follows whenever the watch has a camera id.
     */
    private static void publish(ServerPlayer player, ServerLevel level, Watch watch) {
        PoseData pose = pose(level, watch, player);
        if (pose == null) {
            release(player.getUUID(), level);
            PacketDistributor.sendToPlayer(player,
                    new WirelessCameraPacket(false, Vec3.ZERO, 0, 0, null));
            return;
        }
        PacketDistributor.sendToPlayer(player, new WirelessCameraPacket(
                true, pose.lens(), pose.yaw(), pose.pitch(), pose.roll(), pose.cameraBody(),
                pose.frame(), pose.cosmos(),
                WirelessCameraBlockEntity.loaded(watch.cameraId()) != null
                        && WirelessCameraBlockEntity.loaded(watch.cameraId()).advanced(),
                pose.zoom(), pose.baseFov(), pose.aspect(), watch.cameraId()));
        if (watch.cameraId() != null) {
            PacketDistributor.sendToPlayer(player,
                    SurveyorCameraTracking.packet(watch.cameraId()));
        }
    }

    /**
     * Accepts handheld reports only from a player carrying a camera item with the same id; an
     * active report refreshes the tick stamp that keeps the entry alive.
     */
    public static void handheld(ServerPlayer player, HandheldCameraPacket packet) {
        if (packet.cameraId() == null || !holdsCamera(player, packet.cameraId())) return;
        if (packet.active()) {
            HANDHELD.put(packet.cameraId(), new Handheld(
                    player.getUUID(), packet.thirdPerson(), player.getServer().getTickCount()));
        } else {
            HANDHELD.remove(packet.cameraId());
        }
    }

    /**
     * Sneak-right-clicking a camera item in the main hand ejects a new memory stick carrying the
     * camera's link; it goes into the inventory or drops at the player when there is no room, and
     * the use is cancelled in every outcome.
     */
    @SubscribeEvent
    public static void useItem(PlayerInteractEvent.RightClickItem event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        if (event.getHand() != InteractionHand.MAIN_HAND || !player.isShiftKeyDown()) return;
        ItemStack camera = event.getItemStack();
        if (!isCameraItem(camera)) return;
        ItemStack ssd = new ItemStack(ModItems.CAMERA_SSD.get());
        if (!CameraSsdItem.copyFromCameraStack(camera, ssd)) {
            player.sendSystemMessage(Component.literal(
                    "This camera has no linked memory stick yet."));
            event.setCanceled(true);
            return;
        }
        if (!player.getInventory().add(ssd)) player.drop(ssd, false);
        player.sendSystemMessage(Component.literal(
                "Camera Memory Stick ejected. Right-click a monitor with it to link the live feed."));
        event.setCanceled(true);
    }

    /**
     * Builds a passive pose with no operator; on failure an inactive feed packet with the camera
     * id lets the client blank that monitor.
     */
    private static void publishPassive(ServerPlayer player, ServerLevel level, Watch watch) {
        PoseData pose = pose(level, watch, null);
        if (pose == null) {
            PacketDistributor.sendToPlayer(player,
                    new CameraMonitorFeedPacket(watch.cameraId(), Vec3.ZERO, 0, 0, 0, null, null, null, false));
            return;
        }
        PacketDistributor.sendToPlayer(player,
                new CameraMonitorFeedPacket(watch.cameraId(), pose.lens(), pose.yaw(), pose.pitch(),
                        pose.roll(), pose.cameraBody(), pose.frame(), pose.cosmos(), true,
                        pose.zoom(), pose.baseFov(), pose.aspect(),
                        SurveyorCameraTracking.packet(watch.cameraId())));
    }

    /**
     * Lens, angles and up-roll of a camera; lens is in the coordinates of the body named by
     * cameraBody when one is set, and frame and cosmos place that body in the universe.
     */
    private record PoseData(
            Vec3 lens,
            float yaw,
            float pitch,
            float roll,
            UUID cameraBody,
            HugeFramePacket frame,
            UniversePacket cosmos,
            double zoom,
            float baseFov,
            float aspect
    ) {}

    /**
     * For a monitor, the check passes only after a fresh power refresh and while the monitor is
     * still linked to this watch's camera id, so relinking ends existing views at the next check.
     * For a surveyor, the surveyor must exist, not be removed, have DeviceWirePower.consume return
     * true, and still be connected to the camera in tracking.
     */
    private static boolean poweredMonitor(ServerLevel level, Watch watch) {
        BlockEntity source = find(level, watch.monitor(), watch.monitorBodyId());
        if (watch.surveyor) {
            return source instanceof AsteroidSurveyorBlockEntity surveyor
                    && !surveyor.isRemoved()
                    && DeviceWirePower.consume(surveyor, surveyor.power)
                    && SurveyorCameraTracking.connected(surveyor, watch.cameraId());
        }
        return source instanceof CameraMonitorBlockEntity monitor
                && monitor.refreshPower()
                && Objects.equals(monitor.cameraId(), watch.cameraId());
    }

    /**
     * Computes where a camera looks. A camera carried by a player takes its pose from that
     * player's eyes; otherwise the placed camera block is resolved and its facing, stored aim and
     * pending drag decide the pose. Returns null when the monitor or camera is unpowered or the
     * camera cannot be found.
     */
    private static PoseData pose(ServerLevel level, Watch watch, ServerPlayer operator) {
        if (!poweredMonitor(level, watch)) return null;
        Handheld held = HANDHELD.get(watch.cameraId());
        ServerPlayer holder = held == null ? null
                : level.getServer().getPlayerList().getPlayer(held.player());
        // The handheld source applies only while the recorded holder is online and still carries
        // the matching camera item.
        if (holder != null && holdsCamera(holder, watch.cameraId())) {
            Vec3 lens = holder.getEyePosition();
            Vec3 forward = holder.getLookAngle();
            // Up follows the holder's gravity direction, so roll stays correct when gravity is
            // turned.
            Vec3 up = RotationUtil.vecPlayerToWorld(new Vec3(
                    0.0D, 1.0D, 0.0D), GravityChangerAPI.getGravityDirection(holder));
            // Third person puts the lens 3 blocks ahead of the eyes looking back at the holder;
            // first person puts it 0.35 blocks ahead looking the same way.
            if (held.thirdPerson()) { lens = lens.add(forward.scale(3.0D)); forward = forward.scale(-1.0D); }
            else lens = lens.add(forward.scale(0.35D));
            HugeWorldRuntime.Habitat habitat = HugeWorldRuntime.habitat(holder);
            SubLevel body = Sable.HELPER.getContaining(holder);
            // A holder not inside a sub-level may still stand in a habitat scene, whose body is
            // used instead.
            if (body == null && habitat != null) body = habitat.scene().body();
            HugeFramePacket frame = body instanceof ServerSubLevel s
                    ? HugeWorldRuntime.cameraFrame(s) : null;
            UniversePacket cosmos = UniverseService.cameraSnapshot(level, frame, lens);
            UUID cameraBody = null;
            if (body instanceof ServerSubLevel s) {
                cameraBody = s.getUniqueId();
                watch.cameraBodyId = cameraBody;
                if (operator != null) hold(operator.getUUID(), level, cameraBody);
                // Position, forward and up are moved into the body's local frame so the client can
                // place them on the moving body.
                lens = s.logicalPose().transformPositionInverse(lens);
                Vector3d localForward = s.logicalPose().orientation().transformInverse(
                        new Vector3d(forward.x, forward.y, forward.z));
                forward = new Vec3(localForward.x, localForward.y, localForward.z);
                Vector3d localUp = s.logicalPose().orientation().transformInverse(
                        new Vector3d(up.x, up.y, up.z));
                up = new Vec3(localUp.x, localUp.y, localUp.z);
            }
            // Pitch uses atan2 against the horizontal length, so straight down, (0,-1,0), gives
            // atan2(-1,0) of -90 degrees, negated to 90.
            float yaw = (float) Math.toDegrees(Math.atan2(-forward.x, forward.z));
            float pitch = (float) -Math.toDegrees(Math.atan2(
                    forward.y, Math.hypot(forward.x, forward.z)));
            float roll = CameraOptics.roll(yaw, pitch, new Vector3f(
                    (float) up.x, (float) up.y, (float) up.z));
            // A handheld camera always reports zoom 1, a 70 degree field of view and 16:9.
            return new PoseData(lens, yaw, pitch, roll, cameraBody, frame, cosmos,
                    1.0D, 70.0F, 16.0F / 9.0F);
        }
        // Lookup order: the loaded camera by id, then the anchor's resolved camera, then, only
        // without an anchor, the block at the stored position whose endpoint matches.
        WirelessCameraBlockEntity lookup =
                WirelessCameraBlockEntity.loaded(watch.cameraId());
        if (lookup == null && watch.anchor != null) {
            lookup = HugeWorldRuntime.resolveCamera(level, watch.anchor);
        }
        if (lookup == null && watch.anchor == null) {
            BlockEntity found = find(level, watch.camera(), watch.cameraBodyId());
            if (found instanceof WirelessCameraBlockEntity cam
                    && Objects.equals(cam.endpoint(), watch.cameraId())) lookup = cam;
        }
        if (lookup == null || !Objects.equals(lookup.endpoint(), watch.cameraId())
                || !lookup.refreshPower()) return null;
        BlockPos cameraPos = lookup.getBlockPos();
        Vec3 c = Vec3.atCenterOf(cameraPos);
        SubLevel cameraBody = Sable.HELPER.getContaining(lookup);
        if (cameraBody instanceof ServerSubLevel s) {
            watch.cameraBodyId = s.getUniqueId();
            if (operator != null) hold(operator.getUUID(), level, s.getUniqueId());
        }
        // The base direction is the block's facing: south (0,0,1) gives yaw 0 and pitch 0, up
        // gives pitch -90, down gives pitch 90.
        Direction face = lookup.getBlockState().getValue(BlockStateProperties.FACING);
        Vector3d direction = new Vector3d(
                face.getStepX(), face.getStepY(), face.getStepZ()).normalize();
        float yaw = (float) Math.toDegrees(Math.atan2(-direction.x, direction.z));
        float pitch = (float) Math.toDegrees(
                -Math.asin(Math.clamp(direction.y, -1.0D, 1.0D)));
        if (lookup.advanced()) {
            // Keep the advanced camera's pitch within its allowed range.
            pitch = Math.clamp(pitch, -90.0F, 75.0F);
            // A stored aim replaces the facing-derived angles.
            if (lookup.aimed()) {
                yaw = lookup.aimYaw();
                pitch = lookup.aimPitch();
            }
            // Consume the active viewer's drag once as an incremental rotation.
            if (operator != null && WATCHERS.get(operator.getUUID()) == watch) {
                // Example: stored yaw 170 with 30 of drag wraps to -160; pitch 70 with 20 of drag
                // clamps to 75. Storing the result with lookup.aim keeps it for passive feeds and
                // later ticks.
                yaw = Mth.wrapDegrees(yaw + watch.controlledYaw);
                pitch = Math.clamp(pitch + watch.controlledPitch, -90.0F, 75.0F);
                watch.controlledYaw = 0.0F;
                watch.controlledPitch = 0.0F;
                lookup.aim(yaw, pitch);
            }
        }
        // Up comes from the block's facing and roll property; advanced cameras always report roll
        // 0.
        Direction upDirection = DirectionalDeviceBlock.up(face, lookup.getBlockState().getValue(
                DirectionalDeviceBlock.ROLL));
        float roll = lookup.advanced() ? 0.0F : CameraOptics.roll(yaw, pitch, new Vector3f(
                upDirection.getStepX(), upDirection.getStepY(), upDirection.getStepZ()));
        // Also hold the terrain body of the camera's frame.
        HugeFramePacket frame = cameraBody instanceof ServerSubLevel s
                ? HugeWorldRuntime.cameraFrame(s) : null;
        if (frame != null) {
            watch.terrainBodyId = frame.body();
            if (operator != null) hold(operator.getUUID(), level, frame.body());
        }
        if (lookup.advanced()) {
            // Advanced cameras recompute the direction from the final yaw and pitch so the lens
            // offset follows their aim.
            direction.set(CameraOptics.rotation(yaw, pitch).transform(
                    new Vector3f(0.0F, 0.0F, -1.0F)));
        }
        // Advanced lenses sit 1/16 block higher and 0.4 blocks out from the centre; basic ones
        // 0.75 out, so a basic camera facing east has its lens at the block centre plus (0.75, 0,
        // 0).
        if (lookup.advanced()) c = c.add(0.0D, 0.0625D, 0.0D);
        double outward = lookup.advanced() ? 0.4D : 0.75D;
        Vec3 lensVector = c.add(direction.x * outward,
                direction.y * outward, direction.z * outward);
        // The world-space lens is used only for the universe snapshot; the returned pose keeps the
        // body-local lens.
        Vec3 worldLens = cameraBody == null
                ? lensVector : cameraBody.logicalPose().transformPosition(lensVector);
        UniversePacket scene = UniverseService.cameraSnapshot(
                level, frame, worldLens);
        return new PoseData(lensVector, yaw, pitch, roll,
                cameraBody instanceof ServerSubLevel s ? s.getUniqueId() : watch.cameraBodyId(),
                frame, scene, lookup.zoom(), lookup.baseFov(), lookup.aspect());
    }

    private static float approachAngle(float current, float target, float maximumStep) {
        float delta = Mth.wrapDegrees(target - current);
        return current + Math.clamp(delta, -maximumStep, maximumStep);
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player)
            release(player.getUUID(), player.serverLevel());
    }

    /**
     * Does nothing when the player has no watch, so no inactive packet is sent to a player who was
     * not viewing.
     */
    public static void close(ServerPlayer player) {
        if (!WATCHERS.containsKey(player.getUUID())) return;
        release(player.getUUID(), player.serverLevel());
        PacketDistributor.sendToPlayer(player,
                new WirelessCameraPacket(false, Vec3.ZERO, 0, 0, null));
    }

    /**
     * The maps are static, so they are emptied to avoid carrying state into the next server
     * started in the same process.
     */
    @SubscribeEvent
    public static void stopped(ServerStoppedEvent event) {
        SurveyorCameraTracking.reset();
        WATCHERS.clear();
        FORCED.clear(); LAST_USE.clear();
        CameraMonitorBlockEntity.clearLoaded();
    }

    /**
     * Reports whether a body, identified by its origin lying within 0.001 blocks of bodyOrigin
     * (squared distance below 1e-6), belongs to a camera view relevant to the player: either a
     * powered monitor within 192 blocks or the player's own watch.
     */
    public static boolean tracks(ServerPlayer player, Vector3dc bodyOrigin) {
        ServerLevel level = player.serverLevel();
        // A body is tracked when a nearby powered monitor or the player's own
        // watch refers to it.
        for (CameraMonitorBlockEntity display : CameraMonitorBlockEntity.loadedAll()) {
            if (display.getLevel() != level || !display.powered()
                    || display.camera() == null || display.cameraId() == null) continue;
            Vec3 monitorPos = Vec3.atCenterOf(display.getBlockPos());
            SubLevel monitorBody = Sable.HELPER.getContaining(display);
            if (monitorBody != null) monitorPos = monitorBody.logicalPose().transformPosition(monitorPos);
            monitorPos = Sable.HELPER.projectOutOfSubLevel(level, monitorPos);
            if (player.position().distanceToSqr(monitorPos) > 192.0D * 192.0D) continue;
            WirelessCameraBlockEntity endpointEntity =
                    WirelessCameraBlockEntity.loaded(display.cameraId());
            // A loaded but unpowered camera contributes no bodies; an unloaded one still
            // contributes the monitor's stored body.
            if (endpointEntity != null && !endpointEntity.powered()) continue;
            SubLevel endpointBody = endpointEntity == null ? null
                    : Sable.HELPER.getContaining(endpointEntity);
            UUID[] bodies = {
                    display.cameraBodyId(),
                    endpointBody instanceof ServerSubLevel s ? s.getUniqueId() : null
            };
            if (endpointBody instanceof ServerSubLevel s) {
                HugeFramePacket frame = HugeWorldRuntime.cameraFrame(s);
                // With a frame, the list grows to the stored body, the camera's body and the
                // frame's terrain body.
                if (frame != null) bodies = new UUID[] { bodies[0], s.getUniqueId(), frame.body() };
            }
            ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
            if (container == null) continue;
            for (UUID id : bodies) {
                if (id == null) continue;
                SubLevel subLevel = container.getSubLevel(id);
                if (subLevel instanceof ServerSubLevel body && !body.isRemoved()
                        && body.logicalPose().position().distanceSquared(bodyOrigin) < 1.0E-6D) {
                    return true;
                }
            }
        }
        Watch watch = WATCHERS.get(player.getUUID());
        // The own-watch check needs a known camera body; a watch with only a terrain body returns
        // false here.
        if (watch == null || watch.cameraBodyId() == null) return false;
        ServerSubLevelContainer container = SubLevelContainer.getContainer(player.serverLevel());
        if (container == null) return false;
        for (UUID id : new UUID[] { watch.cameraBodyId, watch.terrainBodyId }) {
            if (id == null) continue;
            SubLevel subLevel = container.getSubLevel(id);
            if (subLevel instanceof ServerSubLevel sl && !sl.isRemoved()
                    && sl.logicalPose().position().distanceSquared(bodyOrigin) < 1.0E-6D)
                return true;
        }
        return false;
    }

    /**
     * True when the watched camera is loaded and powered, the monitor check passes, and the sound
     * source lies within range of the camera's world-space centre.
     */
    public static boolean hears(ServerPlayer player, Vec3 source, double range) {
        Watch watch = WATCHERS.get(player.getUUID());
        if (watch == null) return false;
        WirelessCameraBlockEntity camera =
                WirelessCameraBlockEntity.loaded(watch.cameraId);
        if (camera == null || !camera.powered()
                || !poweredMonitor(player.serverLevel(), watch)) return false;
        Vec3 cameraPos = Vec3.atCenterOf(camera.getBlockPos());
        SubLevel body = Sable.HELPER.getContaining(camera);
        if (body != null) cameraPos = body.logicalPose().transformPosition(cameraPos);
        return cameraPos.distanceToSqr(source) < range * range;
    }

    /**
     * Runs at the lowest priority so earlier listeners can cancel or change the sound first; it
     * relays sounds to watchers who are too far to hear them directly but whose camera is close
     * enough.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void audio(PlayLevelSoundEvent event) {
        if (event.isCanceled() || event.getSound() == null
                || !(event.getLevel() instanceof ServerLevel level)
                || WATCHERS.isEmpty()) return;
        Vec3 source = switch (event) {
            case PlayLevelSoundEvent.AtPosition position -> position.getPosition();
            case PlayLevelSoundEvent.AtEntity entity -> entity.getEntity().position();
            default -> null;
        };
        if (source == null) return;
        source = Sable.HELPER.projectOutOfSubLevel(level, source);
        // Range comes from the sound event and the final volume after other listeners changed it.
        double range = event.getSound().value().getRange(event.getNewVolume());
        for (UUID playerId : WATCHERS.keySet()) {
            ServerPlayer player = level.getServer().getPlayerList().getPlayer(playerId);
            // Players already within range are skipped because they receive the sound normally.
            if (player == null || player.serverLevel() != level
                    || player.position().distanceToSqr(source) <= range * range
                    || !hears(player, source, range)) continue;
            // The relayed sound plays at its original position with a fresh random seed.
            player.connection.send(new ClientboundSoundPacket(event.getSound(), event.getSource(),
                    source.x, source.y, source.z, event.getNewVolume(), event.getNewPitch(),
                    level.random.nextLong()));
        }
    }

    /**
     * Builds a name-based UUID from the dimension id and packed block position, giving each
     * monitor a stable ticket key that cannot equal a player's.
     */
    private static UUID linkTicketKey(ServerLevel level, BlockPos monitor) {
        return UUID.nameUUIDFromBytes((level.dimension().location() + ":"
                + monitor.asLong()).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Holds a body for a key: the body is retained on every call, but a force-load ticket is added
     * only the first time this key holds it. Missing ids, containers or sub-levels are ignored.
     */
    private static void hold(UUID key, ServerLevel level, UUID bodyId) {
        if (bodyId == null) return;
        ServerSubLevelContainer c = SubLevelContainer.getContainer(level);
        if (c == null) return;
        SubLevel subLevel = c.getSubLevel(bodyId);
        if (!(subLevel instanceof ServerSubLevel body)) return;
        HugeWorldRuntime.retainCamera(body);
        List<ServerSubLevel> held = FORCED.computeIfAbsent(key, ignored -> new ArrayList<>());
        if (!held.contains(body)) {
            c.addForceLoadTicket(body, CAMERA_TICKET, key);
            held.add(body);
        }
    }

    /**
     * Removes every ticket the key added, releases each body once, and ends any watch stored under
     * the same key.
     */
    private static void release(UUID key, ServerLevel level) {
        List<ServerSubLevel> held = FORCED.remove(key);
        if (held != null) {
            ServerSubLevelContainer c = SubLevelContainer.getContainer(level);
            if (c != null) for (ServerSubLevel body : held) {
                c.removeForceLoadTicket(body, CAMERA_TICKET, key);
                HugeWorldRuntime.releaseCamera(body);
            }
        }
        WATCHERS.remove(key);
    }

    /**
     * Game tick of each player's last accepted monitor click, used for the 6-tick debounce.
     */
    private static final Map<UUID, Long> LAST_USE = new HashMap<>();
    private static BlockEntity find(ServerLevel level, BlockPos pos) { return find(level, pos, null); }

    /**
     * Searches the main inventory and the offhand for a camera item whose stored id matches; other
     * slots are not checked.
     */
    private static boolean holdsCamera(ServerPlayer player, UUID id) {
        if (player == null || id == null) return false;
        for (ItemStack stack : player.getInventory().items) {
            if (isCameraItem(stack) && id.equals(CameraSsdItem.cameraId(stack))) return true;
        }
        return isCameraItem(player.getOffhandItem())
                && id.equals(CameraSsdItem.cameraId(player.getOffhandItem()));
    }

    private static boolean isCameraItem(ItemStack stack) {
        return stack.is(ModItems.WIRELESS_CAMERA.get())
                || stack.is(ModItems.ADVANCED_CAMERA.get());
    }

    /**
     * With a known body, only that sub-level's plot is searched and null is returned if the block
     * entity is not there. Without one, the main level is tried first, then every server
     * sub-level's plot in turn.
     */
    private static BlockEntity find(ServerLevel level, BlockPos pos, UUID knownBody) {
        ServerSubLevelContainer c = SubLevelContainer.getContainer(level);
        if (knownBody != null && c != null) {
            SubLevel known = c.getSubLevel(knownBody);
            if (known instanceof ServerSubLevel sl) {
                LevelChunk chunk = sl.getPlot().getChunk(sl.getPlot().toLocal(new ChunkPos(pos)));
                if (chunk != null) {
                    BlockEntity linked = chunk.getBlockEntity(pos);
                    if (linked != null) return linked;
                }
            }
        }
        if (knownBody != null) return null;
        // The chunk check keeps this lookup from loading chunks.
        BlockEntity normal = level.hasChunkAt(pos) ? level.getBlockEntity(pos) : null;
        if (normal != null) return normal;
        if (c == null) return null;
        for (SubLevel sl : c.getAllSubLevels()) if (sl instanceof ServerSubLevel s) {
            LevelChunk chunk = s.getPlot().getChunk(s.getPlot().toLocal(new ChunkPos(pos)));
            if (chunk != null) { BlockEntity be = chunk.getBlockEntity(pos); if (be != null) return be; }
        }
        return null;
    }
    private WirelessCameraEvents() {}
}
