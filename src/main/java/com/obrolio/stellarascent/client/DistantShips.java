/*
 * Draws ship contacts from the last received packet as small camera-facing quads in the sky, drawn
 * after the sky stage. receive() stores the packet with the current level and arrival time, and
 * render() draws it only in that same level and for 3 seconds after arrival. Each contact is
 * extrapolated along its velocity for at most half a second. It is skipped if it is in another
 * system, is listed by BeaconShipSky, lies outside 1024 to 1e7 blocks, or is hidden behind a
 * body's cube by occluded(). drawn() reports how many quads the latest after-sky pass submitted.
 */
package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.network.DistantShipsPacket;
import com.obrolio.stellarascent.universe.UniverseRegistry;
import com.obrolio.stellarascent.universe.UniverseTravel;
import com.obrolio.stellarascent.world.huge.CubeSurface;
import com.obrolio.stellarascent.world.huge.HugeBody;
import com.obrolio.stellarascent.world.huge.HugeEntryGeometry;
import com.obrolio.stellarascent.world.huge.WorldScale;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;
import org.joml.Quaterniond;
import org.joml.Vector3d;
import org.joml.Vector3f;

@EventBusSubscriber(modid = "stellarascent", value = Dist.CLIENT)
public final class DistantShips {
    private static DistantShipsPacket contacts = new DistantShipsPacket(List.of());
    private static int drawn;
    /**
     * Kept as Object only for the identity check against mc.level, so a packet from a previous
     * level is never drawn.
     */
    private static Object level;
    private static long received;

    public static int drawn() { return drawn; }
    public static void receive(DistantShipsPacket packet) { contacts = packet; level = Minecraft.getInstance().level; received = System.nanoTime(); }
    public static int count() { return contacts.ships().size(); }

    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        Minecraft mc = Minecraft.getInstance();
        // Reset before the early returns, so drawn() reads 0 whenever this pass draws nothing.
        if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_SKY) drawn = 0;
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_SKY || mc.level != level || !ClientUniverse.active() || contacts.ships().isEmpty()) return;
        double elapsed = (System.nanoTime() - received) * 1.0e-9;
        if (elapsed > 3.0) return;
        Vec3 observer = ClientUniverse.observer();
        // In a local huge world, the observer is the interpolated camera position instead of the
        // universe observer.
        if (ClientHugeWorld.local())
            observer = ClientHugeWorld.renderObserver(event.getCamera().getPosition(),
                    event.getPartialTick().getGameTimeDeltaPartialTick(false));
        // Contacts are drawn in their sky direction at a fixed depth of 256 blocks.
        var view = ClientUniverse.cosmicToScene();
        Matrix4f matrix = event.getModelViewMatrix();
        Vec3 right = new Vec3(new Vector3f(1, 0, 0).rotate(event.getCamera().rotation()));
        Vec3 up = new Vec3(new Vector3f(0, 1, 0).rotate(event.getCamera().rotation()));
        // Size of one framebuffer pixel at the drawing depth, so tiny contacts stay visible.
        double pixel = 512.0 / (Math.max(1, mc.getWindow().getHeight()) * Math.max(0.1, event.getProjectionMatrix().m11()));
        float fogStart = RenderSystem.getShaderFogStart(), fogEnd = RenderSystem.getShaderFogEnd();
        // Fog is pushed to the maximum so quads at depth 256 are not faded, and the finally block
        // restores the saved values.
        RenderSystem.setShaderFogStart(Float.MAX_VALUE); RenderSystem.setShaderFogEnd(Float.MAX_VALUE);
        RenderSystem.enableBlend(); RenderSystem.defaultBlendFunc(); RenderSystem.disableCull(); RenderSystem.disableDepthTest(); RenderSystem.depthMask(false);
        RenderSystem.setShader(GameRenderer::getPositionColorShader); RenderSystem.setShaderColor(1, 1, 1, 1);
        try {
            BufferBuilder buffer = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR);
            int count = 0;
            for (DistantShipsPacket.Contact contact : contacts.ships()) {
                if (contact.system() != ClientUniverse.system() || BeaconShipSky.contains(contact.id())) continue;
                // Extrapolation is capped at 0.5 s, so a late frame never moves a contact more
                // than half a second of its velocity.
                Vec3 position = contact.position().add(contact.velocity().scale(Math.min(0.5, elapsed)));
                Vec3 delta = position.subtract(observer);
                // Distance is converted to blocks with the huge-world scale before the near and
                // far limits are applied.
                double distance = delta.length() * WorldScale.HUGE.blocksPerAU();
                if (distance < 1024.0 || distance > 1.0e7 || occluded(observer, position)) continue;
                Vec3 centre = UniverseTravel.rotate(view, delta.normalize()).scale(256.0);
                // The contact's size is projected to depth 256 and capped at 3 blocks: radius 50
                // at 10000 blocks gives 1.28, with a floor of 0.65 pixel.
                double radius = Math.max(pixel * 0.65,
                        Math.min(3.0, 256.0 * contact.radius() / distance));
                Vec3 x = right.scale(radius), y = up.scale(radius);
                // Corners are offset along the camera's right and up vectors, so each quad faces
                // the viewer.
                for (Vec3 corner : new Vec3[]{centre.subtract(x).subtract(y), centre.add(x).subtract(y),
                        centre.add(x).add(y), centre.subtract(x).add(y)})
                    buffer.addVertex(matrix, (float) corner.x, (float) corner.y, (float) corner.z).setColor(180, 218, 235, 215);
                count++;
            }
            drawn = count;
            // An empty buffer is still built so the builder is finished before the next begin().
            if (count > 0) BufferUploader.drawWithShader(buffer.buildOrThrow()); else buffer.build();
        } finally {
            RenderSystem.depthMask(true); RenderSystem.enableDepthTest(); RenderSystem.enableCull(); RenderSystem.disableBlend();
            RenderSystem.setShaderFogStart(fogStart); RenderSystem.setShaderFogEnd(fogEnd);
        }
    }

    /**
     * Tests, for each body in the current system, whether the segment from observer to target
     * enters that body's cube. Both points are moved into blocks relative to the body centre, then
     * into its unrotated frame, before firstCubeEntry is called with the terrain half-extent.
     */
    static boolean occluded(Vec3 observer, Vec3 target) {
        for (UniverseRegistry.Entry body : UniverseRegistry.inSystem(ClientUniverse.system())) {
            Vec3 centre = ClientUniverse.body(body.body());
            Quaterniond inverse = HugeBodyRotations.orientation(body.planet(),
                    ClientUniverse.renderTick()).conjugate();
            Vec3 a = observer.subtract(centre).scale(WorldScale.HUGE.blocksPerAU());
            Vec3 b = target.subtract(centre).scale(WorldScale.HUGE.blocksPerAU());
            Vector3d eye = inverse.transform(new Vector3d(a.x, a.y, a.z));
            Vector3d destination = inverse.transform(new Vector3d(b.x, b.y, b.z));
            double radius = HugeBody.terrain(body.spec(), WorldScale.HUGE).halfExtent();
            // On the local body, a viewer near its face looking outward is not occluded by the cube itself.
            if (ClientHugeWorld.local() && ClientHugeWorld.active().planet() == body.planet()) {
                CubeSurface.Face face = CubeSurface.Face.dominant(eye);
                Vector3d normal = face.toBody(0, 1, 0);
                // The viewer counts as near the face when within 384 blocks below its plane. A
                // target on the outward side of that face then skips this body.
                if (eye.dot(normal) > radius - 384.0 && new Vector3d(destination).sub(eye).dot(normal) > 0.0) continue;
            }
            double hit = HugeEntryGeometry.firstCubeEntry(eye, destination, radius);
            // Only an entry strictly before the target, at a fraction in [0, 1) of the segment,
            // hides the contact.
            if (hit >= 0.0 && hit < 1.0) return true;
        }
        return false;
    }

    private DistantShips() {}
}
