/*
 * Generated getter for an entity's private levelCallback, the hook through which an entity reports
 * moves and removal to its level.
 */
package com.obrolio.stellarascent.mixin;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.entity.EntityInLevelCallback;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(Entity.class)
public interface CabinEntityAccess {
    @Accessor("levelCallback")
    EntityInLevelCallback stellarLevelCallback();
}
