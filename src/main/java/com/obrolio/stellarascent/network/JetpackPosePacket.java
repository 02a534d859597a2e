/*
 * Carries one player's jetpack attitude and free-flight flag, keyed by UUID, and hands the whole
 * packet to SpaceEquipmentClient.pose on the game thread.
 */
package com.obrolio.stellarascent.network;

import com.obrolio.stellarascent.client.SpaceEquipmentClient;

import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.joml.Quaterniond;

public record JetpackPosePacket(UUID player, Quaterniond attitude, boolean free) implements CustomPacketPayload
{
    public static final Type<JetpackPosePacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("stellarascent", "jetpack_pose"));
    /**
     * The layout is the 16-byte UUID, then the quaternion's x, y, z and w as doubles, then the
     * flag, 49 bytes in all. It is decoded in the same order into Quaterniond(x, y, z, w).
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, JetpackPosePacket> STREAM_CODEC =
            StreamCodec.ofMember((p, b) -> { b.writeUUID(p.player); b.writeDouble(p.attitude.x);
                b.writeDouble(p.attitude.y); b.writeDouble(p.attitude.z); b.writeDouble(p.attitude.w); b.writeBoolean(p.free); },
                    b -> new JetpackPosePacket(b.readUUID(), new Quaterniond(b.readDouble(), b.readDouble(), b.readDouble(), b.readDouble()), b.readBoolean()));

    public static void handle(JetpackPosePacket packet, IPayloadContext context)
    {
        // The whole record is passed on, so the receiver gets the UUID, attitude and flag
        // together.
        context.enqueueWork(() -> SpaceEquipmentClient.pose(packet));
    }

    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
