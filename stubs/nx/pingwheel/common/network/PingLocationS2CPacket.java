// Plain stand-in for the host mod nx.pingwheel.common.network.PingLocationS2CPacket: only what this project calls.
package nx.pingwheel.common.network;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

import java.util.UUID;

/** The server passes a ping on to the players of its channel. */
public record PingLocationS2CPacket(String channel, Vec3 pos, UUID entity, UUID author, int sequence, int dimension) implements CustomPacketPayload {
    public static final Type<PingLocationS2CPacket> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("ping-wheel", "ping_location_s2c"));

    @Override public Type<PingLocationS2CPacket> type() { return TYPE; }
}
