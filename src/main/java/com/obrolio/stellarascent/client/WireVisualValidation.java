/*
 * Checks that the wire mesh drawn by the Create New Age connector renderer ends at each
 * connector's terminal point. tick is polled once per client tick. After a warm-up it places two
 * linked connectors in a Ponder scene world at coordinates near 26 million, then probes the
 * renderer for all six source facings and several partial ticks. It then shows the Gallery screen,
 * takes a screenshot and logs the result. probe renders into Capture and compares the averaged
 * wire ends with the expected terminals, while tick, probe and Gallery share the static connectors
 * and world.
 */
package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.StellarAscent;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.createmod.ponder.foundation.PonderIndex;
import net.createmod.ponder.foundation.PonderScene;
import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.antarcticgardens.cna.content.electricity.connector.AbstractElectricalConnector;
import org.antarcticgardens.cna.content.electricity.connector.ElectricalConnectorRenderer;
import org.antarcticgardens.cna.content.electricity.wire.ElectricWireItem;
import org.antarcticgardens.cna.content.electricity.wire.WireType;
import org.joml.Quaternionf;
import org.joml.Vector3d;
import org.joml.Vector3f;

final class WireVisualValidation {
    /**
     * ticks counts polls before setup starts; age counts polls after setup and triggers the
     * screenshot at 20 and the finish after 45.
     */
    private static int ticks, age;
    private static AbstractElectricalConnector sourceConnector;
    private static AbstractElectricalConnector targetConnector;
    /**
     * Level taken from a compiled Ponder scene rather than mc.level, so the test blocks are placed
     * in that scene's world.
     */
    private static Level world;
    /**
     * Largest terminal error across every probe, reported in the pass message.
     */
    private static double worst;

    /**
     * Returns true only on the poll that logs the pass, and any failed check throws
     * IllegalStateException. Setup runs on the first poll where the counter has reached 100 and
     * both world conditions hold, because sourceConnector stays null until then.
     */
    static boolean tick(Minecraft mc) throws Exception {
        if (mc.player == null || mc.level == null) return false;
        // Turned off so that losing window focus does not pause the game during the run.
        mc.options.pauseOnLostFocus = false;
        if (sourceConnector == null) {
            if (++ticks < 100 || !ClientHugeWorld.local() || ClientUniverse.entering()) return false;
            List<PonderScene> scenes = PonderIndex.getSceneAccess().compile(ResourceLocation.parse("stellarascent:wireless_camera"));
            world = scenes.getFirst().getWorld();
            Block connectorBlock = BuiltInRegistries.BLOCK.get(ResourceLocation.parse("create_new_age:electrical_connector"));
            check(connectorBlock != Blocks.AIR, "Missing native connector");
            BlockPos source = new BlockPos(-26000004, 83, 26000003);
            // The target is 13, 3 and 5 blocks away from the source, so the wire runs diagonally
            // across all three axes.
            BlockPos target = source.offset(13, 3, 5);
            world.setBlock(source, connectorBlock.defaultBlockState().setValue(BlockStateProperties.FACING, Direction.EAST), 3);
            world.setBlock(target, connectorBlock.defaultBlockState().setValue(BlockStateProperties.FACING, Direction.WEST), 3);
            sourceConnector = (AbstractElectricalConnector) world.getBlockEntity(source);
            targetConnector = (AbstractElectricalConnector) world.getBlockEntity(target);
            check(sourceConnector != null && targetConnector != null, "Disposable large-coordinate world failed to create connectors");
            // Links are written straight into each connector's private map, in both directions,
            // instead of going through placement code.
            connections(sourceConnector).put(target, WireType.COPPER);
            connections(targetConnector).put(source, WireType.COPPER);
            for (Direction facing : Direction.values()) {
                // Each pass re-places the source with a new FACING. The block entity is then read
                // again and relinked, so the probe renders the entity the level now holds, with
                // its link present.
                world.setBlock(source, connectorBlock.defaultBlockState().setValue(BlockStateProperties.FACING, facing), 3);
                sourceConnector = (AbstractElectricalConnector) world.getBlockEntity(source);
                connections(sourceConnector).put(target, WireType.COPPER);
                // Three partial ticks go through the placed-wire renderer, then one held-wire
                // preview runs, giving 6 facings times 4 = 24 probes.
                for (float partial : new float[] {0f, .5f, 1f}) probe(mc, sourceConnector, partial, false);
                probe(mc, sourceConnector, 1f, true);
            }
            // Facing is reset to EAST so the gallery shows the two terminals facing each other.
            world.setBlock(source, connectorBlock.defaultBlockState().setValue(BlockStateProperties.FACING, Direction.EAST), 3);
            sourceConnector = (AbstractElectricalConnector) world.getBlockEntity(source);
            connections(sourceConnector).put(target, WireType.COPPER);
            mc.setScreen(new Gallery());
        }
        // Reopens the gallery if another screen has replaced it.
        if (!(mc.screen instanceof Gallery)) mc.setScreen(new Gallery());
        if (++age == 20) Screenshot.grab(mc.gameDirectory, "wire-terminals-aligned.png", mc.getMainRenderTarget(), component -> {});
        if (age > 45) {
            StellarAscent.LOGGER.info("WIRE VISUALS PASSED: actual CNA renderer and held-wire preview, six connector faces, three render times, 26-million block storage coordinates; maximum terminal center error={} blocks", worst);
            mc.setScreen(null);
            return true;
        }
        return false;
    }

    /**
     * Returns the live field value rather than a copy, so puts and removes change the connector
     * itself.
     */
    private static Map<BlockPos, WireType> connections(AbstractElectricalConnector connector) throws Exception {
        Field field = AbstractElectricalConnector.class.getDeclaredField("connectorPositions");
        field.setAccessible(true);
        return (Map<BlockPos, WireType>) field.get(connector);
    }

    /**
     * Renders one connector's wire under a fixed rotation and fails unless both wire ends land
     * within 1e-5 blocks of the rotated terminal points. When preview is true, it draws the
     * held-wire preview instead of the placed wire.
     */
    private static void probe(Minecraft mc, AbstractElectricalConnector connector, float partial, boolean preview) throws Exception {
        Capture capture = new Capture();
        PoseStack pose = new PoseStack();
        Quaternionf transform = new Quaternionf().rotationXYZ(.47f, .83f, -.29f);
        pose.mulPose(transform);
        // The preview needs temporary player state: a copper wire stack bound to this connector, a
        // first-person camera, and a hit result on the target's centre on its WEST face. The
        // target's back-link to this connector is removed while it renders.
        if (preview) {
            ItemStack oldItem = mc.player.getMainHandItem();
            HitResult oldHit = mc.hitResult;
            Item wire = BuiltInRegistries.ITEM.get(ResourceLocation.parse("create_new_age:copper_wire"));
            ItemStack stack = new ItemStack(wire);
            check(wire instanceof ElectricWireItem, "Missing wire item");
            Method bind = ElectricWireItem.class.getDeclaredMethod("setBoundConnector", ItemStack.class, AbstractElectricalConnector.class);
            bind.setAccessible(true);
            bind.invoke(wire, stack, connector);
            CameraType oldCamera = mc.options.getCameraType();
            mc.options.setCameraType(CameraType.FIRST_PERSON);
            WireType removed = connections(targetConnector).remove(connector.getBlockPos());
            mc.player.setItemInHand(InteractionHand.MAIN_HAND, stack);
            mc.hitResult = new BlockHitResult(Vec3.atCenterOf(targetConnector.getBlockPos()), Direction.WEST, targetConnector.getBlockPos(), false);
            // finally restores the held item, hit result, camera and link even if rendering
            // throws. The back-link is put back only if one was removed.
            try { new ElectricalConnectorRenderer(null).renderHand(connector, partial, pose, source -> capture); }
            finally {
                mc.player.setItemInHand(InteractionHand.MAIN_HAND, oldItem);
                mc.hitResult = oldHit;
                mc.options.setCameraType(oldCamera);
                if (removed != null) connections(targetConnector).put(connector.getBlockPos(), removed);
            }
        } else mc.getBlockEntityRenderDispatcher().getRenderer(connector).render(connector, partial, pose, source -> capture, 0xF000F0, OverlayTexture.NO_OVERLAY);
        // Each segment is read as 16 vertices in four quads of four, so a count of zero or one
        // that is not a multiple of 16 fails.
        check(capture.points.size() >= 16 && capture.points.size() % 16 == 0, "Patched mesh never reached the native render buffer");
        check(capture.normals == capture.points.size(), "Wire vertex is missing its required normal");
        // Expected ends are in the source block's local frame, and the target's point is shifted
        // by the block delta; for example, target = source + (13, 3, 5) adds (13, 3, 5).
        Vec3 local = connector.getConnectionPoint(), normalized = targetConnector.getConnectionPoint()
                .add(targetConnector.getBlockPos().getX() - connector.getBlockPos().getX(), targetConnector.getBlockPos().getY() - connector.getBlockPos().getY(), targetConnector.getBlockPos().getZ() - connector.getBlockPos().getZ());
        // Average the starting vertices of the first segment and the ending vertices of the last segment
        Vector3d first = new Vector3d(), last = new Vector3d();
        int n = capture.points.size();
        // In each quad, vertices 0 and 3 form the start edge and vertices 1 and 2 form the end
        // edge, giving eight vertices per end and hence the division by 8. With n = 48, the last
        // segment covers indices 32 to 47.
        for (int i = 0; i < 16; i++) {
            if (i % 4 == 0 || i % 4 == 3) first.add(capture.points.get(i));
            if (i % 4 == 1 || i % 4 == 2) last.add(capture.points.get(n - 16 + i));
        }
        first.div(8); last.div(8);
        // Expected points get the same rotation as the pose, so both sides are compared in
        // rendered space.
        var ea = transform.transform(new Vector3f((float) local.x, (float) local.y, (float) local.z));
        var eb = transform.transform(new Vector3f((float) normalized.x, (float) normalized.y, (float) normalized.z));
        // The worse of the two ends decides whether the probe passes.
        double error = Math.max(first.distance(ea.x, ea.y, ea.z), last.distance(eb.x, eb.y, eb.z));
        worst = Math.max(worst, error);
        check(error < 1e-5, "Wire misses connector terminal by " + error + " blocks, preview=" + preview);
    }

    /**
     * Vertex sink that receives every render type, because probe's buffer lambda ignores the
     * requested type. It keeps positions, counts normals, and drops color and texture data.
     */
    private static final class Capture implements VertexConsumer {
        final List<Vector3d> points = new ArrayList<>();
        int normals;
        @Override public VertexConsumer addVertex(float x, float y, float z) { points.add(new Vector3d(x, y, z)); return this; }
        @Override public VertexConsumer setColor(int red, int green, int blue, int alpha) { return this; }
        @Override public VertexConsumer setUv(float u, float v) { return this; }
        @Override public VertexConsumer setUv1(int u, int v) { return this; }
        @Override public VertexConsumer setUv2(int u, int v) { return this; }
        /**
         * Each normal must be finite, and the count lets probe check that there is one normal per
         * vertex.
         */
        @Override public VertexConsumer setNormal(float x, float y, float z) {
            check(Float.isFinite(x) && Float.isFinite(y) && Float.isFinite(z), "Invalid wire normal");
            normals++;
            return this;
        }
    }

    /**
     * Non-pausing screen that draws both connectors, their wire and a backing log for the
     * screenshot.
     */
    private static final class Gallery extends Screen {
        Gallery() { super(Component.literal("ELECTRICAL WIRE / CONNECTOR ALIGNMENT")); }
        @Override public boolean isPauseScreen() { return false; }
        @Override public void render(GuiGraphics graphics, int mouseX, int mouseY, float partial) {
            graphics.fill(0, 0, width, height, 0xFF13202B);
            graphics.drawCenteredString(font, title, width / 2, 18, 0xFFE5C6A1);
            PoseStack pose = graphics.pose();
            MultiBufferSource.BufferSource buffers = minecraft.renderBuffers().bufferSource();
            // Fits a 17 by 12 block area; for example, an 854 by 480 screen gives min(50.2, 40) =
            // 40 pixels per block.
            float scale = Math.min(width / 17f, height / 12f);
            pose.pushPose();
            pose.translate(width * .17, height * .66, 150);
            // The negative Y scale flips the GUI's downward y axis, so world up is drawn upward.
            pose.scale(scale, -scale, scale);
            pose.mulPose(new Quaternionf().rotateX(.3f).rotateY(-.3f));
            for (AbstractElectricalConnector connector : List.of(sourceConnector, targetConnector)) {
                // Positions are relative to the source, so the target is drawn 13, 3 and 5 blocks
                // over from the lower-left anchor.
                BlockPos offset = connector.getBlockPos().subtract(sourceConnector.getBlockPos());
                pose.pushPose();
                pose.translate(offset.getX(), offset.getY(), offset.getZ());
                minecraft.getBlockRenderer().renderSingleBlock(connector.getBlockState(), pose, buffers, 0xF000F0, OverlayTexture.NO_OVERLAY);
                minecraft.getBlockEntityRenderDispatcher().getRenderer(connector).render(connector, partial, pose, buffers, 0xF000F0, OverlayTexture.NO_OVERLAY);
                // Steps one block against the facing, on X only, to draw a log behind the
                // connector. With the final EAST and WEST facings, this is -1 for the source and
                // +1 for the target.
                pose.translate(connector.getBlockState().getValue(BlockStateProperties.FACING).getOpposite().getStepX(), 0, 0);
                minecraft.getBlockRenderer().renderSingleBlock(Blocks.OAK_LOG.defaultBlockState(), pose, buffers, 0xF000F0, OverlayTexture.NO_OVERLAY);
                pose.popPose();
            }
            pose.popPose();
            // Flushes the batched blocks and wire before the caption text is drawn.
            buffers.endBatch();
            graphics.drawCenteredString(font, "Both cable ends meet the connector terminals", width / 2, height - 44, 0xFFAAD8D0);
            graphics.drawCenteredString(font, "Precise at large coordinates / exact ends on fractional lengths", width / 2, height - 24, 0xFFB9CBD4);
        }
    }
    /**
     * Every failed condition in the run surfaces as an IllegalStateException carrying the given
     * message.
     */
    private static void check(boolean value, String message) { if (!value) throw new IllegalStateException(message); }
    private WireVisualValidation() {}
}
