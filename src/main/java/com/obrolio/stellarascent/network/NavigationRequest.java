/*
 * Sends a navigation command from client to server: a block position, an action code, a coordinate
 * string of up to 160 characters and a planet number. On the server, the packet and its sending
 * player go to `NavigationControls.receive` on the main thread.
 */
package com.obrolio.stellarascent.network;

import com.obrolio.stellarascent.world.navigation.NavigationControls;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record NavigationRequest(BlockPos pos, int action, String coordinates, int planet) implements CustomPacketPayload {
    public static final Type<NavigationRequest> TYPE = new Type<>(
            ResourceLocation.parse("stellarascent:navigation_request"));
    public static final StreamCodec<RegistryFriendlyByteBuf, NavigationRequest> STREAM_CODEC = StreamCodec.ofMember(
            (p, b) -> {
                b.writeBlockPos(p.pos);
                // The action is one byte read unsigned, so codes must fit 0–255.
                b.writeByte(p.action);
                // Coordinates longer than 160 characters fail both to encode and to decode.
                b.writeUtf(p.coordinates, 160);
                b.writeVarInt(p.planet);
            }, b -> new NavigationRequest(b.readBlockPos(), b.readUnsignedByte(), b.readUtf(160), b.readVarInt()));

    public static void handle(NavigationRequest p, IPayloadContext c) {
        // Only a sender that is a server player reaches `NavigationControls`; other contexts are
        // silently ignored.
        c.enqueueWork(() -> { if (c.player() instanceof ServerPlayer s) NavigationControls.receive(s, p); });
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
