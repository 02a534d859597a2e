/*
 * Acknowledges one approach tile of a body back to the server and hands it to the universe travel
 * logic. A tile is named by a body UUID, one of six faces and a (u, v) offset. The compact
 * constructor keeps each of these within fixed bounds. Because decode builds the record through
 * that constructor, out-of-range values read off the wire throw during decoding and never reach
 * the handler.
 */
package com.obrolio.stellarascent.network;

import com.obrolio.stellarascent.universe.UniverseTravel;

import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record PlanetApproachAckPacket(
        UUID body,
        int face,
        int u,
        int v) implements CustomPacketPayload {

    public PlanetApproachAckPacket{
        // Valid u and v run from -12 to 11, a span of 24 values, and face runs from 0 to 5.
        if (face < 0 || face >= 6 || u < -12 || u > 11 || v < -12 || v > 11) throw new IllegalArgumentException("Invalid approach tile");
    }

    public static final Type<PlanetApproachAckPacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("stellarascent", "planet_approach_ack"));
    public static final StreamCodec<RegistryFriendlyByteBuf, PlanetApproachAckPacket> STREAM_CODEC =
            StreamCodec.ofMember(PlanetApproachAckPacket::encode, PlanetApproachAckPacket::decode);

    private void encode(RegistryFriendlyByteBuf b) {
        b.writeUUID(body);
        // Each index is sent as one byte, and every allowed value fits a signed byte. For example,
        // u = -12 is written as the byte 0xF4, and readByte gives back -12.
        b.writeByte(face);
        b.writeByte(u);
        b.writeByte(v);
    }

    private static PlanetApproachAckPacket decode(RegistryFriendlyByteBuf b) {
        return new PlanetApproachAckPacket(b.readUUID(), b.readByte(), b.readByte(), b.readByte());
    }

    public static void handleServer(PlanetApproachAckPacket p, IPayloadContext c) {
        // The work runs on the game thread, and a context player that is not a ServerPlayer is
        // ignored.
        c.enqueueWork(() -> { Player maybePlayer = c.player(); if (maybePlayer instanceof ServerPlayer player) UniverseTravel.acknowledgeApproach(player, p.body, p.face, p.u, p.v); });
    }

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
