/*
 * Carries a client-reported velocity for a frame UUID to the server. There, handle runs on the
 * server thread and passes the velocity to HugeSpacewalk.report when the sender is a ServerPlayer.
 */
package com.obrolio.stellarascent.network;

import com.obrolio.stellarascent.world.huge.HugeSpacewalk;

import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record SpacewalkVelocityPacket(UUID frame, Vec3 velocity) implements CustomPacketPayload {
    public static final Type<SpacewalkVelocityPacket> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("stellarascent", "spacewalk_velocity"));
    public static final StreamCodec<RegistryFriendlyByteBuf, SpacewalkVelocityPacket> STREAM_CODEC = StreamCodec.ofMember(SpacewalkVelocityPacket::encode, SpacewalkVelocityPacket::decode);
    /**
     * The frame UUID precedes the velocity on the wire, and decode reads them back in that order.
     */
    private void encode(RegistryFriendlyByteBuf b) { b.writeUUID(frame); b.writeVec3(velocity); }
    private static SpacewalkVelocityPacket decode(RegistryFriendlyByteBuf b) { return new SpacewalkVelocityPacket(b.readUUID(), b.readVec3()); }
    /**
     * When the context's player is not a ServerPlayer, the queued work does nothing and the packet
     * has no effect.
     */
    public static void handle(SpacewalkVelocityPacket p, IPayloadContext c) { c.enqueueWork(() -> {
        if (c.player() instanceof ServerPlayer player) HugeSpacewalk.report(player, p.frame, p.velocity);
    }); }
    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
