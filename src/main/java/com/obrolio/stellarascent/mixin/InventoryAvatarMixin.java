/*
 * Wraps the inventory screen's entity rendering in an AvatarPreview begin and end pair, marking
 * the span in which the inventory portrait is drawn.
 */
package com.obrolio.stellarascent.mixin;

import com.obrolio.stellarascent.client.AvatarPreview;
import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.world.entity.LivingEntity;

import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.spongepowered.asm.mixin.Mixin;

@Mixin(InventoryScreen.class)
public abstract class InventoryAvatarMixin {
    @WrapMethod(method = "renderEntityInInventory")
    private static void stellarAscent$portrait(GuiGraphics graphics, float x, float y, float scale,
                                               Vector3f offset, Quaternionf pose, Quaternionf camera,
                                               LivingEntity entity, Operation<Void> original) {
        AvatarPreview.begin();
        // The finally block ends the preview even when rendering throws, so the preview state is
        // never left open past this call.
        try {
            original.call(graphics, x, y, scale, offset, pose, camera, entity);
        } finally {
            AvatarPreview.end();
        }
    }
}
