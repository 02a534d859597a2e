/*
 * Holds the latest server snapshot of distant ships and draws each ship in the sky as a set of
 * shaded coloured boxes. receive replaces the whole ship list with each payload, skipping entries
 * with bad numbers, and keeps one box mesh per ship. Meshes for ships that are no longer listed
 * are dropped. Poses are predicted through BeaconMotion. When the same ship is also loaded nearby
 * as a client sub-level in the matching frame session, its pose is blended toward that sub-level's
 * rendered pose. Resolved poses are cached in RENDERED_POSES until the next beginFrame, and all
 * state is static and cleared when the level changes.
 */
package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.network.HugeFramePacket;
import com.obrolio.stellarascent.physics.BeaconMotion;
import com.obrolio.stellarascent.universe.CelestialProjection;
import com.obrolio.stellarascent.universe.UniverseTravel;
import com.obrolio.stellarascent.world.StellarBeamData;
import com.obrolio.stellarascent.world.huge.HugeSurfaceFrame;
import com.obrolio.stellarascent.world.huge.WorldScale;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import dev.ryanhcode.sable.api.sublevel.ClientSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.Pose3dc;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Quaterniond;
import org.joml.Vector3d;

/** Client state and sky rendering for distant Sable sub-level ships. */
public final class BeaconShipSky {
    /**
     * time is the simulation time of the sample; it is passed to BeaconMotion.sample together with
     * the current ClientUniverse.simulationTime().
     */
    private record Ship(UUID id, UUID frame, Vec3 position, Vec3 velocity,
            Vec3 angular, Quaterniond rotation, Vec3 pivot, double time) {}
    /**
     * bounds[0..2] and bounds[3..5] are the two opposite corners of a box, chosen per axis by the
     * corner loop in render; color is packed 0xRRGGBB.
     */
    private record Cell(float[] bounds, int color) {}
    /**
     * Insertion order follows the payload, so ships are drawn in the order they were received.
     */
    private static final Map<UUID, Ship> ships = new LinkedHashMap<>();
    private static final Map<UUID, List<Cell>> meshes = new HashMap<>();
    /**
     * Caches each ship's pose between beginFrame calls, so that point, axis and render in the same
     * frame see one pose; the partial tick of the first lookup wins.
     */
    private static final Map<UUID, BeaconMotion.Pose> RENDERED_POSES = new HashMap<>();

    static void beginFrame() { RENDERED_POSES.clear(); }
    /**
     * level is compared by identity with minecraft.level to detect a world change; sector comes
     * from the last payload, and render draws only when it equals ClientUniverse.system().
     */
    private static Object level; private static int sector;
    static int drawn;
    /**
     * Each row lists the four corners of one box face; corner bits 1, 2 and 4 select the high x, y
     * and z bound. Row 2 is the low-y face and row 3 is the high-y face, which render shades 0.5
     * and 1.0.
     */
    private static final int[][] FACES = {
            {0,4,6,2},{1,3,7,5},{0,1,5,4},
            {2,6,7,3},{0,2,3,1},{4,5,7,6}};

    /**
     * Clears every ship, mesh and cached pose and forgets the level, so the next receive starts
     * fresh.
     */
    public static void reset() {
        ships.clear(); meshes.clear(); RENDERED_POSES.clear(); level = null; drawn = 0;
    }

    public static boolean contains(UUID sable) { return ships.containsKey(sable); }
    static int count() { return ships.size(); }

    static void receive(CompoundTag payload) {
        var minecraft = Minecraft.getInstance();
        if (minecraft == null) { reset(); return; }
        // A payload from a different world discards all state from the old one first.
        if (level != minecraft.level) { reset(); level = minecraft.level; }
        // Each payload is a full snapshot, so ships is cleared; meshes are kept so that a ship
        // sent without Cells keeps its old mesh.
        sector = payload.getInt("ViewerSector"); ships.clear(); beginFrame();
        ListTag list = payload.getList("Ships", 10);
        // A list of more than 64 ships is dropped entirely, which leaves ships empty, so render
        // draws nothing.
        if (list.size() > 64) return;
        for (Tag raw : list) {
            // The list was read with tag type 10 (compound), so this cast matches every element.
            CompoundTag tag = (CompoundTag) raw;
            if (!tag.hasUUID("Id") || !tag.hasUUID("Frame")) continue;
            UUID id = tag.getUUID("Id");
            Quaterniond rotation = new Quaterniond(
                    tag.getDouble("QX"), tag.getDouble("QY"),
                    tag.getDouble("QZ"), tag.getDouble("QW"));
            Vec3 position = StellarBeamData.read(tag, "P");
            Vec3 velocity = StellarBeamData.read(tag, "V");
            Vec3 angular = StellarBeamData.read(tag, "W");
            Vec3 pivot = StellarBeamData.read(tag, "Pivot");
            // Adding the squared lengths and the time gives one check: any NaN or infinity makes
            // the sum non-finite. A near-zero quaternion cannot be normalised, so that ship is
            // skipped as well.
            if (!Double.isFinite(position.lengthSqr() + velocity.lengthSqr()
                    + angular.lengthSqr() + pivot.lengthSqr()
                    + tag.getDouble("Time")) || !rotation.isFinite()
                    || rotation.lengthSquared() < 1E-10) continue;
            ships.put(id, new Ship(id, tag.getUUID("Frame"), position,
                    velocity, angular, rotation.normalize(), pivot,
                    tag.getDouble("Time")));
            // A ship without Cells, or with more than 512, keeps whatever mesh it had from an
            // earlier payload.
            if (!tag.contains("Cells")) continue;
            ListTag cells = tag.getList("Cells", 10);
            if (cells.size() > 512) continue;
            var parsed = new ArrayList<Cell>();
            for (Tag rawCell : cells) {
                CompoundTag cell = (CompoundTag) rawCell;
                float[] bounds = new float[6]; boolean safe = true;
                for (int i = 0; i < 6; i++) {
                    bounds[i] = cell.getFloat("B" + i);
                    // Each bound must be finite and below 10,000,000 in magnitude; a failing cell
                    // is dropped on its own, and the rest of the mesh is kept.
                    safe &= Float.isFinite(bounds[i])
                            && Math.abs(bounds[i]) < 10_000_000F;
                }
                if (safe) parsed.add(new Cell(bounds, cell.getInt("Color")));
            }
            // The stored mesh is immutable and may be empty; render skips empty meshes.
            meshes.put(id, List.copyOf(parsed));
        }
        // Removes meshes of ships that this payload did not list.
        meshes.keySet().retainAll(ships.keySet());
    }

    private static BeaconMotion.Pose pose(Ship ship, float partial) {
        return RENDERED_POSES.computeIfAbsent(
                ship.id, id -> resolve(ship, partial));
    }

    /**
     * Returns the predicted pose unless the player is in the local huge world, an active frame
     * packet exists, the ship's session matches it and the sub-level is loaded and not removed.
     */
    private static BeaconMotion.Pose resolve(Ship ship, float partial) {
        var predicted = BeaconMotion.sample(ship.position, ship.velocity,
                ship.rotation, ship.angular, ship.time,
                ClientUniverse.simulationTime());
        HugeSurfaceFrame nearby = ClientHugeWorld.local()
                ? ClientHugeWorld.frame(partial) : null;
        HugeFramePacket packet = ClientHugeWorld.active();
        if (nearby == null || packet == null) return predicted;
        // A session mapped by HugeShipFrames takes precedence over the frame UUID from the
        // snapshot.
        UUID translatedSession = HugeShipFrames.session(ship.id);
        if (!packet.session().equals(
                translatedSession == null ? ship.frame : translatedSession)) {
            return predicted;
        }
        var minecraft = Minecraft.getInstance();
        ClientSubLevelContainer container = minecraft.level == null ? null
                : SubLevelContainer.getContainer(minecraft.level);
        SubLevel shipPart = container == null ? null : container.getSubLevel(ship.id);
        if (!(shipPart instanceof ClientSubLevel sub) || sub.isRemoved())
            return predicted;
        Pose3dc native_ = sub.renderPose(partial);
        // The pivot is moved into the scene by the sub-level's render pose, then converted into
        // the sky's coordinates by the nearby frame.
        Vector3d centre = nearby.sceneToAU(native_.transformPosition(
                new Vector3d(ship.pivot.x, ship.pivot.y, ship.pivot.z)));
        Vec3 scenePosition = new Vec3(centre.x, centre.y, centre.z);
        double au =
                scenePosition.distanceTo(ClientUniverse.renderObserver(
                        minecraft.gameRenderer.getMainCamera().getPosition(),
                        partial)) * WorldScale.HUGE.blocksPerAU();
        // Smoothstep blend towards the native pose as the ship comes within range.
        double blend = Math.clamp((384D - au) / 256D, 0D, 1D);
        // Smoothstep of (384 - au) / 256: au 384 or more gives 0; au 320 gives raw 0.25, which
        // becomes 0.15625; au 256 gives 0.5; au 128 or less gives 1, the fully native pose.
        blend = blend * blend * (3D - 2D * blend);
        if (blend <= 0D) return predicted;
        // The sub-level orientation is carried into cosmic space before it is slerped against the
        // predicted rotation, which is copied so the cached prediction is not changed.
        Quaterniond rotation = nearby.sceneToCosmic()
                .mul(native_.orientation());
        return new BeaconMotion.Pose(
                predicted.position().lerp(scenePosition, blend),
                new Quaterniond(predicted.rotation()).slerp(rotation, blend));
    }

    /**
     * Maps a ship-local point into the sky through the current pose and pivot; returns null for an
     * unknown ship.
     */
    static Vec3 point(UUID sable, Vec3 local, float partial) {
        Ship ship = ships.get(sable);
        return ship == null ? null : BeaconMotion.point(pose(ship, partial),
                local, ship.pivot, WorldScale.HUGE.blocksPerAU());
    }

    /**
     * Rotates a local direction by the ship's pose and normalises it; returns null for an unknown
     * ship.
     */
    static Vec3 axis(UUID sable, Vec3 local, float partial) {
        Ship ship = ships.get(sable);
        return ship == null ? null : UniverseTravel.rotate(
                pose(ship, partial).rotation(), local).normalize();
    }

    /**
     * True when the ship is within min(160, render distance × 12), so a render distance of 12
     * gives 144. The session must also match and the sub-level must have loaded chunks. render
     * leaves out ships for which this holds.
     */
    private static boolean nativeVisible(Ship ship, double distance) {
        Minecraft minecraft = Minecraft.getInstance();
        HugeFramePacket packet = ClientHugeWorld.active();
        if (!ClientHugeWorld.local() || packet == null ||
                distance > Math.min(160, minecraft.options
                        .getEffectiveRenderDistance() * 12)) return false;
        UUID translatedSession = HugeShipFrames.session(ship.id);
        if (!packet.session()
                .equals(translatedSession == null
                        ? ship.frame : translatedSession))
            return false;
        ClientSubLevelContainer container = minecraft.level == null ? null :
                SubLevelContainer.getContainer(minecraft.level);
        SubLevel sub = container == null ? null : container.getSubLevel(ship.id);
        return sub != null && !sub.isRemoved() &&
                !sub.getPlot().getLoadedChunks().isEmpty();
    }

    static void render(RenderLevelStageEvent e, Vec3 observer, Quaterniond view) {
        beginFrame();
        drawn = 0;
        // Nothing is drawn if the world changed since the last payload, the viewer is in another
        // sector or there are no ships.
        if (Minecraft.getInstance().level != level || sector != ClientUniverse.system() || ships.isEmpty())
            return;
        // Anchors are projected inside 85% of the camera's far plane.
        double far = CelestialProjection.farPlane(
                e.getProjectionMatrix().m22(), e.getProjectionMatrix().m32()) * .85;
        // The world size of one screen pixel per unit of distance, taken from the render height
        // and the vertical projection term.
        double pixel = 2D / (Math.max(1, CameraMonitorClient.renderHeight())
                * Math.abs(e.getProjectionMatrix().m11()));
        float fogStart = RenderSystem.getShaderFogStart();
        float fogEnd = RenderSystem.getShaderFogEnd();
        // Fog is pushed out to the maximum so sky ships are not fogged; the old values are
        // restored in finally.
        RenderSystem.setShaderFogStart(Float.MAX_VALUE);
        RenderSystem.setShaderFogEnd(Float.MAX_VALUE);
        RenderSystem.setShader(GameRenderer::getPositionColorShader);
        RenderSystem.setShaderColor(1F, 1F, 1F, 1F);
        RenderSystem.enableDepthTest();
        RenderSystem.depthMask(true);
        RenderSystem.disableCull();
        RenderSystem.disableBlend();
        try {
            BufferBuilder buffer = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS,
                    DefaultVertexFormat.POSITION_COLOR);
            int vertices = 0;
            for (Ship ship : ships.values()) {
                List<Cell> mesh = meshes.get(ship.id);
                if (mesh == null || mesh.isEmpty()) continue;
                BeaconMotion.Pose pose = pose(ship,
                        e.getPartialTick().getGameTimeDeltaPartialTick(false));
                Vec3 delta = pose.position().subtract(observer);
                double au = delta.length() * WorldScale.HUGE.blocksPerAU();
                // Skips ships closer than 1 on this scale, ships shown natively nearby and ships
                // that DistantShips reports as occluded.
                if (au < 1D || nativeVisible(ship, au) ||
                        DistantShips.occluded(observer, pose.position())) continue;
                Vec3 projected = UniverseTravel.rotate(view, delta);
                Vec3 anchor = BeamVisibility.project(
                        projected, WorldScale.HUGE.blocksPerAU(), far);
                // The mesh shrinks by the same ratio that projection applied to the ship's
                // distance.
                double scale = anchor.length() / au;
                double size = 0;
                for (Cell cell : mesh) {
                    for (float value : cell.bounds)
                        size = Math.max(size, Math.abs(value));
                }
                // Sets a minimum scale so that the largest extent spans about 0.8 pixel; a size of
                // 10 with pixel × distance of 0.02 gives at least 0.0016. The 0.5 floor stops tiny
                // meshes from getting huge scales.
                scale = Math.max(scale, pixel * anchor.length() * 0.8D /
                        Math.max(0.5D, size));
                // Combines the view rotation with the ship's rotation, so the corners land in the
                // same camera-relative space as anchor.
                Quaterniond rotation = new Quaterniond(view).mul(pose.rotation());
                for (Cell cell : mesh) {
                    float[] b = cell.bounds;
                    Vec3[] corners = new Vec3[8];
                    // Bits of i choose the bounds: 0 is all low bounds, 7 is all high bounds, and
                    // 5 is high x and z with low y.
                    for (int i = 0; i < 8; i++)
                        corners[i] = anchor.add(UniverseTravel.rotate(rotation,
                                new Vec3((i & 1) == 0 ? b[0] : b[3],
                                        (i & 2) == 0 ? b[1] : b[4],
                                        (i & 4) == 0 ? b[2] : b[5])
                        ).scale(scale));
                    for (int f = 0; f < 6; f++) {
                        // Faces are lit by rows of FACES: high y at full brightness, low y at half
                        // and the sides at three quarters.
                        double shade = f == 3 ? 1D : f == 2 ? 0.5D : 0.75D;
                        int colour = cell.color;
                        for (int index : FACES[f]) {
                            Vec3 p = corners[index];
                            UniverseRenderer.vertex(
                                            buffer,
                                            e.getModelViewMatrix(),
                                            p
                                    )
                                    .setColor((int)((colour >> 16 & 255) * shade),
                                            (int)((colour >> 8 & 255) * shade),
                                            (int)((colour & 255) * shade), 255);
                            vertices++;
                        }
                    }
                }
                drawn++;
            }
            // buildOrThrow fails when no vertices were added, so an empty buffer is closed with
            // build() and not drawn.
            if (vertices > 0) BufferUploader.drawWithShader(buffer.buildOrThrow());
            else buffer.build();
        } finally {
            // Cull and fog are restored even if drawing throws.
            RenderSystem.enableCull();
            RenderSystem.setShaderFogStart(fogStart);
            RenderSystem.setShaderFogEnd(fogEnd);
        }
    }

    /**
     * All members are static, so no instances are made.
     */
    private BeaconShipSky() {}
}
