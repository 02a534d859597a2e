/*
 * Carries a client's jetpack controls: the toggle and thrust, plus a free-flight attitude
 * quaternion, a free-flight flag and a turn vector. The codec writes and reads the fields in
 * declaration order. handle then gives the packet to JetpackThrust.input on the game thread for
 * the sending player.
 */
package com.obrolio.stellarascent.network;

import com.obrolio.stellarascent.world.oxygen.JetpackThrust;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.joml.Quaterniond;

/**
 * Client jetpack input: the toggle and thrust, plus the free-flight attitude, whether free flight is active,
 * and the turn vector.
 */
public record JetpackInputPacket(boolean toggle, Vec3 thrust, Quaterniond attitude, boolean free, Vec3 turn)
        implements CustomPacketPayload
{
    /** Input without free-flight state: identity attitude and no turn. */
    public JetpackInputPacket(boolean toggle, Vec3 thrust)
    {
        // new Quaterniond() is the JOML identity rotation, so this form carries no attitude
        // change.
        this(toggle, thrust, new Quaterniond(), false, Vec3.ZERO);
    }

    public static final Type<JetpackInputPacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("stellarascent", "jetpack_input"));
    public static final StreamCodec<RegistryFriendlyByteBuf, JetpackInputPacket> STREAM_CODEC =
            StreamCodec.ofMember((p, b) ->
            {
                b.writeBoolean(p.toggle); b.writeVec3(p.thrust);
                // The quaternion goes out as x, y, z, w, and the reader passes them to
                // Quaterniond(x, y, z, w) in that order. The whole payload is 82 bytes.
                b.writeDouble(p.attitude.x); b.writeDouble(p.attitude.y);
                b.writeDouble(p.attitude.z); b.writeDouble(p.attitude.w);
                b.writeBoolean(p.free); b.writeVec3(p.turn);
            }, b -> new JetpackInputPacket(b.readBoolean(), b.readVec3(),
                    new Quaterniond(b.readDouble(), b.readDouble(), b.readDouble(), b.readDouble()),
                    b.readBoolean(), b.readVec3()));

    public static void handle(JetpackInputPacket packet, IPayloadContext context)
    {
        context.enqueueWork(() ->
        {
            // The work runs only when the context's player is a ServerPlayer; in any other context
            // the packet does nothing.
            if (context.player() instanceof ServerPlayer player)
                JetpackThrust.input(player, packet);
        });
    }

    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
