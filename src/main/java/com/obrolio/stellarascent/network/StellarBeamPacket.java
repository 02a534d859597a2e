/*
 * Carries beam render state as one NBT compound from server to client, where handle gives it to
 * StellarBeamSky on the client thread.
 */
package com.obrolio.stellarascent.network;

import com.obrolio.stellarascent.client.StellarBeamSky;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Beam render state passed to the client sky renderer as NBT. */
public record StellarBeamPacket(CompoundTag data) implements CustomPacketPayload {
    public static final Type<StellarBeamPacket> TYPE = new Type<>(ResourceLocation.parse("stellarascent:beams"));
    /**
     * The codec adds no fields of its own: the whole payload is the compound itself, so its keys
     * are whatever the builder of the packet and StellarBeamSky.receive agree on.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, StellarBeamPacket> STREAM_CODEC =
            StreamCodec.ofMember((p, b) -> b.writeNbt(p.data), b -> new StellarBeamPacket(b.readNbt()));
    @Override public Type<StellarBeamPacket> type() { return TYPE; }
    public static void handle(StellarBeamPacket p, IPayloadContext c) { c.enqueueWork(() -> StellarBeamSky.receive(p.data)); }
}
