/*
 * Carries one player's speed to the client, where the speedometer code receives it on the game
 * thread. The compact constructor rejects a null player, a NaN or infinite speed, and any negative
 * speed. Because decode builds the record through that constructor, bad values fail while the
 * packet is being read.
 */
package com.obrolio.stellarascent.network;

import com.obrolio.stellarascent.client.PocketSpeedometerClient;

import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record PocketSpeedPacket(UUID player, double speed) implements CustomPacketPayload {
    public static final Type<PocketSpeedPacket> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("stellarascent", "pocket_speed"));
    public static final StreamCodec<RegistryFriendlyByteBuf, PocketSpeedPacket> STREAM_CODEC = StreamCodec.ofMember(
            (p, b) -> { b.writeUUID(p.player); b.writeDouble(p.speed); }, b -> new PocketSpeedPacket(b.readUUID(), b.readDouble()));

    /**
     * A speed of exactly 0 is allowed. -0.0 also passes, because -0.0 < 0 evaluates to false.
     */
    public PocketSpeedPacket{if(player==null||!Double.isFinite(speed)||speed<0)throw new IllegalArgumentException("Invalid pocket speed");}
    public static void handle(PocketSpeedPacket packet, IPayloadContext context) { context.enqueueWork(() -> PocketSpeedometerClient.receive(packet)); }
    public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
