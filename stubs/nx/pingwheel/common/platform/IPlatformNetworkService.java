// Plain stand-in for the host mod nx.pingwheel.common.platform.IPlatformNetworkService: only what this project calls.
package nx.pingwheel.common.platform;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.network.PacketDistributor;

/** Sends Ping Wheel's packets. */
public interface IPlatformNetworkService {
    IPlatformNetworkService INSTANCE = PacketDistributor::sendToServer;

    void sendToServer(CustomPacketPayload packet);
}
