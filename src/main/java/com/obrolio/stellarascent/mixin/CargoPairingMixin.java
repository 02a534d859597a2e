/*
 * Keeps a dropped item visible to a player after the server would otherwise stop tracking it for
 * that player. When ServerEntity.removePairing is about to run for an ItemEntity and
 * CargoTracking.keep agrees, the call is cancelled. The client therefore keeps the item's entity.
 * Non-item entities always fall through to vanilla.
 */
package com.obrolio.stellarascent.mixin;

import com.obrolio.stellarascent.StellarAscent;
import com.obrolio.stellarascent.physics.CargoTracking;

import net.minecraft.server.level.ServerEntity;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ServerEntity.class)
public abstract class CargoPairingMixin {
    @Shadow @Final
    private Entity entity;

    @Inject(method = "removePairing", at = @At("HEAD"), cancellable = true)
    private void stellar$keepCarriedItem(ServerPlayer player, CallbackInfo callback) {
        if (!(entity instanceof ItemEntity item)
                || !CargoTracking.keep(item, player)) return;
        // Logging is opt-in through a JVM system property that is read on every call.
        // Boolean.getBoolean is true only when that property is set to "true".
        if (Boolean.getBoolean("stellarascent.hugeClientCargoLong"))
            StellarAscent.LOGGER.info("CARGO VIEW RETAINED: id={} tick={} position={}",
                    item.getId(), item.tickCount, item.position());
        callback.cancel();
    }
}
