/*
 * Carries a single on/off flag for free placement and records it on the receiving side's player.
 * The codec writes exactly one boolean. The handler defers the write to the game thread and stores
 * the flag under a fixed key in the player's persistent data.
 */
package com.obrolio.stellarascent.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record PlacementOrientationPacket(boolean enabled) implements CustomPacketPayload {
    public static final Type<PlacementOrientationPacket> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("stellarascent", "placement_orientation"));
    public static final StreamCodec<RegistryFriendlyByteBuf, PlacementOrientationPacket> STREAM_CODEC = StreamCodec.ofMember(
            (p, b) -> b.writeBoolean(p.enabled), b -> new PlacementOrientationPacket(b.readBoolean()));

    /**
     * If the context has no player, the flag is dropped without error. Each new packet overwrites
     * the stored value, so only the most recent setting is kept.
     */
    public static void handle(PlacementOrientationPacket packet, IPayloadContext c) { c.enqueueWork(() -> { if (c.player() != null) c.player().getPersistentData().putBoolean("StellarFreePlacement", packet.enabled); }); }
    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
