// Plain stand-in for Minecraft's net.minecraft.network.protocol.common.custom.CustomPacketPayload: only what this project calls.
package net.minecraft.network.protocol.common.custom;

public interface CustomPacketPayload {
    public static class Type<T> {}
}
