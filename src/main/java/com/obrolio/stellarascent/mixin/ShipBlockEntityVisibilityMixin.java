/*
 * Decides block-entity render visibility for blocks inside a client ship by testing the renderer's
 * bounds after moving them into world space with the ship's render pose. Block entities outside
 * any ship use the default NeoForge check.
 */
package com.obrolio.stellarascent.mixin;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.companion.math.BoundingBox3d;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;

import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.client.ClientHooks;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * Culls a ship block-entity renderer against its world-space bounds instead of
 * the local block-space bounds the default hook would test.
 */
@Mixin(value = LevelRenderer.class, priority = 2100)
public abstract class ShipBlockEntityVisibilityMixin {

    @Redirect(
            method = "renderLevel",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/neoforged/neoforge/client/ClientHooks;isBlockEntityRendererVisible(Lnet/minecraft/client/renderer/blockentity/BlockEntityRenderDispatcher;Lnet/minecraft/world/level/block/entity/BlockEntity;Lnet/minecraft/client/renderer/culling/Frustum;)Z"
            )
    )
    private boolean stellarAscent$renderedBounds(BlockEntityRenderDispatcher dispatcher,
                                                 BlockEntity entity, Frustum frustum) {
        // Ship blocks are looked up by their block position, which lies in the ship's plot rather
        // than where the ship is drawn.
        if (Sable.HELPER.getContainingClient(entity.getBlockPos()) instanceof ClientSubLevel ship) {
            final BlockEntityRenderer<BlockEntity> renderer = dispatcher.getRenderer(entity);
            // A block entity with no renderer is treated as not visible.
            if (renderer == null) return false;
            final AABB local = renderer.getRenderBoundingBox(entity);
            // Bounds with a non-finite size are always drawn, and the transform is skipped.
            if (!Double.isFinite(local.getSize())) return true;

            // Move the local bounds into world space with the ship's render pose.
            final BoundingBox3d world = new BoundingBox3d(local);
            // The transform writes its result back into the same box, which is then converted to a
            // vanilla AABB for the frustum test.
            return frustum.isVisible(world.transform(ship.renderPose(), world).toMojang());
        }
        return ClientHooks.isBlockEntityRendererVisible(dispatcher, entity, frustum);
    }
}
