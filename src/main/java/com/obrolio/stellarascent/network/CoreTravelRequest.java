/*
 * Carries the player's Core travel choice from client to server: gate position, planet index and
 * arrival name. The handler passes the whole packet to CoreNetwork.select on the main thread.
 */
package com.obrolio.stellarascent.network;

import com.obrolio.stellarascent.world.huge.CoreNetwork;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Client → server: the player picked a destination on the Core travel screen.
 */
public record CoreTravelRequest(BlockPos gate, int planet, String arrival) implements CustomPacketPayload {
    public static final Type<CoreTravelRequest> TYPE =
            new Type<>(ResourceLocation.parse("stellarascent:core_travel_request"));

    public static final StreamCodec<RegistryFriendlyByteBuf, CoreTravelRequest> STREAM_CODEC =
            StreamCodec.ofMember((packet, out) -> {
                out.writeBlockPos(packet.gate);
                out.writeVarInt(packet.planet);
                // The arrival string is limited to 16 characters on both write and read, so longer
                // names fail to encode.
                out.writeUtf(packet.arrival, 16);
            }, buf -> new CoreTravelRequest(buf.readBlockPos(), buf.readVarInt(), buf.readUtf(16)));

    /** Plain Core gate; the arrival defaults to "CORE". */
    public CoreTravelRequest(BlockPos gate, int planet) {
        // Callers that only name a gate and planet get the arrival value "CORE".
        this(gate, planet, "CORE");
    }

    public static void handle(CoreTravelRequest packet, IPayloadContext context) {
        context.enqueueWork(() -> {
            // Packets without a server-side player are ignored.
            if (context.player() instanceof ServerPlayer player) {
                CoreNetwork.select(player, packet);
            }
        });
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
