// Plain stand-in for Minecraft's net.minecraft.network.Connection: only what this project calls.
package net.minecraft.network;

import net.minecraft.network.protocol.PacketFlow;

/** One end of a network connection; here there is no wire behind it. */
public class Connection {
    private final PacketFlow receiving;

    public Connection(PacketFlow receiving) { this.receiving = receiving; }

}
