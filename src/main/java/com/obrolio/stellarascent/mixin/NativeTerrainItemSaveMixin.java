/*
 * Gives NativeTerrainItems each item entity at the head of Entity.saveWithoutId, before any field
 * is written to the tag. Other entity types pass through unchanged.
 */
package com.obrolio.stellarascent.mixin;

import com.obrolio.stellarascent.world.huge.NativeTerrainItems;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Item entities are handed to NativeTerrainItems before their data is saved.
 */
@Mixin(Entity.class)
public abstract class NativeTerrainItemSaveMixin {

    @Inject(
            method = "saveWithoutId",
            at = @At("HEAD")
    )
    private void stellarAscent$savePlanetItem(CompoundTag tag, CallbackInfoReturnable<CompoundTag> cir) {
        // The cast through Object is needed because the mixin class is not declared as an Entity
        // subtype.
        if ((Object) this instanceof ItemEntity item) NativeTerrainItems.capture(item);
    }
}
