/*
 * Draws fading coloured trails behind client-side trailer blocks that ride on moving sub-level
 * bodies, once per frame after the level has rendered. Each frame it samples every loaded
 * emitter's world position into a per-emitter TrailPath, storing positions in the frame of the
 * current space (planet surface body frame, universe scale, or plain scene) so trails stay put as
 * that frame moves. Old points are then expired, and paths that left the space or have emptied out
 * are dropped. The surviving points are turned into camera-facing quads in one position-colour
 * batch, with GL state restored afterwards.
 */
package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.universe.CelestialProjection;
import com.obrolio.stellarascent.universe.UniverseTravel;
import com.obrolio.stellarascent.world.TrailerBlockEntity;
import com.obrolio.stellarascent.world.huge.HugeSurfaceFrame;
import com.obrolio.stellarascent.world.huge.WorldScale;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Quaterniond;
import org.joml.Quaternionf;
import org.joml.Vector3d;
import org.joml.Vector3f;

@EventBusSubscriber(modid = "stellarascent", value = Dist.CLIENT)
public final class TrailerClient {

    /**
     * Pairs a trail with the space id it was recorded in: a planet id (zero or more), -1 for
     * universe travel, or -2 otherwise, so points from different coordinate systems are never
     * joined.
     */
    private record Path(TrailPath trail, int space) { }

    /**
     * Keyed by block entity; cleared whenever the client level object changes, and capped at 96
     * entries when adding new emitters.
     */
    private static final Map<TrailerBlockEntity, Path> paths = new LinkedHashMap<>();
    private static Object level;
    /**
     * Running total of quads submitted, four vertices per quad, never reset here.
     */
    static long drawnQuads;

    /**
     * Sums the stored points over every tracked trail.
     */
    static int pointCount() {
        return paths.values().stream().mapToInt(p -> p.trail().points().size()).sum();
    }

    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL) return;
        Minecraft mc = Minecraft.getInstance();
        // Comparing against the previous level object drops all trails on dimension change or
        // disconnect, before any early return can skip it.
        if (mc.level != level) { paths.clear(); level = mc.level; }
        if (mc.level == null || PortalViewClient.renderingPortal() != null || WirelessCameraClient.renderScope()) return;

        float partial = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        double tick = mc.level.getGameTime() + partial;
        HugeSurfaceFrame frame = ClientHugeWorld.frame(partial);
        // Priority order: an active huge-world frame wins, then universe travel (-1), else -2.
        int space = frame != null ? ClientHugeWorld.active().planet() : ClientUniverse.active() ? -1 : -2;
        Vec3 eye = event.getCamera().getPosition();
        for (TrailerBlockEntity emitter : TrailerBlockEntity.clientLoaded()) {
            if (emitter.isRemoved() || emitter.getLevel() != mc.level) continue;
            SubLevel owner = Sable.HELPER.getContaining(emitter);
            if (!(owner instanceof ClientSubLevel body) || body.isRemoved() || !ClientHugeWorld.visibleTerrain(body.getUniqueId())) continue;
            Direction direction = emitter.getBlockState().getValue(BlockStateProperties.FACING);
            // 0.51 along the facing pushes the emitter point just past the block face, so the
            // trail starts outside the block.
            Vec3 at = Vec3.atCenterOf(emitter.getBlockPos()).add(direction.getStepX() * 0.51, direction.getStepY() * 0.51, direction.getStepZ() * 0.51);
            Vector3d scene = body.renderPose(partial).transformPosition(ClientHugeWorld.vector(at));
            // Skips emitters farther than 4096 blocks from the camera, and new emitters once 96
            // are tracked; emitters that already have a path still sample.
            if (!scene.isFinite() || scene.distanceSquared(ClientHugeWorld.vector(eye)) > 4096.0 * 4096.0 || (!paths.containsKey(emitter) && paths.size() >= 96)) continue;
            Path history = paths.get(emitter);
            // An emitter that is not active starts no trail, but one already tracked keeps
            // sampling so its tail can fade out.
            if (history == null && !emitter.active()) continue;
            // A change of space discards the old points, because they are in another coordinate
            // system.
            if (history == null || history.space() != space) { history = new Path(new TrailPath(), space); paths.put(emitter, history); }
            // The body frame is used on a planet; in universe travel the observer-relative
            // position is scaled by blocks per AU into block units; otherwise the scene position
            // is kept.
            Vec3 position = frame != null ? ClientHugeWorld.vec(frame.sceneToBody(scene))
                    : space == -1 ? ClientUniverse.renderObserver(ClientHugeWorld.vec(scene), partial).scale(WorldScale.HUGE.blocksPerAU())
                    : ClientHugeWorld.vec(scene);
            history.trail().sample(position, tick, emitter.active(), emitter.color(), emitter.style());
        }
        // Expires old points on every path first, then removes paths from another space, or empty
        // paths whose emitter is inactive, removed or in another level.
        paths.entrySet().removeIf(entry -> { entry.getValue().trail().expire(tick); return entry.getValue().space() != space
                || entry.getValue().trail().points().isEmpty() && (!entry.getKey().active() || entry.getKey().isRemoved() || entry.getKey().getLevel() != mc.level); });
        if (paths.isEmpty()) return;

        mc.getMainRenderTarget().bindWrite(false);
        // Identity model-view, so vertices are built camera-relative and only the event's
        // model-view matrix is applied in vertex().
        RenderSystem.getModelViewStack().pushMatrix().identity();
        RenderSystem.applyModelViewMatrix();
        try {
            // 515 is GL_LEQUAL.
            RenderSystem.setShaderColor(1, 1, 1, 1); RenderSystem.depthFunc(515); RenderSystem.setShader(GameRenderer::getPositionColorShader);
            // Depth writes are off so the translucent quads test against the world but do not hide
            // one another.
            RenderSystem.enableBlend(); RenderSystem.defaultBlendFunc(); RenderSystem.disableCull(); RenderSystem.enableDepthTest(); RenderSystem.depthMask(false);
            BufferBuilder buffer = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR);
            int count = 0;
            Quaternionf rotation = event.getCamera().rotation();
            Vector3f right = new Vector3f(1, 0, 0).rotate(rotation), up = new Vector3f(0, 1, 0).rotate(rotation);
            Vec3 rightVec = new Vec3(right.x, right.y, right.z), upVec = new Vec3(up.x, up.y, up.z);
            Vec3 observer = space == -1 ? ClientUniverse.renderObserver(eye, partial) : Vec3.ZERO;
            Quaterniond view = ClientUniverse.cosmicToScene(partial);
            // 85% of the far plane; project() pulls farther points onto that radius so they are
            // not clipped away.
            double far = CelestialProjection.farPlane(event.getProjectionMatrix().m22(), event.getProjectionMatrix().m32()) * 0.85;
            for (Path path : paths.values()) {
                List<TrailPath.Point> points = path.trail().points();
                for (int i = 1; i < points.size(); i++) {
                    TrailPath.Point previous = points.get(i - 1), current = points.get(i);
                    // Points are only joined within the same strip, so a break in the trail leaves
                    // a gap.
                    if (current.strip() != previous.strip()) continue;
                    // Stored positions are turned back into camera-relative scene vectors by
                    // reversing the conversion used when sampling.
                    Vec3 av = space >= 0 ? ClientHugeWorld.vec(frame.bodyToScene(ClientHugeWorld.vector(previous.position()))).subtract(eye)
                            : space == -1 ? UniverseTravel.rotate(view, previous.position().scale(1.0 / WorldScale.HUGE.blocksPerAU()).subtract(observer)).scale(WorldScale.HUGE.blocksPerAU()) : previous.position().subtract(eye);
                    Vec3 bv = space >= 0 ? ClientHugeWorld.vec(frame.bodyToScene(ClientHugeWorld.vector(current.position()))).subtract(eye)
                            : space == -1 ? UniverseTravel.rotate(view, current.position().scale(1.0 / WorldScale.HUGE.blocksPerAU()).subtract(observer)).scale(WorldScale.HUGE.blocksPerAU()) : current.position().subtract(eye);
                    av = project(av, far); bv = project(bv, far);
                    // Crossing the segment with the sum of its end vectors gives a side axis
                    // perpendicular to both the segment and the view line, so the ribbon faces the
                    // camera.
                    Vec3 axis = BeamVisibility.unit(bv.subtract(av).cross(av.add(bv)));
                    // Falls back to the camera's right vector when the side axis is too short, for
                    // example when the segment points almost straight along the view line.
                    if (axis.lengthSqr() < 0.1) axis = rightVec;
                    // The segment's far end uses the newer point's alpha and its near end uses the
                    // older point's, so fading blends along the segment.
                    double age = tick - current.tick(), alpha = TrailPath.alpha(age), oldAlpha = TrailPath.alpha(tick - previous.tick());
                    // Half-width grows with distance and is clamped: at 100 blocks 0.15; at 10
                    // blocks 0.015 is raised to 0.025; at 400 blocks 0.6 is capped to 0.45.
                    double width = Math.max(0.025, Math.min(0.45, av.length() * 0.0015));
                    switch (current.style()) {
                        // Dots draw a camera-aligned square at the newer point, only on points
                        // whose whole tick is a multiple of three.
                        case "dots" -> { if ((long) current.tick() % 3 == 0) count += quad(buffer, event, bv.subtract(rightVec.scale(width)).subtract(upVec.scale(width)),
                                bv.add(rightVec.scale(width)).subtract(upVec.scale(width)), bv.add(rightVec.scale(width)).add(upVec.scale(width)), bv.subtract(rightVec.scale(width)).add(upVec.scale(width)), current.color(), alpha, alpha); }
                        // Twin draws two thin ribbons offset 2.5 half-widths to each side of the
                        // path.
                        case "twin" -> { for (int side : new int[] {-1, 1}) { Vec3 offset = axis.scale(side * width * 2.5); count += ribbon(buffer, event, av.add(offset), bv.add(offset), axis.scale(width * 0.45), current.color(), oldAlpha, alpha); } }
                        // Comet ribbons thin as they fade: from 2.25 half-widths at alpha 1 down
                        // to 0.25 at alpha 0.
                        case "comet" -> count += ribbon(buffer, event, av, bv, axis.scale(width * (0.25 + alpha * 2.0)), current.color(), oldAlpha, alpha);
                        default -> count += ribbon(buffer, event, av, bv, axis.scale(width), current.color(), oldAlpha, alpha);
                    }
                }
            }
            // With no vertices the builder is still ended by build(), without drawing.
            if (count > 0) BufferUploader.drawWithShader(buffer.buildOrThrow());
            else buffer.build();
            drawnQuads += count / 4;
        } finally { RenderSystem.depthMask(true); RenderSystem.enableCull(); RenderSystem.defaultBlendFunc(); RenderSystem.disableBlend(); RenderSystem.getModelViewStack().popMatrix(); RenderSystem.applyModelViewMatrix(); }
    }

    private static Vec3 project(Vec3 p, double far) { return p.length() > far ? p.scale(far / p.length()) : p; }
    /**
     * Spans the segment from a to c, widened by plus and minus the given half-width vector.
     */
    private static int ribbon(BufferBuilder b, RenderLevelStageEvent e, Vec3 a, Vec3 c, Vec3 width, int colour, double aa, double ac) { return quad(b, e, a.subtract(width), a.add(width), c.add(width), c.subtract(width), colour, aa, ac); }
    private static int quad(BufferBuilder b, RenderLevelStageEvent e, Vec3 a, Vec3 c, Vec3 d, Vec3 f, int colour, double aa, double ac) { vertex(b, e, a, colour, aa); vertex(b, e, c, colour, aa); vertex(b, e, d, colour, ac); vertex(b, e, f, colour, ac); return 4; }
    /**
     * Unpacks 0xRRGGBB into bytes and caps alpha at 210, so even a fresh trail stays partly
     * see-through.
     */
    private static void vertex(BufferBuilder b, RenderLevelStageEvent e, Vec3 p, int colour, double alpha) { UniverseRenderer.vertex(b, e.getModelViewMatrix(), p).setColor((colour >> 16) & 255, (colour >> 8) & 255, colour & 255, (int) (210 * alpha)); }
    private TrailerClient() { }
}
