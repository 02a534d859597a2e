/*
 * Hands a server player's dismount from a ship seat over to a spacewalk that keeps the ship's
 * motion. At the head of stopRiding, the seat, the ship and the ship's velocity at the seat's
 * position are stored in per-entity fields. At the tail, once the player is really off, those
 * values start the spacewalk and are then cleared. The two injections must pair within one
 * stopRiding call, because the tail reads only what the head stored.
 */
package com.obrolio.stellarascent.mixin;

import com.obrolio.stellarascent.world.huge.HugeShipPhysics;
import com.obrolio.stellarascent.world.huge.HugeSpacewalk;
import com.obrolio.stellarascent.world.huge.HugeWorldRuntime;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3d;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Carries the ship seat's contact momentum across a server-side dismount. The momentum is captured
 * at HEAD, before the player leaves the seat.
 */
@Mixin(LivingEntity.class)
public abstract class SpacewalkDismountMixin {
    @Unique private ServerSubLevel stellarAscent$ship;
    @Unique private Vec3 stellarAscent$momentum;
    @Unique private Vec3 stellarAscent$local;
    @Unique private Entity stellarAscent$seat;

    @Inject(method = "stopRiding", at = @At("HEAD"))
    private void stellarAscent$captureMomentum(CallbackInfo ci) {
        // Reset first so that a ship stored by an earlier call cannot start a spacewalk when this
        // dismount is not from a ship; momentum and local are cleared by the tail instead.
        stellarAscent$ship = null;
        stellarAscent$seat = null;
        if ((Object) this instanceof ServerPlayer p && HugeWorldRuntime.enabled(p)) {
            ServerSubLevel ship = HugeShipPhysics.ridden(p);
            if (ship == null) {
                return;
            }
            // At the head the player is still riding, so getVehicle still returns the seat.
            stellarAscent$seat = p.getVehicle();
            Vec3 anchor = stellarAscent$seat.position();
            Vector3d local = new Vector3d(anchor.x, anchor.y, anchor.z);
            stellarAscent$local = new Vec3(local.x, local.y, local.z);
            Vector3d v = Sable.HELPER.getVelocity(p.level(), ship, local, new Vector3d());
            stellarAscent$ship = ship;
            stellarAscent$momentum = new Vec3(v.x, v.y, v.z);
        }
    }

    @Inject(method = "stopRiding", at = @At("TAIL"))
    private void stellarAscent$releaseWithMomentum(CallbackInfo ci) {
        // A non-null ship means the head captured a ship dismount, and isPassenger guards against
        // a stopRiding call that left the player seated.
        if (stellarAscent$ship != null && (Object) this instanceof ServerPlayer p && !p.isPassenger()) {
            HugeSpacewalk.begin(p, stellarAscent$ship, stellarAscent$momentum, stellarAscent$local);
            // Outside a cabin and without ship surface movement, the player is put back on the seat.
            if (!HugeSpacewalk.cabin(p)
                    && !HugeShipPhysics.surfaceMovement(p.level(), p.position(),
                    HugeWorldRuntime.frameId(p), false)
                    && stellarAscent$seat != null && !stellarAscent$seat.isRemoved()) {
                p.startRiding(stellarAscent$seat, true);
            }
        }
        // The seat reference is not cleared here; the next head call resets it.
        stellarAscent$ship = null;
        stellarAscent$momentum = null;
        stellarAscent$local = null;
    }
}
