/*
 * Carries a client's acknowledgement of a huge frame to the server as a session, a sequence and a
 * body id, the same three identifying fields HugeFramePacket has. The handler passes the packet
 * with the sending ServerPlayer to HugeWorldRuntime.acknowledge on the game thread; other contexts
 * are ignored.
 */
package com.obrolio.stellarascent.network;

import com.obrolio.stellarascent.world.huge.HugeWorldRuntime;

import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Client acknowledgement of one huge frame, identified by session, sequence and body. */
public record HugeFrameAckPacket(UUID session, long sequence, UUID body) implements CustomPacketPayload {
    public static final Type<HugeFrameAckPacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("stellarascent", "huge_frame_ack"));
    public static final StreamCodec<RegistryFriendlyByteBuf, HugeFrameAckPacket> STREAM_CODEC =
            StreamCodec.ofMember(HugeFrameAckPacket::encode, HugeFrameAckPacket::decode);

    /**
     * sequence uses a variable-length long, so small non-negative counters take only a few bytes.
     * Each UUID is a fixed 16 bytes, and decode reads the three fields in this order.
     */
    private void encode(RegistryFriendlyByteBuf b) { b.writeUUID(session); b.writeVarLong(sequence); b.writeUUID(body); }
    private static HugeFrameAckPacket decode(RegistryFriendlyByteBuf b) {
        return new HugeFrameAckPacket(b.readUUID(), b.readVarLong(), b.readUUID());
    }
    public static void handle(HugeFrameAckPacket p, IPayloadContext c) {
        c.enqueueWork(() -> { if (c.player() instanceof ServerPlayer player) HugeWorldRuntime.acknowledge(player, p); });
    }
    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
