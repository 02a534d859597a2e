/*
 * Keeps client-side snapshots of distant giant creatures, received as tags, and draws them after
 * solid blocks. `receive` stores, per id, the previous and current snapshot plus a reusable proxy
 * entity whose genome it reads from each tag. `renderMeasured` interpolates between the two
 * snapshots, then orients and scales the proxy in scene space before passing it to
 * `ProceduralAlienClient.renderFar`. Entries are dropped on a Remove tag, when the level is gone,
 * or by `reset`.
 */
package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.world.ModEntities;
import com.obrolio.stellarascent.world.huge.CreatureOcclusion;
import com.obrolio.stellarascent.world.huge.HugeSurfaceFrame;
import com.obrolio.stellarascent.world.huge.ProceduralAlienEntity;
import com.obrolio.stellarascent.world.huge.WormSkin;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix3f;
import org.joml.Quaternionf;
import org.joml.Vector3d;

@EventBusSubscriber(modid = "stellarascent", value = Dist.CLIENT)
public final class GiantAlienClient {
    /**
     * Holds the two most recent snapshots, used as interpolation endpoints, and the proxy entity
     * reused for drawing.
     */
    private record View(net.minecraft.nbt.CompoundTag before, net.minecraft.nbt.CompoundTag current,
            ProceduralAlienEntity proxy) {}
    private static final Map<java.util.UUID, View> VIEWS = new java.util.LinkedHashMap<>();
    public static void receive(final net.minecraft.nbt.CompoundTag tag) {
        final Minecraft mc = Minecraft.getInstance();
        if (tag == null || mc.level == null || !tag.hasUUID("Id")) return;
        final UUID id = tag.getUUID("Id");
        if (tag.getBoolean("Remove")) {
            VIEWS.remove(id);
            return;
        }
        final View old = VIEWS.get(id);
        // A repeated tick is ignored, so the snapshots shift only when a newer tick arrives.
        if (old != null && old.current.getLong("Tick") == tag.getLong("Tick")) return;
        final ProceduralAlienEntity proxy = old == null ? ModEntities.PROCEDURAL_ALIEN.get().create(mc.level)
                : old.proxy;
        // If creation returns null, the snapshot is dropped and nothing is stored.
        if (proxy == null) return;
        proxy.readAdditionalSaveData(tag.getCompound("Genome"));
        // The first snapshot serves as both endpoints so the creature starts still; later, the old
        // current becomes `before`, and a copy is stored as current.
        VIEWS.put(id, new View(old == null ? tag : old.current, tag.copy(), proxy));
    }
    private static Vector3d point(final net.minecraft.nbt.CompoundTag tag) {
        return new Vector3d(tag.getDouble("X"), tag.getDouble("Y"), tag.getDouble("Z"));
    }
    @SubscribeEvent
    public static void render(final RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_SOLID_BLOCKS) return;
        final long started = RenderWorkMeter.start();
        try { renderMeasured(event); } finally { RenderWorkMeter.end("GiantAlienClient", started); }
    }
    private static void renderMeasured(final RenderLevelStageEvent event) {
        final Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) {
            VIEWS.clear();
            return;
        }
        if (!ClientHugeWorld.local()) return;
        if (VIEWS.isEmpty()) { RenderWorkMeter.count("Empty distant giant renderer", 1); return; }
        final java.util.HashSet<UUID> nativeIds = new java.util.HashSet<>();
        // Creatures that exist as real entities are skipped so they are not drawn twice.
        for (final var entity : mc.level.entitiesForRendering()) nativeIds.add(entity.getUUID());
        final float partial = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        final HugeSurfaceFrame frame = ClientHugeWorld.frame(partial);
        final Vec3 eye = event.getCamera().getPosition();
        for (final Map.Entry<UUID, View> entry : VIEWS.entrySet()) {
            final View v = entry.getValue();
            final net.minecraft.nbt.CompoundTag t = v.current;
            if (nativeIds.contains(entry.getKey())
                    || t.getInt("Planet") != ClientUniverse.planet()) continue;
            // Interpolate between the last two snapshots, drawn ten ticks behind the render clock.
            final double span = t.getLong("Tick") - v.before.getLong("Tick");
            // Example: with `before` at tick 100, current at tick 110, and a render tick of 115,
            // (115 - 10 - 100) / 10 gives 0.5. A non-positive span shows the current snapshot.
            final double blend = span <= 0.0 ? 1.0 : Math.clamp(
                    (ClientUniverse.renderTick() - 10.0 - v.before.getLong("Tick"))
                            / span, 0.0, 1.0);
            final Vector3d body = point(v.before).lerp(point(t), blend);
            final Vector3d origin = frame.bodyToScene(body);
            final Vector3d rel = new Vector3d(origin).sub(eye.x, eye.y, eye.z);
            if (!rel.isFinite()) continue;
            // Skipped when the planet core blocks the line of sight, with the core radius taken as
            // the half extent minus 128.
            if (CreatureOcclusion.blockedByCore(
                    frame.sceneToBody(new Vector3d(eye.x, eye.y, eye.z)), body,
                    frame.patch().surface().halfExtent() - 128L)) continue;
            HugeSurfaceRenderer.creatureDepth(event, t.getInt("Planet"));
            // Offset and size are both multiplied by the same factor, so far creatures are drawn
            // nearer at the same apparent size.
            final double compression = WormSkin.compression(rel.length());
            final Vector3d up = frame.bodyToScene(new Vector3d(body).add(t.getDouble("UX"),t.getDouble("UY"),t.getDouble("UZ")))
                    .sub(origin).normalize();
            final Vector3d front = frame.bodyToScene(new Vector3d(body).add(t.getDouble("HX"),t.getDouble("HY"),t.getDouble("HZ")))
                    .sub(origin).normalize();
            // Columns are right, up and reversed heading, so the model's +Z axis points away from
            // the heading.
            final Vector3d right = new Vector3d(front).cross(up).normalize();
            front.negate();
            final Quaternionf rotation = new Quaternionf().setFromNormalized(new Matrix3f(
                    (float) right.x, (float) right.y, (float) right.z, (float) up.x, (float) up.y, (float) up.z,
                    (float) front.x, (float) front.y, (float) front.z));
            final PoseStack pose = new PoseStack();
            pose.last().pose().set(event.getModelViewMatrix());
            pose.translate(rel.x * compression, rel.y * compression, rel.z * compression);
            pose.mulPose(rotation);
            final float scale = (float)(t.getFloat("Scale") * compression);
            // The flipped Y and the -1.501 shift match the vanilla living-entity model transform.
            pose.scale(scale, -scale, scale);
            pose.translate(0.0, -1.501, 0.0);
            ProceduralAlienClient.renderFar(v.proxy, pose, (float) ClientUniverse.renderTick());
        }
        // Flushes the buffered geometry from every creature drawn this frame.
        mc.renderBuffers().bufferSource().endBatch();
    }
    public static void reset() {
        VIEWS.clear();
    }
    private GiantAlienClient() {}
}
