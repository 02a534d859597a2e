/*
 * At the start of every entity move, replaces the movement vector with the one
 * NativeMobTerrain.residentMove returns for this entity. This holds for every mover type, and move
 * then goes on with that vector.
 */
package com.obrolio.stellarascent.mixin;

import com.obrolio.stellarascent.world.huge.NativeMobTerrain;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

@Mixin(Entity.class)
public abstract class NativeMobTerrainMixin {
    @ModifyVariable(method = "move", at = @At("HEAD"), argsOnly = true)
    private Vec3 stellarAscent$residentMobMove(Vec3 movement, MoverType type, Vec3 original) {
        return NativeMobTerrain.residentMove((Entity) (Object) this, movement);
    }
}
