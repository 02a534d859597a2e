/*
 * Acknowledges a body's surface to the server together with a floor position, and passes both to
 * the face-tile streaming code. The codec writes the UUID and then the block position, and reads
 * them back in that same order. The handler runs on the game thread and ignores contexts whose
 * player is not a ServerPlayer.
 */
package com.obrolio.stellarascent.network;

import com.obrolio.stellarascent.world.FaceTileStreamer;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record PlanetSurfaceAckPacket(UUID bodyId, BlockPos floor) implements CustomPacketPayload {
    public static final Type<PlanetSurfaceAckPacket> TYPE = new Type<>(ResourceLocation
            .fromNamespaceAndPath("stellarascent", "planet_surface_ack"));
    public static final StreamCodec<RegistryFriendlyByteBuf, PlanetSurfaceAckPacket> STREAM_CODEC =
            StreamCodec.ofMember(PlanetSurfaceAckPacket::encode, PlanetSurfaceAckPacket::decode);

    private void encode(RegistryFriendlyByteBuf buffer) {
        buffer.writeUUID(bodyId);
        // writeBlockPos packs x, y and z into a single long. The floor is unpacked into a new
        // BlockPos when it is read.
        buffer.writeBlockPos(floor);
    }

    private static PlanetSurfaceAckPacket decode(RegistryFriendlyByteBuf buffer) {
        return new PlanetSurfaceAckPacket(buffer.readUUID(), buffer.readBlockPos());
    }

    public static void handleServer(PlanetSurfaceAckPacket packet, IPayloadContext context) {
        // The player is looked up inside the queued task, so both the check and the streamer call
        // happen on the game thread.
        context.enqueueWork(() -> { Player maybePlayer = context.player(); if (maybePlayer instanceof ServerPlayer player) FaceTileStreamer.acknowledgeClientSurface(player, packet.bodyId, packet.floor); });
    }

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
