// Plain stand-in for Minecraft's net.minecraft.network.protocol.Packet: only what this project calls.
package net.minecraft.network.protocol;

public class Packet<T> {
}
