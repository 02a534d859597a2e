/*
 * Keeps the latest feed packet per camera, renders each visible monitor's feed into its own
 * offscreen texture, and draws that texture as a quad on the monitor face. receive fills FEEDS.
 * render runs for each monitor block entity: it checks facing and line of sight, stamps the camera
 * as visible, and draws whatever its surface last held. At the AFTER_LEVEL stage, capture drops
 * visibility stamps older than 150 ms, picks one camera, and re-renders the level from that feed's
 * pose into its surface, saving and restoring projection, model-view, viewport and bound target.
 * While capturing is set, render draws nothing, and captureTarget and renderHeight report the feed
 * surface instead of the window.
 */
package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.StellarAscent;
import com.obrolio.stellarascent.network.CameraMonitorFeedPacket;
import com.obrolio.stellarascent.physics.CameraMagnification;
import com.obrolio.stellarascent.physics.CameraOptics;
import com.obrolio.stellarascent.world.CameraMonitorBlockEntity;
import com.obrolio.stellarascent.world.DirectionalDeviceBlock;
import com.obrolio.stellarascent.world.ModBlocks;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexSorting;

import java.io.IOException;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;
import org.joml.Matrix4fStack;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Renders camera feeds onto monitors. Monitors are captured in least-recently-updated order, one per frame at most.
 */
@EventBusSubscriber(value = Dist.CLIENT, modid = "stellarascent")
public final class CameraMonitorClient implements BlockEntityRenderer<CameraMonitorBlockEntity> {
    /**
     * Pixel size of every feed framebuffer; capture sets the viewport to it and renderHeight
     * reports FEED_HEIGHT during a capture.
     */
    private static final int FEED_WIDTH = 192;
    private static final int FEED_HEIGHT = 108;
    /**
     * Latest valid packet per camera id; an invalid packet removes its entry.
     */
    private static final Map<UUID, CameraMonitorFeedPacket> FEEDS = new HashMap<>();
    /**
     * One offscreen framebuffer and registered texture per camera id, created lazily by surface
     * and all released together when the level changes.
     */
    private static final Map<UUID, Surface> SURFACES = new HashMap<>();
    /**
     * Camera id to the nanoTime of the last render call that drew it; capture picks among these
     * ids by lastCapture, not by insertion order.
     */
    private static final Map<UUID, Long> VISIBLE = new LinkedHashMap<>();
    private static final MonitorCaptureBudget BUDGET = new MonitorCaptureBudget();
    /**
     * Level the current surfaces belong to, compared by identity in render.
     */
    private static Object feedLevel;
    private static final FeedCamera FEED_CAMERA = new FeedCamera();

    /**
     * Set only inside capture's try/finally; while it is set, render returns early and
     * captureTarget redirects to the feed surface.
     */
    private static boolean capturing;
    private static UUID captureId;
    /**
     * Counts captures whose renderLevel call returned without throwing.
     */
    static long completedCaptures;

    /**
     * Depth-enabled framebuffer of FEED_WIDTH by FEED_HEIGHT; lastCapture starts at 0 and is set
     * by capture's finally block.
     */
    private final static class Surface {
        final TextureTarget target = new TextureTarget(FEED_WIDTH, FEED_HEIGHT, true, Minecraft.ON_OSX);
        final ResourceLocation location;
        final TargetTexture texture;
        long lastCapture;

        Surface(UUID id) {
            target.setClearColor(0.015F, 0.04F, 0.06F, 1F);
            // The texture path is the UUID with its dashes removed, giving each camera a distinct
            // location under camera_feed/.
            location = ResourceLocation.fromNamespaceAndPath("stellarascent",
                    "camera_feed/" + id.toString().replace("-", ""));
            texture = new TargetTexture(target);
            Minecraft.getInstance().getTextureManager().register(location, texture);
        }
    }

    /**
     * Exposes the framebuffer's colour attachment as a texture; getId reads the id on every call
     * so it follows the target, while load and close do nothing and the buffers are destroyed
     * separately through the target.
     */
    private final static class TargetTexture extends AbstractTexture {
        private final TextureTarget target;
        TargetTexture(TextureTarget target) { this.target = target; }
        @Override public int getId() { return target.getColorTextureId(); }
        public void load(ResourceManager manager) throws IOException {}
        public void close() {}
    }

    /**
     * Camera whose position and orientation are set directly; the cast to PlanetCameraRayAccess
     * reaches the method that stores the orientation quaternion.
     */
    private static final class FeedCamera extends Camera {
        void configure(Vec3 position, Quaternionf orientation) {
            setPosition(position);
            ((PlanetCameraRayAccess) (Object) this).stellarAscent$orientation(orientation);
        }
    }

    static double feedFov(CameraMonitorFeedPacket feed) { return CameraMagnification.fov(feed.baseFov(), feed.zoom()); }
    static float feedAspect(CameraMonitorFeedPacket feed) { return CameraMagnification.aspect(feed.aspect()); }

    /**
     * Self-check over 24 orientations, each a step-scaled XYZ rotation combined with the fixed
     * lens rotation CameraOptics.rotation(37, -28). The camera's rotation must match each
     * orientation with |dot| ≥ 0.99999, which accepts q or -q. Its look and up vectors must equal
     * -Z and +Y rotated by that orientation within 1e-5. Any mismatch throws.
     */
    static void validatePose() {
        FeedCamera camera = new FeedCamera();
        for (int step = 0; step < 24; step++) {
            Quaternionf orientation = new Quaternionf()
                    .rotationXYZ(step * 0.23F, step * 0.41F, step * 0.17F)
                    .mul(CameraOptics.rotation(37F, -28F));
            camera.configure(new Vec3(10.0, 20.0, 30.0), orientation);
            if (Math.abs(camera.rotation().dot(orientation)) < 0.99999F
                    || camera.getLookVector().distance(new Vector3f(0F, 0F, -1F).rotate(orientation)) > 0.00001F
                    || camera.getUpVector().distance(new Vector3f(0F, 1F, 0F).rotate(orientation)) > 0.00001F)
                throw new IllegalStateException("Monitor camera lost ship orientation");
        }
        StellarAscent.LOGGER.info("MONITOR ORIENTATION PASSED: 24 combined ship and lens rotations");
    }

    @EventBusSubscriber(value = Dist.CLIENT, modid = "stellarascent", bus = EventBusSubscriber.Bus.MOD)
    public static final class ModBus {
        @SubscribeEvent
        public static void register(EntityRenderersEvent.RegisterRenderers event) {
            event.registerBlockEntityRenderer(ModBlocks.CAMERA_MONITOR_ENTITY.get(), CameraMonitorClient::new);
        }
    }

    /**
     * Holds no state; every monitor is served through the static maps.
     */
    public CameraMonitorClient(BlockEntityRendererProvider.Context ignored) { }

    public static void receive(CameraMonitorFeedPacket packet) {
        // An invalid packet removes the camera from both FEEDS and VISIBLE, so capture and render
        // stop using it; its surface stays in SURFACES.
        if (!packet.valid()) { FEEDS.remove(packet.cameraId()); VISIBLE.remove(packet.cameraId()); return; }
        FEEDS.put(packet.cameraId(), packet);
        if (packet.frame() != null) HugeShipFrames.commit(packet.frame().session());
    }
    static boolean liveFeed(UUID camera) { return FEEDS.containsKey(camera); }
    /**
     * Linear scan: true when any stored feed carries a frame whose session equals the given one.
     */
    public static boolean watches(UUID session) {
        return FEEDS.values().stream().anyMatch(packet -> packet.frame() != null
                && packet.frame().session().equals(session));
    }

    public static RenderTarget captureTarget(Minecraft minecraft) {
        // Outside a capture, or when the capturing camera has no surface, the main target is used.
        if (!capturing || captureId == null) return minecraft.getMainRenderTarget();
        Surface surface = SURFACES.get(captureId);
        return surface == null ? minecraft.getMainRenderTarget() : surface.target;
    }

    public static int renderHeight() { return capturing ? FEED_HEIGHT : Minecraft.getInstance().getWindow().getHeight(); }

    /**
     * Creates and registers the surface on first use; capture's lastCapture comparison also calls
     * this, so it can create surfaces too.
     */
    private static Surface surface(UUID id) { return SURFACES.computeIfAbsent(id, Surface::new); }

    @SubscribeEvent
    public static void capture(RenderLevelStageEvent event) {
        // The capturing check keeps the nested renderLevel pass, which fires these stage events
        // again, from starting a second capture.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL || capturing || VISIBLE.isEmpty()) return;

        long now = System.nanoTime();
        // Entries not refreshed by render within 150 ms are dropped; e.g. last seen at 1.00 s with
        // now at 1.20 s gives 200 ms, so the entry goes.
        VISIBLE.values().removeIf(seen -> now - seen > 150_000_000L);
        if (VISIBLE.isEmpty() || !BUDGET.ready(now)) return;

        // Once the pacing allows a capture at all, update the longest-unseen monitor rather than repeatedly serving
        // one favorite. A frame still performs only one capture.
        UUID id = VISIBLE.keySet().stream().min(Comparator.comparingLong(key -> surface(key).lastCapture)).orElseThrow();
        // The id is considered again only after render marks it visible once more.
        VISIBLE.remove(id);
        captureId = id;
        CameraMonitorFeedPacket feed = FEEDS.get(id);
        // A visible camera without a feed returns before the try, so no lastCapture update and no
        // budget charge happen.
        if (feed == null) { captureId = null; return; }

        Minecraft minecraft = Minecraft.getInstance();
        Surface surface = surface(id);
        capturing = true;
        // Saved so the finally block can put back the outer frame's wireless-camera rendering
        // flag, projection and vertex sorting.
        boolean outerAdaptation = WirelessCameraClient.rendering();
        Matrix4f outerProjection = new Matrix4f(RenderSystem.getProjectionMatrix());
        VertexSorting outerSorting = RenderSystem.getVertexSorting();
        // The feed is rendered with a clean model-view matrix; the previous one is restored afterwards.
        Matrix4fStack globalMatrices = RenderSystem.getModelViewStack();
        globalMatrices.pushMatrix();
        globalMatrices.identity();
        RenderSystem.applyModelViewMatrix();
        try {
            WirelessCameraClient.beginPassive(feed);
            WirelessCameraClient.rendering(true);
            // Returning here still runs finally, which restores state and updates lastCapture and
            // the budget, but completedCaptures is not incremented.
            if (!WirelessCameraClient.ready()) return;

            float partial = event.getPartialTick().getGameTimeDeltaPartialTick(false);
            // setup binds the camera to the current level and player; configure then overrides its
            // position and orientation with the feed pose at this partial tick.
            FEED_CAMERA.setup(minecraft.level, minecraft.player, true, false, partial);
            FEED_CAMERA.configure(WirelessCameraClient.positionFor(feed, partial),
                    WirelessCameraClient.rotationFor(feed, partial));
            Matrix4f projection = minecraft.gameRenderer.getProjectionMatrix(feedFov(feed));
            // Sets the x scale from the feed aspect instead of the window: m00 = m11 / aspect, so
            // m11 = 1.0 with aspect 16/9 gives m00 = 0.5625.
            projection.m00(projection.m11() / feedAspect(feed));
            // The view rotation is the conjugate, i.e. the inverse, of the camera orientation,
            // taking world directions into camera space.
            Matrix4f rotation = new Matrix4f().rotation(FEED_CAMERA.rotation().conjugate(new Quaternionf()));

            RenderSystem.setProjectionMatrix(projection, VertexSorting.DISTANCE_TO_ORIGIN);
            surface.target.bindWrite(true);
            // Fills colour and depth with the surface's clear values; the target is bound again
            // afterwards so drawing goes into it.
            surface.target.clear(false);
            surface.target.bindWrite(true);
            RenderSystem.viewport(0, 0, FEED_WIDTH, FEED_HEIGHT);
            // The frustum is rebuilt from the feed camera so culling follows its view rather than
            // the player's.
            minecraft.levelRenderer.prepareCullFrustum(FEED_CAMERA.getPosition(), rotation, projection);
            minecraft.levelRenderer.renderLevel(event.getPartialTick(), false, FEED_CAMERA,
                    minecraft.gameRenderer, minecraft.gameRenderer.lightTexture(), rotation, projection);
            completedCaptures++;
        } catch (Throwable failure) {
            // A failed capture only skips this monitor frame.
            StellarAscent.LOGGER.debug("Camera monitor frame skipped", failure);
        } finally {
            // Restores in order: passive mode and rendering flag, feed target unbound, main target
            // and full-window viewport, model-view popped, outer projection. lastCapture and the
            // budget are updated even after a failure, so a failing camera drops behind the
            // others.
            WirelessCameraClient.endPassive();
            WirelessCameraClient.rendering(outerAdaptation);
            surface.target.unbindWrite();
            minecraft.getMainRenderTarget().bindWrite(false);
            RenderSystem.viewport(0, 0, minecraft.getWindow().getWidth(), minecraft.getWindow().getHeight());
            globalMatrices.popMatrix();
            RenderSystem.applyModelViewMatrix();
            RenderSystem.setProjectionMatrix(outerProjection, outerSorting);
            captureId = null;
            capturing = false;
            surface.lastCapture = System.nanoTime();
            BUDGET.completed(now, surface.lastCapture);
        }
    }

    @Override
    public void render(CameraMonitorBlockEntity block, float partial, PoseStack pose, MultiBufferSource buffers,
                       int light, int overlay) {
        // During a capture no feed quads are drawn, so a feed never contains a monitor's feed.
        if (capturing || !block.powered()) return;
        UUID id = block.cameraId();
        if (id == null) return;
        CameraMonitorFeedPacket feed = FEEDS.get(id);
        if (feed == null || !feed.valid()) return;

        Direction front = block.getBlockState().getValue(BlockStateProperties.FACING);
        Matrix4f renderMatrix = pose.last().pose();
        // Both vectors are in render space with the eye at the origin. For example, a monitor
        // facing +Z with the eye on its +Z side gives centre (0,0,-3) and normal (0,0,1); the dot
        // is -3, so it is drawn.
        Vector3f localMonitorCenter = renderMatrix.transformPosition(new Vector3f(0.5F, 0.5F, 0.5F));
        Vector3f localDisplayNormal = renderMatrix.transformDirection(new Vector3f(
                front.getStepX(), front.getStepY(), front.getStepZ()));
        // Skip when the display faces away from the viewer.
        if (localMonitorCenter.dot(localDisplayNormal) >= 0.0F) return;
        // Inverting the pose gives the eye in block-local coordinates; adding the block position
        // turns it into a world position.
        Vector3f renderSpaceEye = new Matrix4f(renderMatrix).invert().transformPosition(new Vector3f());
        Vec3 eye = new Vec3(block.getBlockPos().getX() + renderSpaceEye.x,
                block.getBlockPos().getY() + renderSpaceEye.y,
                block.getBlockPos().getZ() + renderSpaceEye.z);
        // The ray target sits 0.1 blocks in front of the block centre, along the facing.
        Vec3 center = Vec3.atCenterOf(block.getBlockPos()).add(front.getStepX() * 0.1D,
                front.getStepY() * 0.1D, front.getStepZ() * 0.1D);
        Vec3 segment = center.subtract(eye);
        // Two samples per block of distance: a 3.2-block segment gives steps = 7, testing i =
        // 1..6, which skips both endpoints, and the monitor's own block is never tested.
        int steps = (int) Math.ceil(segment.length() * 2D);
        BlockPos.MutableBlockPos sample = new BlockPos.MutableBlockPos();
        // Hide the feed when a solid block lies between the viewer and the screen.
        for (int i = 1; i < steps; i++) {
            sample.set(eye.x + segment.x * i / steps, eye.y + segment.y * i / steps, eye.z + segment.z * i / steps);
            if (!sample.equals(block.getBlockPos()) && block.getLevel().getBlockState(sample).isSolidRender(block.getLevel(), sample)) return;
        }

        // Surfaces belong to one level; release all of them when the level changes.
        if (feedLevel != block.getLevel()) {
            for (Surface old : SURFACES.values()) {
                Minecraft.getInstance().getTextureManager().release(old.location);
                old.target.destroyBuffers();
            }
            SURFACES.clear();
            VISIBLE.clear();
            BUDGET.reset();
            feedLevel = block.getLevel();
        }
        // Refreshes the stamp that capture checks against its 150 ms window.
        VISIBLE.put(id, System.nanoTime());
        Surface surface = surface(id);
        // Screen up follows the block's roll, and right = up × normal. For front +Z with up +Y,
        // right is +X, so a..d run bottom-left, bottom-right, top-right, top-left as seen from the
        // front.
        Direction up = DirectionalDeviceBlock.up(front, block.getBlockState().getValue(DirectionalDeviceBlock.ROLL));
        Vec3 normal = new Vec3(front.getStepX(), front.getStepY(), front.getStepZ());
        Vec3 upVector = new Vec3(up.getStepX(), up.getStepY(), up.getStepZ());
        Vec3 right = upVector.cross(normal).normalize();
        // Quad centre is the block centre pushed 0.025 outward off the face and moved 0.046875
        // against right; the half-sizes give a 0.656 by 0.625 screen.
        Vec3 display = new Vec3(0.5D, 0.5D, 0.5D).add(normal.scale(0.025F)).subtract(right.scale(0.046875D));
        float halfWidth = 0.328F;
        float halfHeight = 0.3125F;
        Vec3 a = display.subtract(right.scale(halfWidth)).subtract(upVector.scale(halfHeight));
        Vec3 b = display.add(right.scale(halfWidth)).subtract(upVector.scale(halfHeight));
        Vec3 c = display.add(right.scale(halfWidth)).add(upVector.scale(halfHeight));
        Vec3 d = display.subtract(right.scale(halfWidth)).add(upVector.scale(halfHeight));
        final var consumer = buffers.getBuffer(feedRenderType(surface.location));
        var last = pose.last();
        quad(consumer, last, a, b, c, d, light, overlay, (float) normal.x, (float) normal.y, (float) normal.z);
    }

    private static RenderType feedRenderType(ResourceLocation texture) {
        // Opaque, so the monitor artwork behind the feed never shows through.
        return RenderType.entitySolid(texture);
    }

    /** Checks that the feed covers the monitor artwork at every framebuffer alpha. */
    static void validateOpaqueFeed() {
        // Draws a full-target quad textured by a red source, cleared at five alpha values
        // including zero, onto a cyan target and reads the centre pixel. Each pass needs the low
        // byte at least 80 and the next two bytes at most 4, otherwise it throws.
        Minecraft minecraft = Minecraft.getInstance();
        TextureTarget output = new TextureTarget(32, 32, true, Minecraft.ON_OSX);
        UUID id = UUID.randomUUID();
        Surface source = new Surface(id);
        Matrix4f projection = new Matrix4f(RenderSystem.getProjectionMatrix());
        Matrix4fStack matrices = RenderSystem.getModelViewStack();
        matrices.pushMatrix();
        matrices.identity();
        RenderSystem.applyModelViewMatrix();
        try {
            // Identity projection and model-view let the quad from (-1,-1) to (1,1) cover the
            // whole 32×32 target.
            RenderSystem.setProjectionMatrix(new Matrix4f(), VertexSorting.ORTHOGRAPHIC_Z);
            // The textured shader samples the lightmap.
            minecraft.gameRenderer.lightTexture().turnOnLightLayer();
            for (float transparentAlpha : new float[] {0.0F, 0.05F, 0.25F, 0.75F, 1.0F}) {
                source.target.setClearColor(1.0F, 0.0F, 0.0F, transparentAlpha);
                source.target.clear(false);
                output.setClearColor(0.0F, 1.0F, 1.0F, 1.0F);
                output.clear(false);
                output.bindWrite(true);
                var buffers = minecraft.renderBuffers().bufferSource();
                RenderType type = feedRenderType(source.location);
                quad(buffers.getBuffer(type), new PoseStack().last(),
                        new Vec3(-1,-1,0), new Vec3(1,-1,0), new Vec3(1,1,0), new Vec3(-1,1,0),
                        LightTexture.FULL_BRIGHT, OverlayTexture.NO_OVERLAY, 0F, 0F, 1F);
                // Flushes the quad before the screenshot reads the target.
                buffers.endBatch(type);
                try (NativeImage pixels = Screenshot.takeScreenshot(output)) {
                    int sample = pixels.getPixelRGBA(16, 16);
                    if ((sample & 0xFF) < 80 || ((sample >>> 8) & 0xFF) > 4 || ((sample >>> 16) & 0xFF) > 4)
                        throw new IllegalStateException("Monitor artwork bleeds through feed alpha=" + transparentAlpha + ": "
                                + Integer.toHexString(sample));
                }
            }
            StellarAscent.LOGGER.info("MONITOR OPACITY PASSED: live video covers cyan artwork at every framebuffer alpha, including zero");
        } finally {
            // Releases the temporary texture and both framebuffers, then restores the matrices,
            // using DISTANCE_TO_ORIGIN sorting for the projection, and rebinds the main target.
            minecraft.getTextureManager().release(source.location);
            source.target.destroyBuffers();
            output.destroyBuffers();
            matrices.popMatrix();
            RenderSystem.applyModelViewMatrix();
            RenderSystem.setProjectionMatrix(projection, VertexSorting.DISTANCE_TO_ORIGIN);
            minecraft.getMainRenderTarget().bindWrite(true);
        }
    }

    /**
     * Vertices a, b, c, d get uv (0,0), (1,0), (1,1), (0,1) and share the same light, overlay and
     * normal.
     */
    private static void quad(VertexConsumer consumer, PoseStack.Pose pose,
                             Vec3 a, Vec3 b, Vec3 c, Vec3 d, int light, int overlay, float nx, float ny, float nz) {
        vertex(consumer, pose, a, 0, 0, light, overlay, nx, ny, nz);
        vertex(consumer, pose, b, 1, 0, light, overlay, nx, ny, nz);
        vertex(consumer, pose, c, 1, 1, light, overlay, nx, ny, nz);
        vertex(consumer, pose, d, 0, 1, light, overlay, nx, ny, nz);
    }

    private static void vertex(VertexConsumer consumer,
                               PoseStack.Pose pose, Vec3 point,
                               float u, float v, int light, int overlay, float nx, float ny, float nz) {
        // Colour is opaque white, and the packed light is raised to at least
        // LightTexture.FULL_BRIGHT by integer comparison.
        consumer.addVertex(pose.pose(), (float) point.x, (float) point.y, (float) point.z)
                .setColor(0xFFFFFFFF).setUv(u, v).setOverlay(overlay).setLight(Math.max(light, LightTexture.FULL_BRIGHT))
                .setNormal(pose, nx, ny, nz);
    }

    /**
     * Monitors are rendered up to 96 blocks away.
     */
    @Override
    public int getViewDistance() { return 96; }

    private CameraMonitorClient() { this(null); }
}
