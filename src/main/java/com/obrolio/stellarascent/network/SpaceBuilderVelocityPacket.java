/*
 * Carries a frame UUID and a velocity from the client and passes both, with the sending player, to
 * SpaceBuilderVelocity.report on the server thread. The codec writes the UUID and then the vector,
 * and reads them back in that order.
 */
package com.obrolio.stellarascent.network;

import com.obrolio.stellarascent.world.huge.SpaceBuilderVelocity;

import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record SpaceBuilderVelocityPacket(UUID frame, Vec3 velocity)
        implements CustomPacketPayload {
    public static final Type<SpaceBuilderVelocityPacket> TYPE =
            new Type<>(ResourceLocation.parse("stellarascent:builder_velocity"));
    public static final StreamCodec<RegistryFriendlyByteBuf, SpaceBuilderVelocityPacket>
            STREAM_CODEC = StreamCodec.ofMember((packet, buf) -> {
                buf.writeUUID(packet.frame);
                buf.writeVec3(packet.velocity);
            }, buf -> new SpaceBuilderVelocityPacket(buf.readUUID(), buf.readVec3()));

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(SpaceBuilderVelocityPacket packet, IPayloadContext context) {
        context.enqueueWork(() -> {
            // Packets whose sender is not a server player are ignored. This handler itself checks
            // neither the frame nor the velocity values.
            if (context.player() instanceof ServerPlayer player) {
                SpaceBuilderVelocity.report(player, packet.frame, packet.velocity);
            }
        });
    }
}
