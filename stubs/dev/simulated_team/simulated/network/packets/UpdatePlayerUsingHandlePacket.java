// Plain stand-in for the host mod dev.simulated_team.simulated.network.packets.UpdatePlayerUsingHandlePacket: only what this project calls.
package dev.simulated_team.simulated.network.packets;

import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** The client holds (range >= 0) or lets go of (range < 0) the handle at a position. */
public record UpdatePlayerUsingHandlePacket(float range, boolean moving, BlockPos pos) implements CustomPacketPayload {
    public static final Type<UpdatePlayerUsingHandlePacket> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("simulated", "update_player_using_handle"));

    @Override public Type<UpdatePlayerUsingHandlePacket> type() { return TYPE; }
}
