/*
 * Sends a block position and an NBT compound to the client, which opens the satellite screen with
 * them on the game thread. The position travels as a packed long and the compound in NBT form, and
 * they are read back in the order they were written.
 */
package com.obrolio.stellarascent.network;

import com.obrolio.stellarascent.client.SatelliteScreen;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record SatelliteReply(BlockPos pos, CompoundTag data) implements CustomPacketPayload {
    public static final Type<SatelliteReply> TYPE = new Type<>(ResourceLocation.parse("stellarascent:satellite_reply"));
    public static final StreamCodec<RegistryFriendlyByteBuf, SatelliteReply> STREAM_CODEC =
            StreamCodec.ofMember((p, b) -> { b.writeBlockPos(p.pos); b.writeNbt(p.data); }, b -> new SatelliteReply(b.readBlockPos(), b.readNbt()));

    /**
     * Opening the screen is deferred through enqueueWork so that it happens on the game thread
     * rather than in the network handler.
     */
    public static void handle(SatelliteReply p, IPayloadContext c) { c.enqueueWork(() -> SatelliteScreen.open(p)); }
    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
