// Plain stand-in for Minecraft's net.minecraft.network.protocol.PacketUtils: only what this project calls.
package net.minecraft.network.protocol;

import net.minecraft.server.level.ServerLevel;

public final class PacketUtils {
    private PacketUtils() {}

    /** Packets are handled on the server thread; off it, the caller is told to stop. */
    public static void ensureRunningOnSameThread(Packet<?> packet, Object listener, ServerLevel level) {
        // Throws without re-queueing the packet, unlike Minecraft.
        if (!level.getServer().isSameThread()) throw new IllegalStateException("Packet " + packet + " handled off the server thread");
    }
}
