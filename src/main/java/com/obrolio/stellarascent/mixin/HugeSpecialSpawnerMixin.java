/*
 * Turns off the phantom, patrol and wandering trader spawners on levels that use the huge world
 * format.
 */
package com.obrolio.stellarascent.mixin;

import com.obrolio.stellarascent.world.huge.HugeWorldFormat;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.npc.WanderingTraderSpawner;
import net.minecraft.world.level.levelgen.PatrolSpawner;
import net.minecraft.world.level.levelgen.PhantomSpawner;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin({PhantomSpawner.class, PatrolSpawner.class, WanderingTraderSpawner.class})
public abstract class HugeSpecialSpawnerMixin {
    @Inject(method = "tick", at = @At("HEAD"), cancellable = true)
    private void stellarAscent$bodySpawners(ServerLevel level, boolean hostile, boolean friendly,
                                            CallbackInfoReturnable<Integer> ci) {
        // Setting the return value at the head cancels tick before it does anything and reports
        // zero; levels without the format run the original tick.
        if (HugeWorldFormat.enabled(level)) ci.setReturnValue(0);
    }
}
