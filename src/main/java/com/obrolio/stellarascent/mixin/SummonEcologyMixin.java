/*
 * Wraps the summon command's call that adds the new entity and its passengers to the level. When
 * the huge-world format is enabled for that level, each mob in the stack is tagged
 * StellarCommandSpawn and made persistent. The original add then runs and its boolean result is
 * returned.
 */
package com.obrolio.stellarascent.mixin;

import com.obrolio.stellarascent.world.huge.HugeWorldFormat;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import net.minecraft.server.commands.SummonCommand;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(SummonCommand.class)
public abstract class SummonEcologyMixin {
    @WrapOperation(method = "createEntity", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/server/level/ServerLevel;tryAddFreshEntityWithPassengers(Lnet/minecraft/world/entity/Entity;)Z"))
    private static boolean stellarAscent$explicitSpawn(
            ServerLevel level, Entity entity, Operation<Boolean> original) {
        if (HugeWorldFormat.enabled(level)) {
            entity.getSelfAndPassengers().forEach(e -> {
                if (e instanceof Mob mob) {
                    mob.getPersistentData().putBoolean("StellarCommandSpawn", true);
                    mob.setPersistenceRequired();
                }
            });
        }
        // The tags are set before the add, so they are already in place when the entity enters the
        // level. In other levels the call passes through untouched.
        return original.call(level, entity);
    }
}
