/*
 * Wraps one NBT compound of atmosphere inventory data and, on receipt, passes it to
 * TerraformAtmospheres.receive on the game thread. The codec sends only that tag, so the packet
 * itself knows nothing of the keys inside it.
 */
package com.obrolio.stellarascent.network;

import com.obrolio.stellarascent.universe.TerraformAtmospheres;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** An atmosphere inventory update, passed to {@link TerraformAtmospheres} on receipt. */
public record AtmospherePacket(CompoundTag data) implements CustomPacketPayload {
    public static final Type<AtmospherePacket> TYPE = new Type<>(ResourceLocation.parse("stellarascent:atmosphere_inventory"));
    public static final StreamCodec<RegistryFriendlyByteBuf, AtmospherePacket> STREAM_CODEC = StreamCodec.ofMember(
            (p, b) -> b.writeNbt(p.data), b -> new AtmospherePacket(b.readNbt()));

    public static void handle(AtmospherePacket p, IPayloadContext c) {
        // The tag is passed on unchanged; this record reads none of its keys.
        c.enqueueWork(() -> TerraformAtmospheres.receive(p.data));
    }

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
