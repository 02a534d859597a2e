/*
 * Keeps the client side of a remote camera: the controlled session packet (pose) sent by the
 * server, and a separate monitor feed (passive). It answers the renderer's questions about
 * framing, frame packet, universe snapshot, position, rotation and zoom from whichever of these is
 * current. receive opens, updates or closes the session; opening hides the HUD and takes a held,
 * idle linked controller, and closing gives both back. tick sends mouse, zoom, fov and aspect
 * changes to the server as aim packets, handles the close key, and stops everything once the
 * player or level is gone. A passive draw is wrapped in beginPassive and endPassive, and while
 * passiveRendering is set the accessors read the passive feed instead of pose.
 */
package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.network.CameraAimPacket;
import com.obrolio.stellarascent.network.CameraMonitorFeedPacket;
import com.obrolio.stellarascent.network.HugeFramePacket;
import com.obrolio.stellarascent.network.UniversePacket;
import com.obrolio.stellarascent.network.WirelessCameraClosePacket;
import com.obrolio.stellarascent.network.WirelessCameraPacket;
import com.obrolio.stellarascent.physics.CameraOptics;
import com.obrolio.stellarascent.physics.PlanetBodyFrame;
import com.obrolio.stellarascent.universe.GalaxyCoordinates;
import com.obrolio.stellarascent.universe.UniverseRegistry;
import com.obrolio.stellarascent.world.huge.HugeSurfaceFrame;
import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.systems.RenderSystem;
import com.simibubi.create.AllItems;
import com.simibubi.create.content.redstone.link.controller.LinkedControllerClientHandler;

import dev.ryanhcode.sable.api.sublevel.ClientSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.Objects;
import java.util.UUID;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.joml.Quaterniond;
import org.joml.Quaternionf;
import org.joml.Vector3d;

/**
 * Subscribed on the mod bus for the client only, so register receives the key-mapping event.
 */
@EventBusSubscriber(modid = "stellarascent", value = Dist.CLIENT,
        bus = EventBusSubscriber.Bus.MOD)
public final class WirelessCameraClient {

    public static boolean advanced() {
        // The advanced pipeline only applies to the controlled session, never to a passive draw.
        return !passiveRendering && active() && pose.advanced();
    }

    /**
     * Bound by default to keysym code 297; tick reads its clicks only while a session is open.
     */
    public static final KeyMapping CLOSE = new KeyMapping(
            "key.stellarascent.close_camera", InputConstants.Type.KEYSYM,
            297, "key.categories.stellarascent");

    /** null when no camera session is open. */
    private static WirelessCameraPacket pose;
    /** Monitor feed, kept separate from {@link #pose}. */
    private static CameraMonitorFeedPacket passive;
    /**
     * Last sub-level resolved by body(UUID). It is returned when a later lookup for the same id
     * misses, and it is cleared when a session closes.
     */
    private static ClientSubLevel cachedBody;
    private static UUID cachedBodyId;
    /**
     * Counts ticks since the last session packet; tick caps it at 200, and receive and stop reset
     * it.
     */
    private static int age;
    /**
     * Mouse deltas gathered between ticks, already divided by zoom. tick sends them and then
     * zeroes them.
     */
    private static double mouseYaw, mousePitch;
    /** Last values sent to the server; -1 forces a resend. */
    private static double lastZoom = -1;
    /**
     * A change in fov or window aspect from these values also triggers an aim packet.
     */
    private static float lastFov, lastAspect;
    /**
     * previousHideGui holds the user's hideGui value from before the session forced it on.
     * restoreHud writes it back only while hudOverridden is set, so it is restored once.
     */
    private static boolean hudOverridden;
    private static boolean previousHideGui;
    private static boolean rendering;
    /**
     * Set only when receive toggled the linked controller, so releaseController never toggles a
     * controller the user turned on.
     */
    private static boolean controllerOwned;
    /** True while a passive feed is being drawn; framing, frame, cosmos and
     *  position then read the passive feed instead of the controlled session. */
    private static boolean passiveRendering;

    /** Camera id of the feed being rendered: the passive camera during a
     *  passive draw, otherwise the controlled session's. */
    static UUID viewCameraId() {
        // If passiveRendering is set but passive is null, this falls back to the controlled
        // session's id.
        return passiveRendering && passive != null ? passive.cameraId() : cameraId();
    }

    /** Whether the current render is the passive feed's framing. */
    static boolean passiveView() {
        return passiveRendering;
    }

    public static UUID cameraId() {
        return pose == null ? null : pose.cameraId();
    }

    public static boolean owns(UUID id) {
        // Only an advanced session claims a camera; a null id never matches.
        return pose != null && pose.advanced() && id != null && id.equals(pose.cameraId());
    }

    /**
     * An advanced session hands the raw deltas to the telescope. Otherwise any movement interrupts
     * surveyor tracking, and the deltas are scaled by 1/zoom, so at zoom 4 a yaw delta of 8 adds
     * 2.
     */
    public static void mouse(double yaw, double pitch) {
        if (advanced()) {
            StellarTelescope.remoteMouse(yaw, pitch);
            return;
        }
        if (yaw != 0 || pitch != 0) {
            SurveyorCameraClient.interrupt();
        }
        mouseYaw += yaw / RemoteCameraTools.zoom();
        mousePitch += pitch / RemoteCameraTools.zoom();
    }

    public static boolean watches(UUID session) {
        return pose != null && pose.frame() != null && pose.frame().session().equals(session);
    }

    public static void rendering(boolean value) {
        rendering = value;
    }

    static boolean rendering() {
        return rendering;
    }

    public static boolean renderScope() {
        // Requiring the render thread keeps calls from other threads out of camera rendering even
        // while the flag is set.
        return rendering && (pose != null || passiveRendering) && RenderSystem.isOnRenderThread();
    }

    public static boolean renderContext() {
        // frame(float) dereferences framePacket() and cosmos() without null checks, so call it
        // only while this holds.
        return renderScope()
                && (rendering && ready() && (pose != null || passiveRendering)
                        && framePacket() != null && cosmos() != null);
    }

    /** Key identifying whose view is being rendered. */
    static Object viewKey() {
        // The class object keys the controlled session, and it cannot equal any passive camera's
        // UUID.
        return passiveRendering && passive != null ? passive.cameraId() : WirelessCameraClient.class;
    }

    public static HugeFramePacket framePacket() {
        return passiveRendering && passive != null ? passive.frame()
                : pose == null ? null : pose.frame();
    }

    /** Universe snapshot of the feed being viewed; null outside rendering. */
    public static UniversePacket cosmos() {
        if (!rendering) return null;
        return passiveRendering && passive != null ? passive.cosmos()
                : pose == null ? null : pose.cosmos();
    }

    /**
     * Origin and orientation start as the packet's anchor and orientation. When the body is
     * loaded, they are replaced by the interpolated render pose of the body's plot origin. spin is
     * the inverse universe rotation times the packet orientation times the inverse patch-face
     * orientation.
     */
    public static HugeSurfaceFrame frame(float partial) {
        HugeFramePacket packet = framePacket();
        UniverseRegistry.Entry entry = UniverseRegistry.entry(packet.planet());
        ClientSubLevelContainer container = SubLevelContainer.getContainer(Minecraft.getInstance().level);
        SubLevel sub = container == null ? null : container.getSubLevel(packet.body());
        Vector3d origin = new Vector3d(packet.anchor().x, packet.anchor().y, packet.anchor().z);
        Quaterniond orientation = packet.orientation();
        if (sub instanceof ClientSubLevel body && !body.isRemoved()) {
            BlockPos plot = PlanetBodyFrame.toPlot(body, BlockPos.ZERO);
            origin = body.renderPose(partial).transformPosition(new Vector3d(plot.getX(), plot.getY(), plot.getZ()));
            orientation.set(body.renderPose(partial).orientation());
        }
        // Planet centre comes from the client universe, looked up through the packet planet's
        // registry entry.
        Vec3 center = ClientUniverse.body(entry.body());
        UniversePacket c = cosmos();
        Quaterniond spin = new Quaterniond(c.qx(), c.qy(), c.qz(), c.qw()).conjugate()
                .mul(packet.orientation()).mul(packet.patch().face().orientation().conjugate());
        return new HugeSurfaceFrame(packet.patch(), origin, orientation,
                new Vector3d(center.x, center.y, center.z), spin);
    }

    public static void receive(WirelessCameraPacket packet) {
        if (packet.cosmos() != null) {
            GalaxyCoordinates.install(packet.cosmos().seed(), packet.cosmos().coordinates());
        }
        // The session counts as opening only on the first active packet; later active packets just
        // replace pose.
        boolean opening = pose == null && packet.active();
        pose = packet.active() ? packet : null;
        age = 0;
        if (opening) {
            RemoteOpticalClient.open();
            RemoteCameraTools.open(packet.zoom());
            // -1 can never match a real zoom, so the next tick resends the aim.
            lastZoom = -1;
            // Close the surveyor screen when the camera opens.
            if (Minecraft.getInstance().screen instanceof AsteroidSurveyorScreen) {
                Minecraft.getInstance().setScreen(null);
            }
        }
        if (!packet.active()) {
            RemoteOpticalClient.reset();
            SurveyorCameraClient.reset();
            RemoteCameraTools.reset();
            lastZoom = -1;
            // Clears deltas gathered in the old session so they are not sent into a new one.
            mouseYaw = mousePitch = 0;
        }
        // Claim the linked controller only when it is held and idle.
        if (opening && Minecraft.getInstance().player != null
                && AllItems.LINKED_CONTROLLER.isIn(Minecraft.getInstance().player.getMainHandItem())
                && LinkedControllerClientHandler.MODE == LinkedControllerClientHandler.Mode.IDLE) {
            // The toggle runs only from IDLE, and controllerOwned records that this class made it.
            LinkedControllerClientHandler.toggle();
            controllerOwned = true;
        }
        // Drop the cached body once the session ends.
        if (pose == null) {
            cachedBody = null;
            cachedBodyId = null;
        }
        Minecraft mc = Minecraft.getInstance();
        // hideGui is saved once per session, so later packets don't overwrite the saved value with
        // the forced true.
        if (pose != null && !hudOverridden) {
            previousHideGui = mc.options.hideGui;
            hudOverridden = true;
            mc.options.hideGui = true;
        }
        if (pose == null) {
            releaseController();
            restoreHud();
        }
    }

    /** Stores a monitor feed; it takes no pose, controller or HUD state. */
    public static void receive(CameraMonitorFeedPacket packet) {
        if (packet.cosmos() != null) {
            GalaxyCoordinates.install(packet.cosmos().seed(), packet.cosmos().coordinates());
        }
        // Replaces any earlier feed; the controlled session is untouched.
        passive = packet;
    }

    /** Marks the start of a passive feed's draw: while it runs, the framing
     *  reads size/rotation off the passive channel. */
    public static void beginPassive(CameraMonitorFeedPacket packet) {
        passive = packet;
        passiveRendering = true;
        if (packet != null) {
            // Hands the feed's tracking to the surveyor client before rotationFor reads
            // SurveyorCameraClient.rotation().
            SurveyorCameraClient.feed(packet.tracking());
        }
    }

    public static void endPassive() {
        passiveRendering = false;
        passive = null;
    }

    /** World position of a passive feed's camera, following its body if any. */
    public static Vec3 positionFor(CameraMonitorFeedPacket packet, float partial) {
        // The packet position is body-local when the feed names a body. Without a resolvable body
        // it is returned unchanged as a world position.
        Vec3 p = packet.position();
        ClientSubLevel b = body(packet.bodyId());
        if (b == null) return p;
        Vector3d v = b.renderPose(partial).transformPosition(new Vector3d(p.x, p.y, p.z));
        return new Vec3(v.x, v.y, v.z);
    }

    public static Quaternionf rotationFor(CameraMonitorFeedPacket packet, float partial) {
        // The surveyor rotation is used only when this feed's tracking is active. Otherwise yaw
        // and pitch set the view and roll, in degrees, turns it about Z.
        Quaternionf tracking = packet.tracking() == null || !packet.tracking().active()
                ? null : SurveyorCameraClient.rotation();
        Quaternionf r = tracking == null
                ? CameraOptics.rotation(packet.yaw(), packet.pitch())
                .rotateZ((float) Math.toRadians(packet.roll()))
                : tracking;
        ClientSubLevel b = body(packet.bodyId());
        if (tracking != null) {
            // The surveyor is given the body's orientation (identity with no body) to interpret
            // its tracking.
            SurveyorCameraClient.orient(b == null ? new Quaterniond() : b.renderPose(partial).orientation());
        }
        // The body orientation is multiplied on the left, so the local view turns with the body.
        return b == null ? r : new Quaternionf(b.renderPose(partial).orientation()).mul(r);
    }

    public static void tick() {
        Minecraft mc = Minecraft.getInstance();
        double zoom = RemoteCameraTools.zoom();
        float fov = mc.options.fov().get().floatValue();
        // Math.max(1, height) avoids dividing by zero when the window height is 0.
        float aspect = (float) mc.getWindow().getWidth() / Math.max(1, mc.getWindow().getHeight());
        // No aim is sent while optical or surveyor tracking drives the view,
        // unless the zoom is overridden.
        boolean optical = RemoteOpticalClient.tick();
        // An aim goes out only when optical tracking is idle and surveyor tracking is off or zoom
        // is overridden. Zoom counts as changed when it moves more than 1e-4 of max(1, zoom): at
        // zoom 100 that is 0.01, and at zoom 0.5 it is 1e-4.
        if (active() && !optical && (!SurveyorCameraClient.tracking() || RemoteCameraTools.zoomOverridden()) && (mouseYaw != 0 || mousePitch != 0
                || Math.abs(zoom - lastZoom) > Math.max(1, zoom) * 1.0e-4
                || fov != lastFov || aspect != lastAspect)) {
            PacketDistributor.sendToServer(new CameraAimPacket((float) mouseYaw,
                    (float) mousePitch, zoom, fov, aspect,
                    mouseYaw != 0 || mousePitch != 0, RemoteCameraTools.zoomOverridden()));
            lastZoom = zoom;
            lastFov = fov;
            lastAspect = aspect;
        }
        // Deltas are zeroed every tick even when no aim was sent, so movement made while tracking
        // drives the view is dropped.
        mouseYaw = mousePitch = 0;
        if (mc.player == null || mc.level == null) {
            stop();
            return;
        }
        if (pose != null && CLOSE.consumeClick()) {
            // The server is told, and the local session stops at once without waiting for an
            // inactive packet.
            PacketDistributor.sendToServer(new WirelessCameraClosePacket());
            stop();
        }
        if (pose != null) {
            age = Math.min(age + 1, 200);
            // Each tick commits the session's frames while a frame packet is present.
            if (pose.frame() != null) HugeShipFrames.commit(pose.frame().session());
        }
    }

    @SubscribeEvent
    public static void register(RegisterKeyMappingsEvent event) {
        event.register(CLOSE);
    }

    private static ClientSubLevel body() {
        return body(pose == null ? null : pose.bodyId());
    }

    /**
     * Resolves a live, not removed client sub-level. A miss falls back to the cache only if the
     * cache holds the same id and is not removed. Every successful lookup overwrites the cache, so
     * passive and controlled lookups share it.
     */
    private static ClientSubLevel body(java.util.UUID id) {
        if (id == null || Minecraft.getInstance().level == null) return null;
        ClientSubLevelContainer container = SubLevelContainer.getContainer(Minecraft.getInstance().level);
        SubLevel body = container == null ? null : container.getSubLevel(id);
        if (body instanceof ClientSubLevel client && !body.isRemoved()) {
            cachedBody = client;
            cachedBodyId = id;
            return client;
        }
        return cachedBody != null && !cachedBody.isRemoved() && Objects.equals(cachedBodyId, id)
                ? cachedBody : null;
    }

    public static boolean active() {
        return pose != null && Minecraft.getInstance().player != null;
    }

    public static boolean ready() {
        // There are three cases: during a passive draw the feed decides; else a controlled session
        // needs a player and its body if it names one; else a stored feed is checked the same way.
        if (passiveRendering && passive != null) {
            return Minecraft.getInstance().player != null
                    && (passive.bodyId() == null || body(passive.bodyId()) != null);
        }
        if (pose != null) {
            return active() && (pose.bodyId() == null || body() != null);
        }
        CameraMonitorFeedPacket feed = passive;
        return feed != null
                && Minecraft.getInstance().player != null
                && (feed.bodyId() == null || body(feed.bodyId()) != null);
    }

    /** World position of the viewed camera, following its body between ticks. */
    public static Vec3 position(float partial) {
        if (passiveRendering && passive != null) return positionFor(passive, partial);
        // The controlled pose comes first, then the stored feed, and Vec3.ZERO when there is
        // neither.
        Vec3 p = pose != null ? pose.position()
                : passive == null ? Vec3.ZERO : passive.position();
        ClientSubLevel b = body(pose != null ? pose.bodyId()
                : passive == null ? null : passive.bodyId());
        if (b == null) return p;
        Vector3d v = b.renderPose(partial).transformPosition(new Vector3d(p.x, p.y, p.z));
        return new Vec3(v.x, v.y, v.z);
    }

    /** Orientation of the body carrying the feed being rendered. */
    static Quaterniond viewBodyRotation(float partial) {
        // With no body this is the identity, so a feed without a body keeps world-space
        // orientation.
        ClientSubLevel b = body(passiveRendering && passive != null ? passive.bodyId()
                : pose == null ? null : pose.bodyId());
        return b == null ? new Quaterniond() : new Quaterniond(b.renderPose(partial).orientation());
    }

    /** Orientation of the controlled session's body. */
    static Quaterniond bodyRotation(float partial) {
        ClientSubLevel b = body();
        return b == null ? new Quaterniond() : new Quaterniond(b.renderPose(partial).orientation());
    }

    /** Body-frame orientation composed into world space. */
    public static Quaternionf rotation(float partial) {
        if (passiveRendering && passive != null) return rotationFor(passive, partial);
        float yaw = pose != null ? pose.yaw() : passive == null ? 0 : passive.yaw();
        float pitch = pose != null ? pose.pitch() : passive == null ? 0 : passive.pitch();
        float roll = pose != null ? pose.roll() : passive == null ? 0 : passive.roll();
        // Unlike rotationFor, any non-null surveyor rotation is used here, whatever the pose's
        // tracking state.
        Quaternionf tracking = SurveyorCameraClient.rotation();
        Quaternionf rotation = tracking != null ? tracking : CameraOptics.rotation(yaw, pitch)
                .rotateZ((float) Math.toRadians(roll));
        ClientSubLevel b = body(pose != null ? pose.bodyId()
                : passive == null ? null : passive.bodyId());
        if (tracking != null) SurveyorCameraClient.orient(b == null ? new Quaterniond() : b.renderPose(partial).orientation());
        // Local view rotation composed after the body's orientation, or alone when there is no
        // body.
        Quaterniond normal = b == null ? new Quaterniond(rotation)
                : new Quaterniond(b.renderPose(partial).orientation()).mul(new Quaterniond(rotation));
        // An advanced controlled view outside portal rendering may be replaced by the optical
        // view; a null result keeps normal.
        if (advanced() && renderScope() && PortalViewClient.renderingPortal() == null) {
            Quaterniond q = RemoteOpticalClient.view(position(partial),
                    tracking == null ? normal : SurveyorCameraClient.sceneRotation(),
                    partial);
            if (q != null) {
                return new Quaternionf(q);
            }
        }
        return new Quaternionf(normal);
    }

    /** Zoom of the feed being rendered. */
    static double opticalZoom() {
        // Non-advanced controlled views always render at zoom 1.
        return passiveRendering && passive != null ? passive.zoom()
                : advanced() ? RemoteCameraTools.zoom() : 1;
    }

    /**
     * Clears both the session and the feed, then gives back the controller and HUD only if this
     * class took them.
     */
    public static void stop() {
        RemoteOpticalClient.reset();
        SurveyorCameraClient.reset();
        RemoteCameraTools.reset();
        lastZoom = -1;
        mouseYaw = mousePitch = 0;
        pose = null;
        passive = null;
        age = 0;
        releaseController();
        restoreHud();
    }

    private WirelessCameraClient() {}

    /** Only release a controller this class claimed. */
    private static void releaseController() {
        if (controllerOwned) {
            controllerOwned = false;
            // The controller is toggled back only if it is not already idle, so an extra toggle
            // can't switch it back on.
            if (LinkedControllerClientHandler.MODE != LinkedControllerClientHandler.Mode.IDLE) {
                LinkedControllerClientHandler.toggle();
            }
        }
    }

    private static void restoreHud() {
        if (!hudOverridden) {
            return;
        }
        Minecraft.getInstance().options.hideGui = previousHideGui;
        hudOverridden = false;
    }
}
