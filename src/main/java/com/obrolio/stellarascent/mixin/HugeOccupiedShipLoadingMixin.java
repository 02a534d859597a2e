/*
 * Extends the set of sub-levels the container force-loads in huge worlds. It adds the ship each
 * player occupies, a nearby ship found by HugeSpacewalk, and every camera ship, each together with
 * its loading dependency chain. A LinkedHashSet drops duplicates and keeps the collected entries
 * first in their original order.
 */
package com.obrolio.stellarascent.mixin;

import com.obrolio.stellarascent.world.huge.HugeShipPhysics;
import com.obrolio.stellarascent.world.huge.HugeSpacewalk;
import com.obrolio.stellarascent.world.huge.HugeWorldFormat;
import com.obrolio.stellarascent.world.huge.HugeWorldRuntime;

import dev.ryanhcode.sable.api.SubLevelHelper;
import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.Collection;
import java.util.LinkedHashSet;

import net.minecraft.server.level.ServerPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = ServerSubLevelContainer.class, remap = false)
public abstract class HugeOccupiedShipLoadingMixin {
    @Inject(method = "collectForceLoadedSubLevels", at = @At("RETURN"), cancellable = true)
    private void stellarAscent$keepPassengerShips(CallbackInfoReturnable<Collection<ServerSubLevel>> cir) {
        ServerSubLevelContainer container = (ServerSubLevelContainer) (Object) this;
        // In other worlds the collected set is returned unchanged.
        if (!HugeWorldFormat.enabled(container.getLevel())) return;
        // Copying into a new set leaves the original returned collection unmodified.
        LinkedHashSet<ServerSubLevel> result = new LinkedHashSet<>(cir.getReturnValue());
        for (ServerPlayer player : container.getLevel().players()) {
            ServerSubLevel ship = HugeShipPhysics.occupied(player);
            // The whole dependency chain is added, so the sub-levels a ship depends on load along
            // with it.
            if (ship != null) result.addAll(SubLevelHelper.getLoadingDependencyChain(ship));
            ServerSubLevel nearby = HugeSpacewalk.nearbyShip(player);
            if (nearby != null) result.addAll(SubLevelHelper.getLoadingDependencyChain(nearby));
        }
        // Camera ships are added whether or not any player is aboard.
        for (ServerSubLevel ship : HugeWorldRuntime.cameraShips(container.getLevel()))
            result.addAll(SubLevelHelper.getLoadingDependencyChain(ship));
        cir.setReturnValue(result);
    }
}
