/*
 * In the landing approach and takeoff phases, moves the point given to findClosestNode into arena
 * space for a managed dragon: X and Z gain the fight origin's values, and Y gains the origin's Y
 * minus 64.
 */
package com.obrolio.stellarascent.mixin;

import com.obrolio.stellarascent.world.huge.EndArena;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.boss.enderdragon.phases.DragonLandingApproachPhase;
import net.minecraft.world.entity.boss.enderdragon.phases.DragonTakeoffPhase;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin({ DragonLandingApproachPhase.class, DragonTakeoffPhase.class })
public abstract class ArenaDragonPhaseMixin {
    @WrapOperation(method = "findNewTarget",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/world/entity/boss/enderdragon/EnderDragon;findClosestNode(DDD)I"))
    private int stellarAscent$relativeTarget(EnderDragon d, double x, double y, double z,
                                             Operation<Integer> original) {
        if (EndArena.managed(d)) {
            BlockPos c = d.getFightOrigin();
            // Example: with origin (1000, 80, -500), a vanilla target (0, 64, 0) becomes (1000,
            // 80, -500), so the phase aims at the arena centre rather than the world origin.
            x += c.getX(); z += c.getZ(); y += c.getY() - 64;
        }
        return original.call(d, x, y, z);
    }
}
