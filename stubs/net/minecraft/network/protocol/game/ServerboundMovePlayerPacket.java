// Plain stand-in for Minecraft's net.minecraft.network.protocol.game.ServerboundMovePlayerPacket: only what this project calls.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

/** The position and rotation a client reports for its player. */
public class ServerboundMovePlayerPacket implements Packet<Object> {
    private final double x, y, z;
    private final float yRot, xRot;

    public ServerboundMovePlayerPacket(double x, double y, double z, float yRot, float xRot) { this.x = x; this.y = y; this.z = z; this.yRot = yRot; this.xRot = xRot; }

    /**
     * Ignores current, which Minecraft returns when position is absent.
     */
    public double getX(double current) { return x; }
    public double getY(double current) { return y; }
    public double getZ(double current) { return z; }
    public float getYRot(float current) { return yRot; }
    public float getXRot(float current) { return xRot; }
}
