/*
 * Carries a ship's UUID and acceleration vector to the client. The handler queues the cabin
 * pressure update onto the main thread through enqueueWork instead of running it where the packet
 * arrives.
 */
package com.obrolio.stellarascent.network;

import com.obrolio.stellarascent.client.SpaceEquipmentClient;

import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Ship acceleration sent to the client for cabin pressure effects.
 */
public record CabinPressurePacket(UUID ship, Vec3 acceleration) implements CustomPacketPayload {
    public static final Type<CabinPressurePacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("stellarascent", "cabin_pressure"));
    public static final StreamCodec<RegistryFriendlyByteBuf, CabinPressurePacket> STREAM_CODEC =
            StreamCodec.ofMember((p, b) -> {
                b.writeUUID(p.ship);
                b.writeVec3(p.acceleration);
            }, b -> new CabinPressurePacket(b.readUUID(), b.readVec3()));

    public static void handle(CabinPressurePacket p, IPayloadContext c) {
        c.enqueueWork(() -> SpaceEquipmentClient.pressure(p));
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
