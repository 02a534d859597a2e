/*
 * Decides culling for item entities from the ClientItemFrames position instead of the entity's own
 * bounds. Other entities, and items without such a position, fall through to vanilla shouldRender.
 */
package com.obrolio.stellarascent.mixin;

import com.obrolio.stellarascent.client.ClientItemFrames;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(EntityRenderer.class)
public abstract class SpaceItemVisibilityMixin {
    @Inject(method = "shouldRender", at = @At("HEAD"), cancellable = true)
    private void stellar$currentItemBounds(Entity entity, Frustum frustum, double x, double y, double z,
                                           CallbackInfoReturnable<Boolean> callback) {
        if (!(entity instanceof ItemEntity item)) return;
        Minecraft minecraft = Minecraft.getInstance();
        // The partial tick comes from the timer because shouldRender receives none.
        Vec3 position = ClientItemFrames.position(item, minecraft.getTimer().getGameTimeDeltaPartialTick(false));
        if (position == null) return;
        // The item is visible only within 256 blocks of the camera (compared squared, 65536) and
        // when a 2x2x2 box centred on the point meets the frustum.
        callback.setReturnValue(position.distanceToSqr(minecraft.gameRenderer.getMainCamera().getPosition()) < 256 * 256
            && frustum.isVisible(new AABB(position, position).inflate(1)));
    }
}
