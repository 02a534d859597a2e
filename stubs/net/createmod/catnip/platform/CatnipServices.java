// Plain stand-in for the host mod net.createmod.catnip.platform.CatnipServices: only what this project calls.
package net.createmod.catnip.platform;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.network.PacketDistributor;

public class CatnipServices {
    /** Sends packets. */
    public interface NetworkHelper { void sendToServer(CustomPacketPayload packet); }

    public static final NetworkHelper NETWORK = PacketDistributor::sendToServer;
}
