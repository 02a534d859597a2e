/*
 * Carries a block position, an optional signal UUID, an ignored flag and a name to the server. The
 * satellite network code receives them for the sending server player on the game thread. Reads
 * must mirror the write order exactly, because the optional UUID is only present when the flag
 * before it is true.
 */
package com.obrolio.stellarascent.network;

import com.obrolio.stellarascent.world.SatelliteNetwork;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * name may be null when sending; the codec writes it as an empty string, so the server sees ""
 * rather than null. A name longer than 48 characters fails to encode. A null signal does survive
 * the round trip, through its presence flag.
 */
public record SatelliteRequest(BlockPos pos, UUID signal, boolean ignored, String name) implements CustomPacketPayload {
    public static final Type<SatelliteRequest> TYPE = new Type<>(ResourceLocation.parse("stellarascent:satellite_request"));
    // signal is optional: a presence flag precedes it on the wire
    public static final StreamCodec<RegistryFriendlyByteBuf, SatelliteRequest> STREAM_CODEC =
            StreamCodec.ofMember((p, b) -> { b.writeBlockPos(p.pos); b.writeBoolean(p.signal != null); if (p.signal != null) b.writeUUID(p.signal); b.writeBoolean(p.ignored); b.writeUtf(p.name == null ? "" : p.name, 48); },
                    b -> new SatelliteRequest(b.readBlockPos(), b.readBoolean() ? b.readUUID() : null, b.readBoolean(), b.readUtf(48)));

    /**
     * A context player that is not a ServerPlayer leaves the request unhandled.
     */
    public static void handle(SatelliteRequest p, IPayloadContext c) { c.enqueueWork(() -> { Player maybePlayer = c.player(); if (maybePlayer instanceof ServerPlayer s) SatelliteNetwork.receive(s, p); }); }
    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
