/*
 * Draws ropes once per frame after entities: winch components at sub-level rope ends, rope
 * segments as stretched middle pieces joined by knots, and player harness tethers. Rope strands
 * come from the client rope manager, and tethers come from `SpaceEquipmentClient`. `harnessPoints`
 * supplies each tether's path: it places the anchor in world space and the end at the tethered
 * entity's waist. It then reshapes a matching simulated strand to fit those ends, or falls back to
 * a straight line. Static counters accumulate drawn segments, winches and harnesses, and this
 * class only ever increases them.
 */
package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.network.TetherStatePacket;
import com.obrolio.stellarascent.world.oxygen.PlayerTethers;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.simibubi.create.AllBlocks;
import com.simibubi.create.AllPartialModels;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.api.sublevel.ClientSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.Pose3dc;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.simulated_team.simulated.content.blocks.rope.rope_winch.RopeWinchBlockEntity;
import dev.simulated_team.simulated.content.blocks.rope.strand.client.ClientLevelRopeManager;
import dev.simulated_team.simulated.content.blocks.rope.strand.client.ClientRopePoint;
import dev.simulated_team.simulated.content.blocks.rope.strand.client.ClientRopeStrand;
import dev.simulated_team.simulated.index.SimPartialModels;

import gravitychanger.api.GravityChangerAPI;
import gravitychanger.util.RotationUtil;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import net.createmod.catnip.render.CachedBuffers;
import net.createmod.catnip.render.SuperByteBuffer;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Quaterniond;
import org.joml.Quaternionf;
import org.joml.Vector3d;

/** Renders Simulated ropes attached to Sable sub-levels, their winches, and player harness tethers. */
@EventBusSubscriber(modid = "stellarascent", value = Dist.CLIENT)
public final class NativeRopeRenderer {
    private static long drawn, winchesDrawn, harnessesDrawn;

    public static long drawnSegments() {return drawn;}
    public static long drawnWinches() {return winchesDrawn;}
    public static long drawnHarnesses() {return harnessesDrawn;}

    /**
     * True when either end lies inside a sub-level of the current client level; false when there
     * is no level.
     */
    public static boolean nativeRope(ClientRopeStrand rope) {
        Minecraft mc = Minecraft.getInstance();
        return mc.level != null && ((rope.startAttachment != null
                && Sable.HELPER.getContaining(mc.level, rope.startAttachment) != null)
                || (rope.endAttachment != null
                && Sable.HELPER.getContaining(mc.level, rope.endAttachment) != null));
    }

    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        // Only the after-entities stage draws, so ropes are emitted once per frame.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_ENTITIES) return;
        long started = RenderWorkMeter.start();
        // The `finally` ends the work meter even if drawing throws.
        try {renderMeasured(event);} finally {RenderWorkMeter.end("NativeRopeRenderer", started);}
    }

    private static void renderMeasured(RenderLevelStageEvent event) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return;
        Iterable<ClientRopeStrand> strands =
                ClientLevelRopeManager.getOrCreate(mc.level).getAllStrands();
        List<TetherStatePacket> tethers =
                SpaceEquipmentClient.tethers();
        // Nothing to draw, so this returns before fetching buffers or models.
        if (!strands.iterator().hasNext() && tethers.isEmpty()) {
            RenderWorkMeter.count("Empty native rope renderer", 1);
            return;
        }
        MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
        // Every piece goes into one solid vertex consumer, which is flushed once by
        // `endBatch(type)` at the end.
        RenderType type = RenderType.solid();
        VertexConsumer vertices = buffers.getBuffer(type);
        // A fresh pose stack starts at identity, and every translation below is made
        // camera-relative by subtracting `eye`.
        PoseStack pose = new PoseStack();
        SuperByteBuffer middle = CachedBuffers.partialFacing(AllPartialModels.ROPE,
                AllBlocks.ROPE.getDefaultState(), Direction.NORTH);
        SuperByteBuffer knot = CachedBuffers.partialFacing(SimPartialModels.ROPE_KNOT,
                AllBlocks.ROPE.getDefaultState(), Direction.NORTH);
        Vec3 eye = event.getCamera().getPosition();
        float partial = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        // Records each attachment block position across all strands this frame, so an end shared
        // by two ropes is visited only once. Positions are added before any winch check, so
        // non-winch ends are recorded too.
        HashSet<BlockPos> winches = new HashSet<>();
        for (ClientRopeStrand rope : strands) {
            // Only ropes attached to a sub-level or to a player are handled here.
            if (!nativeRope(rope) && !SpaceEquipmentClient.playerRope(rope.startAttachment))
                continue;
            ObjectArrayList<ClientRopePoint> points = rope.getPoints();
            // Winch ends inside visible sub-levels are drawn once each with the winch's
            // own component renderer, posed by the sub-level's render pose.
            for (Vec3 attachmentPoint : new Vec3[] {rope.startAttachment, rope.endAttachment}) {
                if (attachmentPoint == null) continue;
                BlockPos end = BlockPos.containing(attachmentPoint);
                // `add` returns false for a position already seen this frame.
                if (!winches.add(end)) continue;
                SubLevel nativeBody = Sable.HELPER.getContaining(mc.level, end);
                if (!(nativeBody instanceof ClientSubLevel body)
                        || !ClientHugeWorld.visibleTerrain(body.getUniqueId())) continue;
                // The winch block entity is looked up in the sub-level's own plot chunk, after
                // converting the chunk position to plot-local coordinates.
                LevelChunk chunk = body.getPlot().getChunk(
                        body.getPlot().toLocal(new ChunkPos(end)));
                if (chunk == null || !(chunk.getBlockEntity(end)
                        instanceof RopeWinchBlockEntity be)) continue;
                BlockEntityRenderer<RopeWinchBlockEntity> renderer = mc.getBlockEntityRenderDispatcher().getRenderer(be);
                // Only renderers implementing `NativeWinchAccess` expose the component draw used
                // here.
                if (!(renderer instanceof NativeWinchAccess nativeRenderer)) continue;
                Pose3dc bodyPose = body.renderPose(partial);
                // The block corner is moved into world space by the sub-level's render pose; the
                // pose stack then translates relative to the camera and rotates by the pose
                // orientation.
                Vector3d at = bodyPose.transformPosition(
                        new Vector3d(end.getX(), end.getY(), end.getZ()));
                pose.pushPose();
                pose.translate(at.x - eye.x, at.y - eye.y, at.z - eye.z);
                pose.mulPose(new Quaternionf(bodyPose.orientation()));
                nativeRenderer.stellarAscent$components(be, partial, pose, buffers,
                        LevelRenderer.getLightColor(mc.level, end), OverlayTexture.NO_OVERLAY);
                pose.popPose();
                winchesDrawn++;
            }
            // Ropes starting on a player get their winch ends drawn above but no segments in this
            // loop.
            if (SpaceEquipmentClient.playerRope(rope.startAttachment)) continue;
            // Here `nativeRope` is true, so at least one attachment is non-null; light is sampled
            // once there and used for the whole rope.
            Vec3 attachment = rope.startAttachment != null ? rope.startAttachment : rope.endAttachment;
            int light = LevelRenderer.getLightColor(mc.level, BlockPos.containing(attachment));
            // Each consecutive pair of points forms one segment, so n points give n - 1 segments.
            for (int i = 1; i < points.size(); i++) {
                Vector3d a = points.get(i - 1).renderPos(partial, new Vector3d()).sub(eye.x, eye.y, eye.z);
                Vector3d b = points.get(i).renderPos(partial, new Vector3d()).sub(eye.x, eye.y, eye.z);
                // 262144 is 512 squared, so a segment is skipped when both ends are more than 512
                // blocks from the camera or either end is not finite.
                if (!a.isFinite() || !b.isFinite() || Math.min(a.lengthSquared(), b.lengthSquared()) > 262144)
                    continue;
                Vector3d axis = new Vector3d(b).sub(a);
                // A near-zero axis would make `normalize` produce NaN.
                if (axis.lengthSquared() < 1.0e-10) continue;
                axis.normalize();
                // Rotates the model's +Y axis onto the segment direction.
                Quaternionf rotation = new Quaternionf().rotationTo(0, 1, 0,
                        (float) axis.x, (float) axis.y, (float) axis.z);
                pose.pushPose();
                pose.translate(a.x, a.y, a.z);
                pose.mulPose(rotation);
                // Centres the unit-cube model on point `a`. The knot is drawn there only from the
                // second segment on, so knots sit at joints and not at the open first end.
                pose.translate(-0.5, -0.5, -0.5);
                if (i > 1) knot.light(light).renderInto(pose, vertices);
                pose.translate(0, 0.5, 0);
                // After moving up half a block, scaling Y by the segment length stretches the
                // unit-tall middle model from `a` to `b`.
                pose.scale(1, (float) a.distance(b), 1);
                middle.light(light).renderInto(pose, vertices);
                pose.popPose();
                drawn++;
            }
        }
        // Tethers use the same segment drawing, but take their points from `harnessPoints` and
        // their light from the anchor block.
        for (var tether : tethers) {
            List<Vec3> points = harnessPoints(tether, partial);
            // Fewer than two points means the tether could not be resolved this frame.
            if (points.size() < 2) continue;
            int light = LevelRenderer.getLightColor(mc.level,
                    BlockPos.containing(tether.anchor()));
            // The anchor-block light is passed through `DynamicLights` before use.
            light = DynamicLights.light(light, mc.level, BlockPos.containing(tether.anchor()));
            boolean visible = false;
            for (int i = 1; i < points.size(); i++) {
                Vector3d a = new Vector3d(points.get(i - 1).x, points.get(i - 1).y,
                        points.get(i - 1).z).sub(eye.x, eye.y, eye.z);
                Vector3d b = new Vector3d(points.get(i).x, points.get(i).y,
                        points.get(i).z).sub(eye.x, eye.y, eye.z);
                if (!a.isFinite() || !b.isFinite()
                        || Math.min(a.lengthSquared(), b.lengthSquared()) > 262144)
                    continue;
                Vector3d axis = new Vector3d(b).sub(a);
                if (axis.lengthSquared() < 1.0e-10) continue;
                axis.normalize();
                pose.pushPose();
                pose.translate(a.x, a.y, a.z);
                pose.mulPose(new Quaternionf().rotationTo(0, 1, 0,
                        (float) axis.x, (float) axis.y, (float) axis.z));
                pose.translate(-0.5, -0.5, -0.5);
                if (i > 1) knot.light(light).renderInto(pose, vertices);
                pose.translate(0, 0.5, 0);
                pose.scale(1, (float) a.distance(b), 1);
                middle.light(light).renderInto(pose, vertices);
                pose.popPose();
                drawn++;
                visible = true;
            }
            // A harness counts as drawn when at least one of its segments survived the distance
            // and length checks.
            if (visible) harnessesDrawn++;
        }
        // Flushes the solid batch once, after all ropes and tethers are queued.
        buffers.endBatch(type);
    }

    /** Returns world-space points along a harness tether, or an empty list when it can't be resolved. */
    public static List<Vec3> harnessPoints(
            TetherStatePacket tether, float partial) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return List.of();
        // Players are looked up by UUID first; otherwise rendered entities are scanned, so a
        // non-player living entity can also be the tethered target.
        LivingEntity target = mc.level.getPlayerByUUID(tether.player());
        if (target == null) for (Entity entity : mc.level.entitiesForRendering())
            if (entity instanceof LivingEntity living
                    && living.getUUID().equals(tether.player())) {
                target = living;
                break;
            }
        // Dead, removed or missing targets yield an empty list, which the renderer skips.
        if (target == null || !target.isAlive() || target.isRemoved()) return List.of();
        Player player = target instanceof Player p ? p : null;
        ClientSubLevelContainer container = SubLevelContainer
                .getContainer(mc.level);
        SubLevel nativeBody = container == null ? null : container.getSubLevel(tether.ship());
        ClientSubLevel ship = nativeBody instanceof ClientSubLevel
                ? (ClientSubLevel) nativeBody : null;
        // An unknown ship is only accepted for the `WORLD` tether, whose anchor is already in
        // world coordinates.
        if (ship == null && !tether.ship().equals(PlayerTethers.WORLD)) return List.of();
        // For a ship tether, the anchor is in ship coordinates and is moved into world space by
        // the ship's render pose.
        Vec3 start = ship == null ? tether.anchor() : ship.renderPose(partial)
                .transformPosition(tether.anchor());
        Vec3 end;
        if (player != null && player == mc.player && ClientSpacewalk.cabin(player)
                && ClientSpacewalk.ship() == ship)
            // Seated in the cabin of the tether's ship: the waist is taken from the cabin eye.
            end = ClientSpacewalk.cabinEye(partial, player.getBbHeight() * 0.5);
        else {
            // For the local player, `freeFeet` may supply the feet position; a null result falls
            // back to the interpolated entity position.
            Vec3 feet = player != null && player == mc.player
                    ? ClientSpacewalk.freeFeet(player, partial) : null;
            if (feet == null) feet = target.getPosition(partial);
            if (player != null) {
                // Players get a half-height waist offset rotated by their body pose; other
                // entities get it rotated by their gravity direction.
                Quaterniond q = SpaceEquipmentClient.bodyPose(player);
                Vector3d waist = q.transform(new Vector3d(0,
                        player.getBbHeight() * 0.5, 0));
                end = feet.add(waist.x, waist.y, waist.z);
            } else end = feet.add(RotationUtil.vecPlayerToWorld(new Vec3(0,
                    target.getBbHeight() * 0.5, 0),
                    GravityChangerAPI.getGravityDirection(target)));
        }
        // Only the cabin-eye branch can leave `end` null, since `Vec3.add` always returns a
        // vector.
        if (end == null) return List.of();

        // Preserve the attached harness's simulated sag when available.
        ClientRopeStrand nativeStrand = null;
        // Takes the first strand whose start is within one block (squared distance under 1) of the
        // tether's raw anchor.
        for (ClientRopeStrand candidate : ClientLevelRopeManager.getOrCreate(mc.level).getAllStrands())
            if (candidate.startAttachment != null
                    && candidate.startAttachment.distanceToSqr(tether.anchor()) < 1) {
                nativeStrand = candidate;
                break;
            }
        ArrayList<Vec3> result = new ArrayList<>();
        if (nativeStrand != null && nativeStrand.getPoints().size() > 1) {
            ObjectArrayList<ClientRopePoint> points = nativeStrand.getPoints();
            Vector3d first = points.getFirst().renderPos(partial, new Vector3d());
            Vector3d last = points.getLast().renderPos(partial, new Vector3d());
            Vector3d span = new Vector3d(last).sub(first);
            // Keep the rope's curvature but stretch it linearly so its endpoints
            // meet the anchor and the player's waist.
            Vector3d correction = new Vector3d(end.x - start.x, end.y - start.y,
                    end.z - start.z).sub(span);
            for (int i = 0; i < points.size(); i++) {
                double t = i / (double) (points.size() - 1);
                Vector3d p = points.get(i).renderPos(partial, new Vector3d())
                        .sub(first).fma(t, correction).add(start.x, start.y, start.z);
                Vec3 chord = start.lerp(end, t);
                // If any reshaped point is not finite or strays from the straight chord by more
                // than the tether length, the whole shape is discarded and the straight fallback
                // is used.
                if (!p.isFinite() || p.distanceSquared(new Vector3d(chord.x, chord.y, chord.z))
                        > tether.length() * tether.length()) {
                    result.clear();
                    break;
                }
                result.add(new Vec3(p.x, p.y, p.z));
            }
        }
        if (result.isEmpty()) {
            // The fallback straight line uses ceil(length) segments clamped to 2..256, with count
            // + 1 points. A length of 7.2 gives 8 segments and 9 points; a length of 0.5 gives 2
            // segments and 3 points.
            int count = Math.clamp((int) Math.ceil(tether.length()), 2, 256);
            for (int i = 0; i <= count; i++) result.add(start.lerp(end, i / (double) count));
        }
        return result;
    }

    private NativeRopeRenderer() {}
}
