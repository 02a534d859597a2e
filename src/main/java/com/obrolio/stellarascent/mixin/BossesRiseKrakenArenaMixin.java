/*
 * Replaces the kraken's arena-loaded check on the server when a huge-world habitat is near the
 * mob. The answer then comes from that habitat's loaded state at the source of the mob's position.
 * Otherwise the original check runs.
 */
package com.obrolio.stellarascent.mixin;

import com.obrolio.stellarascent.world.huge.HugeEcology;
import com.obrolio.stellarascent.world.huge.HugeWorldRuntime;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Mob;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo
@Mixin(targets = "net.unusual.block_factorys_bosses.entity.boss.kraken.KrakenEntity", remap = false)
public abstract class BossesRiseKrakenArenaMixin {
    @Inject(method = "isArenaLoaded", at = @At("HEAD"), cancellable = true)
    private void loaded(CallbackInfoReturnable<Boolean> result) {
        // On the client the original check runs.
        Mob mob = (Mob) (Object) this; if (!(mob.level() instanceof ServerLevel level)) return;
        // With no nearby habitat the return value is left unset, so the original method decides.
        HugeWorldRuntime.Habitat h = HugeEcology.near(level, mob.position()); if (h != null) result.setReturnValue(h.loaded(h.source(mob.position())));
    }
}
