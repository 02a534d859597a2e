/*
 * Makes PhysicsChunkTicketManager.update treat some sub-levels as removed when their level uses
 * the huge world format. These are sub-levels whose user data tag holds a StellarHugeShipWindow
 * UUID or a true StellarHugeSurfacePatch flag, and update handles them as it handles removed ones.
 */
package com.obrolio.stellarascent.mixin;

import com.obrolio.stellarascent.world.huge.HugeWorldFormat;

import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.system.ticket.PhysicsChunkTicketManager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(value = PhysicsChunkTicketManager.class, remap = false)
public abstract class HugeShipEmptyGridMixin {
    @Redirect(
            method = "update",
            at = @At(value = "INVOKE", target = "Ldev/ryanhcode/sable/sublevel/ServerSubLevel;isRemoved()Z")
    )
    private boolean stellarAscent$streamedCollisionOwner(ServerSubLevel ship) {
        // && binds tighter than ||, so a ship that is really removed always reports true; the null
        // check guards the two tag lookups after it.
        return ship.isRemoved() || HugeWorldFormat.enabled(ship.getLevel())
                && ship.getUserDataTag() != null
                && (ship.getUserDataTag().hasUUID("StellarHugeShipWindow")
                || ship.getUserDataTag().getBoolean("StellarHugeSurfacePatch"));
    }
}
