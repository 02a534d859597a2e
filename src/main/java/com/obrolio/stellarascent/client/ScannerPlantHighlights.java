/*
 * While the scanner is held, every tenth client tick scans a 17×9×17 block box around the camera
 * and caches up to 128 positions of known plants. Scanning runs in sub-level coordinates when a
 * body is present. At the after-entities stage the cache is merged with the nameplate's aimed
 * plant, each position is checked again, and a line box is drawn around its shape, placed and
 * rotated through any containing sub-level's render pose. known decides for both alien and vanilla
 * plants whether a position counts.
 */
package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.world.discovery.DiscoveryData;
import com.obrolio.stellarascent.world.discovery.VanillaScans;
import com.obrolio.stellarascent.world.flora.FloraBlock;
import com.obrolio.stellarascent.world.flora.FloraBlockEntity;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4fStack;
import org.joml.Quaternionf;

/** While the scanner is held, known plants near the camera (placed alien plants and vanilla plants from
 *  VanillaScans), plus the aimed one, are outlined with a green line box. */
@EventBusSubscriber(modid = "stellarascent", value = Dist.CLIENT)
public final class ScannerPlantHighlights {
    /**
     * Cached positions, rebuilt every tenth held tick and cleared at once when the scanner is put
     * away.
     */
    private static final List<BlockPos> nearby = new ArrayList<>();
    /**
     * Counts only ticks while the scanner is held, to throttle the box scan.
     */
    private static int ticks;

    /**
     * Unloaded chunks return false before any block lookup; otherwise an alien plant needs its
     * genome id discovered and a vanilla plant its plant id.
     */
    static boolean known(BlockPos pos) {
        ClientLevel l = Minecraft.getInstance().level;
        if (l == null || !l.hasChunkAt(pos)) return false;
        BlockState state = l.getBlockState(pos);
        if (state.getBlock() instanceof FloraBlock) {
            BlockEntity be = l.getBlockEntity(pos);
            // A FloraBlock without a matching block entity counts as unknown and never falls
            // through to the vanilla check.
            return be instanceof FloraBlockEntity f
                && DiscoveryClient.known(DiscoveryData.plant(f.genome().seed(), f.genome().generation()));
        }
        return VanillaScans.plant(state) && DiscoveryClient.known(VanillaScans.plantId(state));
    }

    @SubscribeEvent
    public static void tick(ClientTickEvent.Post e) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || !DiscoveryClient.holding()) {
            nearby.clear();
            return;
        }
        // Between scans the previous list stays in use.
        if (++ticks % 10 != 0) return;
        nearby.clear();
        Vec3 point = mc.gameRenderer.getMainCamera().getPosition();
        ClientSubLevel body = ClientHugeWorld.body();
        // On a body, the camera position is turned into the body's local coordinates so the box
        // covers the blocks around it there.
        if (body != null) point = body.logicalPose().transformPositionInverse(point);
        BlockPos center = BlockPos.containing(point);
        // Scan a box around the camera, keeping at most 128 plants
        for (BlockPos p : BlockPos.betweenClosed(center.offset(-8, -4, -8), center.offset(8, 4, 8))) {
            if (!known(p)) continue;
            // betweenClosed hands out one reused mutable position, so each kept entry is copied.
            nearby.add(p.immutable());
            // Capped at 128 entries; iteration order decides which plants are left out.
            if (nearby.size() == 128) break;
        }
    }

    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        Minecraft mc = Minecraft.getInstance();
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_ENTITIES || mc.level == null
            || mc.screen != null || mc.options.hideGui || !DiscoveryClient.holding()) return;
        // The set drops a duplicate when the aimed plant is already cached and keeps the cached
        // order.
        LinkedHashSet<BlockPos> points = new LinkedHashSet<>(nearby);
        BlockPos aimed = ScannerNameplates.aimedPlant();
        // The aimed plant is outlined even outside the scanned box or before the next scan.
        if (aimed != null && known(aimed)) points.add(aimed);
        if (points.isEmpty()) return;
        MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
        buffers.endBatch();
        Matrix4fStack stack = RenderSystem.getModelViewStack();
        stack.pushMatrix().identity();
        RenderSystem.applyModelViewMatrix();
        try {
            float partial = event.getPartialTick().getGameTimeDeltaPartialTick(false);
            for (BlockPos at : points) {
                // Rechecked each frame because the cache can be up to ten ticks old.
                if (!known(at)) continue;
                BlockState state = mc.level.getBlockState(at);
                VoxelShape shape = state.getShape(mc.level, at);
                // An empty shape has no bounds to outline.
                if (shape.isEmpty()) continue;
                PoseStack pose = new PoseStack();
                pose.last().pose().set(event.getModelViewMatrix());
                Vec3 origin = Vec3.atLowerCornerOf(at);
                ClientSubLevel body = Sable.HELPER.getContainingClient(at);
                // The block's lower corner is moved into world space through the body's
                // interpolated render pose.
                if (body != null) origin = body.renderPose(partial).transformPosition(origin);
                Vec3 delta = origin.subtract(event.getCamera().getPosition());
                pose.translate(delta.x, delta.y, delta.z);
                // Rotating by the body's orientation lines the box up with a tilted sub-level,
                // since the box is in block-local coordinates.
                if (body != null) pose.mulPose(new Quaternionf(body.renderPose(partial).orientation()));
                // Inflating by 0.015 puts the lines just outside the block faces; the colour is
                // mostly green and blue at 0.8 alpha.
                LevelRenderer.renderLineBox(pose, buffers.getBuffer(RenderType.lines()),
                    shape.bounds().inflate(0.015), 0.35f, 1f, 0.8f, 0.8f);
            }
            // Only the line buffer is flushed, while the identity model-view is still active.
            buffers.endBatch(RenderType.lines());
        } finally {
            stack.popMatrix();
            RenderSystem.applyModelViewMatrix();
        }
    }

    private ScannerPlantHighlights() {}
}
