/*
 * Carries a gate position and an NBT compound from server to client and opens the Core travel
 * screen with them. The codec writes the block position then the NBT, and reads them back in that
 * order.
 */
package com.obrolio.stellarascent.network;

import com.obrolio.stellarascent.client.CoreTravelScreen;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Server → client: opens the Core travel screen for a gate with the given data.
 */
public record CoreTravelReply(BlockPos gate, CompoundTag data) implements CustomPacketPayload {
    public static final Type<CoreTravelReply> TYPE =
            new Type<>(ResourceLocation.parse("stellarascent:core_travel_reply"));

    public static final StreamCodec<RegistryFriendlyByteBuf, CoreTravelReply> STREAM_CODEC =
            StreamCodec.ofMember((packet, out) -> {
                out.writeBlockPos(packet.gate);
                out.writeNbt(packet.data);
            }, buf -> new CoreTravelReply(buf.readBlockPos(), buf.readNbt()));

    public static void handle(CoreTravelReply packet, IPayloadContext context) {
        // The screen is opened from enqueued work on the main thread, not on the network thread
        // that decodes the packet.
        context.enqueueWork(() -> CoreTravelScreen.open(packet));
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
