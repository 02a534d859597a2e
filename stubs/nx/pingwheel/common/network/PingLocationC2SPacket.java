// Plain stand-in for the host mod nx.pingwheel.common.network.PingLocationC2SPacket: only what this project calls.
package nx.pingwheel.common.network;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

import java.util.UUID;

/** A client pings a place or an entity on a channel. */
public record PingLocationC2SPacket(String channel, Vec3 pos, UUID entity, int sequence, int dimension) implements CustomPacketPayload {
    public static final Type<PingLocationC2SPacket> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("ping-wheel", "ping_location_c2s"));

    @Override public Type<PingLocationC2SPacket> type() { return TYPE; }
}
