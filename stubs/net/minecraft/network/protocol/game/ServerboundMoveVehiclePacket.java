// Plain stand-in for Minecraft's net.minecraft.network.protocol.game.ServerboundMoveVehiclePacket: only what this project calls.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.Entity;

/** The vehicle position a client reports. */
public class ServerboundMoveVehiclePacket implements Packet<Object> {
    private final double x, y, z;
    private final float yRot, xRot;

    public ServerboundMoveVehiclePacket(Entity vehicle) { x = vehicle.getX(); y = vehicle.getY(); z = vehicle.getZ(); yRot = vehicle.getYRot(); xRot = vehicle.getXRot(); }

    public double getX() { return x; }
    public double getY() { return y; }
    public double getZ() { return z; }
    public float getYRot() { return yRot; }
    public float getXRot() { return xRot; }
}
