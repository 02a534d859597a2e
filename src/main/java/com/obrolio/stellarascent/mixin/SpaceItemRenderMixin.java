/*
 * Wraps the dispatcher's entity render. For item entities that ClientItemFrames gives a position
 * for, it clears the Sable plot position and tracking sub-level. It then replaces the
 * camera-relative offset with that position minus the camera, renders, and reports the item as
 * rendered.
 */
package com.obrolio.stellarascent.mixin;

import com.obrolio.stellarascent.client.ClientItemFrames;
import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.mojang.blaze3d.vertex.PoseStack;

import dev.ryanhcode.sable.mixinterface.entity.entities_stick_sublevels.EntityStickExtension;
import dev.ryanhcode.sable.mixinterface.entity.entity_sublevel_collision.EntityMovementExtension;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(value = EntityRenderDispatcher.class, priority = 2100)
public abstract class SpaceItemRenderMixin {
    @WrapMethod(method = "render(Lnet/minecraft/world/entity/Entity;DDDFFLcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;I)V")
    private void stellar$itemFrame(Entity entity, double x, double y, double z, float yaw, float partialTick, PoseStack pose, MultiBufferSource buffers, int light, Operation<Void> render) {
        if (entity instanceof ItemEntity item) {
            // A null position means ClientItemFrames has no frame for this item, so the
            // coordinates passed in are kept.
            Vec3 position = ClientItemFrames.position(item, partialTick);
            if (position != null) {
                ((EntityStickExtension) item).sable$setPlotPosition(null);
                ((EntityMovementExtension) item).sable$setTrackingSubLevel(null);
                Vec3 camera = Minecraft.getInstance().gameRenderer.getMainCamera().getPosition();
                // An item at (10, 64, 5) seen from a camera at (8, 60, 5) renders at offset (2, 4,
                // 0).
                x = position.x - camera.x;
                y = position.y - camera.y;
                z = position.z - camera.z;
            }
        }
        render.call(entity, x, y, z, yaw, partialTick, pose, buffers, light);
        // rendered is reported after every item entity render, whether or not a frame position
        // replaced the coordinates.
        if (entity instanceof ItemEntity item) ClientItemFrames.rendered(item);
    }
}
