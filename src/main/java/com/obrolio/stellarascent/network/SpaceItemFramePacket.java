/*
 * Server-to-client message naming an entity by its int id, tied to a ship UUID, a tick and two
 * vectors. It is handed to ClientItemFrames on the client thread.
 */
package com.obrolio.stellarascent.network;

import com.obrolio.stellarascent.client.ClientItemFrames;

import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record SpaceItemFramePacket(int entity, UUID ship, int tick, Vec3 point, Vec3 relative) implements CustomPacketPayload {
    public static final Type<SpaceItemFramePacket> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("stellarascent", "space_item_frame"));
    /**
     * Fields are written and read in record order: entity as a variable-length int, then the ship
     * UUID, tick as a fixed four-byte int, and then point and relative.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, SpaceItemFramePacket> STREAM_CODEC = StreamCodec.ofMember((p, b) -> { b.writeVarInt(p.entity); b.writeUUID(p.ship); b.writeInt(p.tick); b.writeVec3(p.point); b.writeVec3(p.relative); }, b -> new SpaceItemFramePacket(b.readVarInt(), b.readUUID(), b.readInt(), b.readVec3(), b.readVec3()));
    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    public static void handle(SpaceItemFramePacket p, IPayloadContext c) { c.enqueueWork(() -> ClientItemFrames.receive(p)); }
}
