/*
 * Carries one player's thruster burn, identified by UUID, with its translation and rotation
 * vectors. On arrival it hands them to JetpackEffects.burn on the game thread.
 */
package com.obrolio.stellarascent.network;

import com.obrolio.stellarascent.client.JetpackEffects;

import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** A player's thruster burn, shown as effects on the receiving client. */
public record JetpackBurnPacket(UUID player, Vec3 translation, Vec3 rotation) implements CustomPacketPayload
{
    public static final Type<JetpackBurnPacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("stellarascent", "jetpack_burn"));
    /**
     * The wire layout is the 16-byte UUID followed by two Vec3 values of three doubles each, 64
     * bytes in all, read back in the same order.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, JetpackBurnPacket> STREAM_CODEC =
            StreamCodec.ofMember((p, b) ->
            { b.writeUUID(p.player); b.writeVec3(p.translation); b.writeVec3(p.rotation); },
                    b -> new JetpackBurnPacket(b.readUUID(), b.readVec3(), b.readVec3()));

    public static void handle(JetpackBurnPacket packet, IPayloadContext context)
    { context.enqueueWork(() -> JetpackEffects.burn(packet.player, packet.translation, packet.rotation)); }

    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
