/*
 * Computes and renders electrical wire meshes between connectors and for the wire held in hand,
 * where either end may sit on a moving sub-level. Endpoints are first expressed in the start
 * block's local frame: directly by block offset when both ends share a body, otherwise through
 * scene space via scene and local. draw then samples a drooping curve from WireCurve and emits a
 * four-sided tube with per-segment light. All geometry stays in doubles until vertex casts each
 * corner to float.
 */
package com.obrolio.stellarascent.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.companion.math.Pose3dc;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.List;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.antarcticgardens.cna.CNARenderTypes;
import org.antarcticgardens.cna.config.CNAConfig;
import org.antarcticgardens.cna.content.electricity.connector.AbstractElectricalConnector;
import org.antarcticgardens.cna.content.electricity.wire.ElectricWireItem;
import org.antarcticgardens.cna.content.electricity.wire.WireType;
import org.joml.Vector3d;
import org.joml.Vector3dc;
import org.joml.Vector3f;

/**
 * Places each electrical endpoint in one live local frame before its geometry is
 * first converted to floating point.
 */
public final class ElectricalWireVisuals {
    /**
     * Returns the interpolated render pose for client sub-levels, the logical pose for other
     * sub-levels, and null for blocks not on any sub-level.
     */
    static Pose3dc pose(SubLevel body, float partial) {
        return body instanceof ClientSubLevel client ? client.renderPose(partial)
                : body == null ? null : body.logicalPose();
    }

    /**
     * Returns the block-local point `local` at `pos` in scene coordinates, using the pose of
     * whichever sub-level contains `pos` at this partial tick.
     */
    static Vector3d scene(Level level, BlockPos pos, Vec3 local, float partial) {
        SubLevel body = Sable.HELPER.getContaining(level, pos);
        return WireCurve.inFrame(null, new Vector3d(), pose(body, partial),
                new Vector3d(pos.getX() + local.x, pos.getY() + local.y, pos.getZ() + local.z));
    }

    /**
     * Returns `scenePoint` relative to `origin`, in the frame of the sub-level containing
     * `origin`, so it can be drawn under a pose stack anchored at that block.
     */
    static Vector3d local(Level level, BlockPos origin, Vector3dc scenePoint, float partial) {
        SubLevel body = Sable.HELPER.getContaining(level, origin);
        return WireCurve.inFrame(pose(body, partial),
                new Vector3d(origin.getX(), origin.getY(), origin.getZ()),
                null, scenePoint);
    }

    public static void connection(BlockPos start, BlockPos end, WireType type, PoseStack pose,
                                  MultiBufferSource buffers, Level level, float partial) {
        // Draws only from the lower position to the higher one, so a link reported by both
        // connectors is meshed once, and a self-link is skipped.
        if (start.compareTo(end) >= 0) return;
        if (!(level.getBlockEntity(start) instanceof AbstractElectricalConnector source)
                || !(level.getBlockEntity(end) instanceof AbstractElectricalConnector target)) {
            return;
        }
        Vector3f from = source.getConnectionPoint().toVector3f();
        Vec3 toLocal = target.getConnectionPoint();
        Vector3d to;
        // On the same body the block offset is exact: start (0,64,0), end (3,64,-2) and toLocal
        // (0.5,0.5,0.5) give to = (3.5,0.5,-1.5), with no pose transform.
        if (Sable.HELPER.getContaining(source) == Sable.HELPER.getContaining(target)) {
            to = new Vector3d((double) end.getX() - start.getX() + toLocal.x,
                    (double) end.getY() - start.getY() + toLocal.y,
                    (double) end.getZ() - start.getZ() + toLocal.z);
        } else {
            // Ends on different bodies go through scene space at the same partial tick, so the
            // wire follows both poses as they move.
            to = local(level, start, scene(level, end, toLocal, partial), partial);
        }
        draw(start, new Vector3d(from), to, type.getTextureLocation(), pose, buffers, level, end);
    }

    /**
     * Draws the preview wire from the connector bound to the held wire item toward the player's
     * aim. It is drawn only in first person, and only when called for that connector.
     */
    public static void hand(AbstractElectricalConnector source, float partial, PoseStack pose,
                            MultiBufferSource buffers) {
        Minecraft minecraft = Minecraft.getInstance();
        LocalPlayer player = minecraft.player;
        if (player == null || !minecraft.options.getCameraType().isFirstPerson()) return;
        ItemStack stack = player.getMainHandItem();
        // The main hand takes priority, and the offhand is checked only when the main hand holds
        // no wire item.
        if (!(stack.getItem() instanceof ElectricWireItem)) stack = player.getOffhandItem();
        if (!(stack.getItem() instanceof ElectricWireItem wire)
                || !source.getBlockPos().equals(wire.getBoundConnector(stack))) {
            return;
        }
        Level level = source.getLevel();
        BlockPos boundPos = source.getBlockPos();

        Camera camera = minecraft.gameRenderer.getMainCamera();
        Vec3 camPos = camera.getPosition();
        Vec3 look = new Vec3(camera.getLookVector());
        // Default endpoint: the camera position plus the full block-interaction reach along the
        // look direction.
        Vector3d toScene = new Vector3d(camPos.x, camPos.y, camPos.z)
                .fma(player.blockInteractionRange(), new Vector3d(look.x, look.y, look.z));
        BlockPos light = boundPos;
        if (minecraft.hitResult instanceof BlockHitResult hit) {
            if (level.getBlockEntity(hit.getBlockPos()) instanceof AbstractElectricalConnector target) {
                // Aiming at the source itself or at a connector already linked to it draws
                // nothing.
                if (target == source || target.isConnected(boundPos)) return;
                toScene = scene(level, hit.getBlockPos(), target.getConnectionPoint(), partial);
                light = hit.getBlockPos();
            } else {
                // The hit is projected out of any sub-level into scene space and pulled 0.1 back
                // toward the camera. It replaces the reach point only when nearer, so the preview
                // stops at a surface instead of passing through it.
                Vec3 hitScene = Sable.HELPER.projectOutOfSubLevel(level, hit.getLocation());
                Vector3d endpoint = new Vector3d(hitScene.x, hitScene.y, hitScene.z)
                        .fma(-0.1, new Vector3d(look.x, look.y, look.z));
                if (endpoint.distanceSquared(camPos.x, camPos.y, camPos.z)
                        < toScene.distanceSquared(camPos.x, camPos.y, camPos.z)) toScene = endpoint;
            }
        }

        Vec3 fromLocal = source.getConnectionPoint();
        Vector3d end = local(level, boundPos, toScene, partial);
        double length = end.distance(fromLocal.x, fromLocal.y, fromLocal.z);
        int maxLength = CNAConfig.getServer().maxWireLength.get();
        // With maxLength 16, previews over 32 are hidden, lengths from 16 to 32 use the red
        // texture, and shorter ones use the wire type's texture.
        if (length > maxLength * 2.0) return;
        ResourceLocation texture = length >= maxLength
                ? ResourceLocation.fromNamespaceAndPath("create_new_age", "textures/wire/red.png")
                : wire.getWireType().getTextureLocation();
        draw(boundPos, new Vector3d(fromLocal.x, fromLocal.y, fromLocal.z), end,
                texture, pose, buffers, level, light);
    }

    static void draw(BlockPos base, Vector3d start, Vector3d end, ResourceLocation texture,
                     PoseStack pose, MultiBufferSource buffers, Level level, BlockPos endLight) {
        double length = start.distance(end);
        // Zero, near-zero and non-finite lengths draw nothing, which also keeps the normalize
        // below from dividing by zero.
        if (!Double.isFinite(length) || length < 1.0E-8) return;
        double density = CNAConfig.getClient().wireSectionsPerMeter.get();
        int maxLength = CNAConfig.getServer().maxWireLength.get();
        // The cap is the diagonal of a maxLength cube: with density 4 and maxLength 16 it is
        // ceil(110.85) = 111, while a 10-block wire gets 40 sections.
        int sections = (int) Math.min(
                Math.ceil(length * density),
                Math.ceil(maxLength * Math.sqrt(3.0) * density));
        // Droop grows linearly with length: 0.9 at maxLength and 0.45 at half of it. Math.max
        // guards against a zero maxLength.
        double droop = length / Math.max(1, maxLength) * 0.9;
        List<Vector3d> nodes = WireCurve.points(start, end, new Vector3d(0.0, 1.0, 0.0), sections, droop);
        double radius = CNAConfig.getClient().wireThickness.get() * 0.5;
        if (!Double.isFinite(radius) || radius <= 0.0) return;
        VertexConsumer consumer = buffers.getBuffer(CNARenderTypes.wire(texture));
        // Side is horizontal and perpendicular to the wire's straight direction. For a vertical
        // wire the cross product is zero, so it falls back to the x axis.
        Vector3d side = new Vector3d(end).sub(start).normalize()
                .cross(new Vector3d(0.0, 1.0, 0.0), new Vector3d());
        if (side.lengthSquared() < 1.0E-8) side.set(1.0, 0.0, 0.0);
        else side.normalize();
        int startLight = LevelRenderer.getLightColor(level, base);
        int endLightInt = LevelRenderer.getLightColor(level, endLight);
        for (int i = 1; i < nodes.size(); i++) {
            Vector3d previous = nodes.get(i - 1);
            Vector3d point = nodes.get(i);
            Vector3d segment = new Vector3d(point).sub(previous).normalize();
            // Crossing side with each segment direction gives a second axis, so the four corners
            // form a square of half-width radius around every node.
            Vector3d widthAxis = new Vector3d(side).cross(segment).normalize();
            Vector3d[] corners = {
                    new Vector3d(side).mul(radius).fma(radius, widthAxis),
                    new Vector3d(side).mul(-radius).fma(radius, widthAxis),
                    new Vector3d(side).mul(-radius).fma(-radius, widthAxis),
                    new Vector3d(side).mul(radius).fma(-radius, widthAxis)};
            float progress = (float) i / (nodes.size() - 1);
            // Block and sky light are blended separately from the start block to endLight, so a
            // wire running into shade darkens gradually.
            int light = LightTexture.pack(Math.round(LightTexture.block(startLight) * (1.0F - progress)
                            + LightTexture.block(endLightInt) * progress),
                    Math.round(LightTexture.sky(startLight) * (1.0F - progress)
                            + LightTexture.sky(endLightInt) * progress));
            // The texture coordinate along the wire is straight-line distance times progress, so
            // the texture repeats once per block of span.
            float previousV = (float) length * (i - 1) / (nodes.size() - 1);
            float currentV = (float) length * progress;
            for (int face = 0; face < 4; ++face) {
                int next = (face + 1) % 4;
                vertex(consumer, pose, previous, corners[face], previousV, 0.0F, light);
                vertex(consumer, pose, point, corners[face], currentV, 0.0F, light);
                vertex(consumer, pose, point, corners[next], currentV, 1.0F, light);
                vertex(consumer, pose, previous, corners[next], previousV, 1.0F, light);
            }
        }
    }

    /**
     * The normal is the corner direction from the tube's centre, so each vertex shades as the
     * outside of the tube.
     */
    private static void vertex(VertexConsumer consumer, PoseStack pose, Vector3dc center,
                               Vector3dc corner, float u, float v, int light) {
        double length = corner.length();
        consumer.addVertex(pose.last(), (float) (center.x() + corner.x()), (float) (center.y() + corner.y()),
                        (float) (center.z() + corner.z()))
                .setColor(255, 255, 255, 255)
                .setUv(u, v)
                .setLight(light)
                .setNormal(pose.last(), (float) (corner.x() / length), (float) (corner.y() / length),
                        (float) (corner.z() / length));
    }

    private ElectricalWireVisuals() {}
}
