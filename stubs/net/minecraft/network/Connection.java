// Plain stand-in for Minecraft's net.minecraft.network.Connection: only what this project calls.
package net.minecraft.network;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.Consumer;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;

/**
 * One end of a network connection. No wire is behind it: a memory connection (single player) hands
 * each packet sent to the other end's queue, whose listener handles it on its next tick; an end
 * with no other end drops what it sends.
 */
public class Connection {
    private final PacketFlow receiving;
    private final Queue<Packet<?>> received = new ConcurrentLinkedQueue<>();
    private Connection remote;
    private Consumer<Packet<?>> listener;

    public Connection(PacketFlow receiving) { this.receiving = receiving; }

    /** The client's end of a memory connection to this server end. */
    public Connection connectLocal() {
        Connection client = new Connection(PacketFlow.CLIENTBOUND);
        client.remote = this;
        remote = client;
        return client;
    }

    public void send(Packet<?> packet) { if (remote != null) remote.received.add(packet); }
    public void setListener(Consumer<Packet<?>> listener) { this.listener = listener; }
    /** Hands the packets received since the last tick to the listener, in the order sent. */
    public void tick() { for (Packet<?> packet; (packet = received.poll()) != null; ) if (listener != null) listener.accept(packet); }
}
