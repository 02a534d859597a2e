/*
 * Keeps the latest asteroid scene packet from the server and a trajectory of the scene center
 * built from those packets. Scene queries answer only while the scene is active, meaning a frame
 * exists, the client is in transit and the frame's system is the current one; otherwise they
 * return neutral defaults. Each client tick before release, every fourth probe checks that all of
 * the scene's chunks are loaded in the body's sublevel and then sends an acknowledgement to the
 * server. An inactive packet, a missing level or a missing player clears the state.
 */
package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.network.AsteroidAckPacket;
import com.obrolio.stellarascent.network.AsteroidScenePacket;
import com.obrolio.stellarascent.universe.AsteroidTerrain;
import com.obrolio.stellarascent.universe.ImpactTarget;
import com.obrolio.stellarascent.universe.PoweredFlight;
import com.obrolio.stellarascent.universe.SnapshotTrajectory;

import dev.ryanhcode.sable.api.sublevel.ClientSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

@EventBusSubscriber(modid = "stellarascent", value = Dist.CLIENT)
public final class ClientAsteroidScene {
    /**
     * Volatile, and tick copies it into a local once so a single tick works with one packet.
     */
    private static volatile AsteroidScenePacket frame;
    private static final SnapshotTrajectory center = new SnapshotTrajectory();
    private static int probes;

    public static void receive(final AsteroidScenePacket packet) {
        if (!packet.active()) { reset(); return; }
        // A new body or system restarts the center trajectory and the probe count; the first
        // packet takes this path too.
        if (frame == null || !frame.body().equals(packet.body()) || frame.system() != packet.system()) {
            center.reset();
            probes = 0;
        }
        // Every packet adds a center sample before the frame is replaced.
        center.accept(packet.center(), packet.velocity(), packet.simulationTime());
        frame = packet;
    }

    public static boolean active() {
        return frame != null && ClientUniverse.transit() && frame.system() == ClientUniverse.system();
    }

    public static UUID bodyId() { return active() ? frame.body() : null; }

    public static ImpactTarget impactTarget() {
        return active() && frame.released()
                ? ImpactTarget.asteroid(frame.system(), frame.seed())
                : ImpactTarget.UNKNOWN;
    }

    /**
     * Defaults to 1.0, so scaling is neutral when inactive.
     */
    public static double sceneScale() { return active() ? frame.scale() : 1.0; }

    public static double departureDistance(final Vec3 bodyRelative, final Vec3 direction) {
        // Infinity when inactive means no departure sphere ever limits motion.
        return active() ? PoweredFlight.sphereExit(bodyRelative.subtract(frame.anchor()), direction, frame.departureRadius()) : Double.POSITIVE_INFINITY;
    }

    public static boolean hides(final int system, final long id) {
        return active() && frame.released() && frame.system() == system && frame.source() == id;
    }

    public static Vec3 observer(final Vec3 shipWorld) {
        // Reads the frame without an active check, so a frame must already have been received. The
        // center's orbital sample is offset by the ship's displacement from the anchor, scaled by
        // the scene scale over blocks per AU.
        return center.orbitalSample(ClientUniverse.simulationTime(), ClientUniverse.timeScale())
                .add(shipWorld.subtract(frame.anchor()).scale(frame.scale() / ClientUniverse.blocksPerAU()));
    }

    @SubscribeEvent
    public static void tick(final ClientTickEvent.Post event) {
        final Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null) { reset(); return; }
        final AsteroidScenePacket scene = frame;
        // Probes increments only when a scene is active and unreleased, so checks run on the 4th,
        // 8th and later such ticks.
        if (scene == null || !active() || scene.released() || ++probes % 4 != 0) return;
        final ClientSubLevelContainer container = SubLevelContainer.getContainer(mc.level);
        if (container == null) return;
        final SubLevel body = container.getSubLevel(scene.body());
        if (body == null || body.isRemoved() || scene.chunks().length == 0) return;
        final ChunkPos origin = body.getPlot().getCenterChunk();
        // acknowledge only once every scene chunk has arrived
        for (final int c : scene.chunks()) {
            final ChunkPos global = new ChunkPos(
                    origin.x + AsteroidTerrain.columnX(c),
                    origin.z + AsteroidTerrain.columnZ(c));
            // A single chunk that has not arrived ends the check; it is retried four probes later.
            if (body.getPlot().getChunk(body.getPlot().toLocal(global)) == null) return;
        }
        // The acknowledgement can repeat every fourth probe until the server marks the scene
        // released.
        PacketDistributor.sendToServer(new AsteroidAckPacket(scene.body()));
    }

    public static void reset() {
        frame = null;
        center.reset();
        probes = 0;
    }

    private ClientAsteroidScene() {}
}
