// Plain stand-in for Minecraft's net.minecraft.network.PacketSendListener: only what this project calls.
package net.minecraft.network;

/** Told when a packet has been sent. */
public interface PacketSendListener {
    default void onSuccess() {}
}
