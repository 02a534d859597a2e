package com.obrolio.stellarascent.mixin;

import com.obrolio.stellarascent.physics.BoatConnectionFrame;

import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

/**
 * Resets the connection's expected vehicle positions to where the boat now is, so the next vehicle
 * move the client sends is measured from there.
 */
@Mixin(ServerGamePacketListenerImpl.class)
public abstract class BoatConnectionFrameMixin implements BoatConnectionFrame {
    /**
     * Shadows of the listener's private fields; the names must match the target class.
     */
    @Shadow private double vehicleFirstGoodX;
    @Shadow private double vehicleFirstGoodY;
    @Shadow private double vehicleFirstGoodZ;
    @Shadow private double vehicleLastGoodX;
    @Shadow private double vehicleLastGoodY;
    @Shadow private double vehicleLastGoodZ;

    @Override
    public void stellarAscent$resetVehicle(Entity boat) {
        // Both the first-good and last-good positions move. Incoming vehicle moves are measured
        // against them, so a stale pair would count the boat's new position as client movement.
        this.vehicleFirstGoodX = this.vehicleLastGoodX = boat.getX();
        this.vehicleFirstGoodY = this.vehicleLastGoodY = boat.getY();
        this.vehicleFirstGoodZ = this.vehicleLastGoodZ = boat.getZ();
    }
}
