package com.obrolio.stellarascent.mixin;

import com.obrolio.stellarascent.physics.SpaceItemMotion;

import net.minecraft.world.entity.item.ItemEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.ModifyConstant;

/**
 * Thrown, spawned and knocked-loose items use ItemEntity's hard-coded 0.98 drag.
 * Neutralize it for items that are weightless, so they keep drifting.
 */
@Mixin(ItemEntity.class)
public abstract class SpaceItemDragMixin {
    /**
     * The float 0.98 is the horizontal drag; 1.0 keeps the speed unchanged each tick.
     */
    @ModifyConstant(method = "tick", constant = @Constant(floatValue = 0.98f))
    private float stellar$vacuumHorizontalDrag(float drag) {
        return SpaceItemMotion.weightless((ItemEntity) (Object) this) ? 1.0f : drag;
    }

    /**
     * The double 0.98 is the vertical drag, matched separately because its type differs.
     */
    @ModifyConstant(method = "tick", constant = @Constant(doubleValue = 0.98))
    private double stellar$vacuumVerticalDrag(double drag) {
        return SpaceItemMotion.weightless((ItemEntity) (Object) this) ? 1.0 : drag;
    }
}
