/*
 * Tags each mob created from a structure template's saved entity data with a
 * StellarStructureResident flag in its persistent data. The hook runs when
 * createEntityIgnoreException returns and only reads the returned Optional, never replacing it. An
 * empty result tags nothing.
 */
package com.obrolio.stellarascent.mixin;

import java.util.Optional;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(StructureTemplate.class)
public abstract class StructureResidentMixin {
    @Inject(method = "createEntityIgnoreException", at = @At("RETURN"))
    private static void stellarAscent$resident(
            ServerLevelAccessor level, CompoundTag tag, CallbackInfoReturnable<Optional<Entity>> result) {
        // getSelfAndPassengers covers the created entity and the entities riding it, so a mob
        // riding a non-mob root is still tagged.
        result.getReturnValue().ifPresent(entity -> entity.getSelfAndPassengers()
                .filter(e -> e instanceof Mob)
                .forEach(e -> e.getPersistentData().putBoolean("StellarStructureResident", true)));
    }
}
