// Plain stand-in for the host mod dev.ryanhcode.sable.network.packets.tcp.ServerboundPunchSubLevelPacket: only what this project calls.
package dev.ryanhcode.sable.network.packets.tcp;

public class ServerboundPunchSubLevelPacket {
}
