/*
 * Draws an active beacon's beam as four thin, translucent vertical quads around the block's
 * centre, turned by the block's mounting rotation. The renderer is registered for the beacon block
 * entity type, and each instance holds no per-instance state. Outside Ponder, nothing is drawn if
 * the containing sub-level's terrain isn't visible or if huge-world rendering is on, and the beam
 * height comes from `StellarBeamSky` capped at 2048. Inside Ponder, the height is fixed at 4. A
 * wide view distance, off-screen rendering and a bounding box stretched along the facing keep the
 * long beam from being culled with its block.
 */
package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.world.ModBlocks;
import com.obrolio.stellarascent.world.MountableDeviceBlock;
import com.obrolio.stellarascent.world.StellarBeaconBlockEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.sublevel.SubLevel;

import net.createmod.ponder.api.level.PonderLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.AABB;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

import org.joml.Matrix4f;

/// Renders an active stellar beacon's beam as a thin translucent column of lightning quads.
@EventBusSubscriber(modid = "stellarascent", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
public final class StellarBeaconClient implements BlockEntityRenderer<StellarBeaconBlockEntity> {
    /**
     * A static count shared by every renderer instance. It goes up once per render call that
     * reaches drawing, and this class never resets it.
     */
    static long beamDraws;

    @SubscribeEvent
    public static void register(EntityRenderersEvent.RegisterRenderers event) {
        // The constructor reference fits the provider shape, which takes a Context and returns a
        // renderer.
        event.registerBlockEntityRenderer(ModBlocks.STELLAR_BEACON_ENTITY.get(), StellarBeaconClient::new);
    }

    public StellarBeaconClient(BlockEntityRendererProvider.Context ignored) {}

    @Override
    public void render(StellarBeaconBlockEntity beacon, float partial, PoseStack pose,
            MultiBufferSource buffers, int light, int overlay) {
        // The null level check comes first because the next lines call `instanceof` and sub-level
        // lookups on that level.
        if (beacon.getLevel() == null || !beacon.active()) return;
        int color = beacon.color();
        boolean tutorial = beacon.getLevel() instanceof PonderLevel;
        // Outside Ponder, skip beacons whose containing sub-level's terrain isn't visible.
        SubLevel owningShip = Sable.HELPER.getContaining(beacon);
        // A null `owningShip` means the beacon is not inside any sub-level, so the terrain
        // visibility check is skipped.
        if (!tutorial && owningShip != null && !ClientHugeWorld.visibleTerrain(owningShip.getUniqueId())) {
            return;
        }
        // Outside Ponder, no beam is drawn while huge-world rendering is enabled.
        if (!tutorial && ClientHugeWorld.enabled()) return;
        // Example: a local height of 3000 gives 2048, and 100 stays 100. In Ponder the height is
        // always 4.
        float height = (float) (tutorial
                ? 4.0
                : Math.min(2048.0, StellarBeamSky.localHeight(beacon.id())));
        // A zero or negative height would give a collapsed or inverted column, so nothing is
        // drawn.
        if (height <= 0.0f) return;
        beamDraws++;
        pose.pushPose();
        // Translating to the centre, rotating and translating back turns the beam about the
        // block's centre instead of its corner.
        pose.translate(0.5, 0.5, 0.5);
        pose.mulPose(MountableDeviceBlock.rotation(beacon.getBlockState(), true));
        pose.translate(-0.5, -0.5, -0.5);
        // The lightning render type takes only a position and a colour per vertex, which is why no
        // UV, light or normal is set below.
        VertexConsumer b = buffers.getBuffer(RenderType.lightning());
        Matrix4f m = pose.last().pose();
        // `w` is the half-width, so the column is 0.05 wide. Its base `y` sits at 13/16 of the
        // block in the rotated frame.
        float w = 0.025f, y = 0.8125f;
        float[][] corners = {{0.5f-w,0.5f-w},{0.5f+w,0.5f-w},{0.5f+w,0.5f+w},{0.5f-w,0.5f+w}};
        // One vertical quad per side of the square column.
        for (int i = 0; i < 4; i++) {
            // `(i + 1) % 4` pairs corner 3 with corner 0 to close the square.
            float[] a = corners[i], c = corners[(i + 1) % 4];
            // `color` is read as 0xRRGGBB, so 0x33CCFF gives 51, 204, 255. The fixed alpha of 0x26
            // is 38 out of 255, about 15%.
            b.addVertex(m, a[0], y, a[1]).setColor(color >> 16 & 0xff, color >> 8 & 0xff, color & 0xff, 0x26);
            b.addVertex(m, a[0], height, a[1]).setColor(color >> 16 & 0xff, color >> 8 & 0xff, color & 0xff, 0x26);
            b.addVertex(m, c[0], height, c[1]).setColor(color >> 16 & 0xff, color >> 8 & 0xff, color & 0xff, 0x26);
            b.addVertex(m, c[0], y, c[1]).setColor(color >> 16 & 0xff, color >> 8 & 0xff, color & 0xff, 0x26);
        }
        pose.popPose();
    }

    /**
     * The default renderer distance would drop a beam that reaches up to 2048 blocks.
     */
    @Override public int getViewDistance() { return 4096; }

    /**
     * The beam is still drawn when the beacon block itself is outside the view frustum.
     */
    @Override
    public boolean shouldRenderOffScreen(StellarBeaconBlockEntity beacon) { return true; }

    /// The block's own box stretched 2048 blocks along its facing.
    @Override
    public AABB getRenderBoundingBox(StellarBeaconBlockEntity beacon) {
        // For example, facing UP expands the one-block box by 2048 in +y, so it spans 2049 blocks.
        // Facing DOWN stretches it toward -y instead.
        BlockPos p = beacon.getBlockPos();
        Direction facing = beacon.getBlockState().getValue(BlockStateProperties.FACING);
        return new AABB(p).expandTowards(facing.getStepX() * 2048, facing.getStepY() * 2048, facing.getStepZ() * 2048);
    }
}
