// Plain stand-in for NeoForge's net.neoforged.neoforge.network.registration.NetworkRegistry: only what this project calls.
package net.neoforged.neoforge.network.registration;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.entity.player.Player;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

/**
 * The registered payloads, by type. Client and server share one process here (a memory
 * connection), so a payload is handed to its handler as the object it is, without encoding.
 */
public final class NetworkRegistry {
    private static final Map<CustomPacketPayload.Type<?>, Entry<?>> PAYLOADS = new HashMap<>();
    private static Player localPlayer;

    /**
     * The version is stored but never compared, unlike NeoForge, which checks it against the other
     * side.
     */
    record Entry<T extends CustomPacketPayload>(String version, StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler, boolean toServer) {}

    static <T extends CustomPacketPayload> void add(CustomPacketPayload.Type<T> type, Entry<T> entry) {
        if (PAYLOADS.putIfAbsent(type, entry) != null) throw new IllegalStateException("Payload " + type + " is registered twice");
    }

    /** The player whose client runs in this process: the sender of payloads to the server. */
    public static void setLocalPlayer(Player player) { localPlayer = player; }

    public static Player localPlayer() { return localPlayer; }

    /**
     * Hands a payload to the handler of its side, with the player of the connection. A payload
     * for the client is dropped when no client runs in this process; with the system property
     * {@code network.printPayloads} set to true, it is printed instead.
     */
    @SuppressWarnings("unchecked")
    public static <T extends CustomPacketPayload> void deliver(T payload, Player player, boolean toServer) {
        Entry<T> entry = (Entry<T>) PAYLOADS.get(payload.type());
        if (entry == null) throw new IllegalStateException("Payload " + payload.type() + " is not registered");
        if (entry.toServer() != toServer) throw new IllegalStateException("Payload " + payload.type() + " is not registered for this direction");
        if (!toServer && FMLEnvironment.dist != Dist.CLIENT) {
            if (Boolean.getBoolean("network.printPayloads")) System.out.println("Payload to " + player.getName().getString() + ": " + payload);
            return;
        }
        IPayloadContext context = () -> player;
        entry.handler().handle(payload, context);
    }

    private NetworkRegistry() {}
}
