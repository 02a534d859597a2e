/*
 * Sends a block position and an NBT compound from server to client. On arrival,
 * `NavigationScreen.open` is given the whole packet, run through `enqueueWork` so the screen opens
 * on the client's main thread rather than the network thread.
 */
package com.obrolio.stellarascent.network;

import com.obrolio.stellarascent.client.NavigationScreen;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record NavigationReply(BlockPos pos, CompoundTag data) implements CustomPacketPayload {
    public static final Type<NavigationReply> TYPE = new Type<>(
            ResourceLocation.parse("stellarascent:navigation_reply"));
    public static final StreamCodec<RegistryFriendlyByteBuf, NavigationReply> STREAM_CODEC = StreamCodec.ofMember(
            (p, b) -> {
                b.writeBlockPos(p.pos);
                // The compound goes through `writeNbt` and comes back through `readNbt`. It must
                // stay after the position, because decode reads in this order.
                b.writeNbt(p.data);
            }, b -> new NavigationReply(b.readBlockPos(), b.readNbt()));

    public static void handle(NavigationReply p, IPayloadContext c) {
        // The screen is opened from queued work, since screens cannot be opened from the network
        // thread.
        c.enqueueWork(() -> NavigationScreen.open(p));
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
