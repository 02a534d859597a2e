// Plain stand-in for Minecraft's net.minecraft.network.protocol.Packet: only what this project calls.
package net.minecraft.network.protocol;

/** A message between client and server, handled by a listener of type T. */
public interface Packet<T> {
}
