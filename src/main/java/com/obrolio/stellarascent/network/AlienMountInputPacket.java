/*
 * Carries a rider's steering input from the client to the server, where it is applied to the alien
 * being ridden. The compact constructor rejects bad axis values, so a malformed payload throws
 * during decode before handle runs. handle then moves to the main thread and forwards the four
 * values only when the sender is the controlling passenger of a living alien.
 */
package com.obrolio.stellarascent.network;

import com.obrolio.stellarascent.world.huge.ProceduralAlienEntity;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record AlienMountInputPacket(float side, float forward, float vertical,
                                    boolean jump) implements CustomPacketPayload {
    public static final Type<AlienMountInputPacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("stellarascent", "alien_mount_input"));
    public static final StreamCodec<RegistryFriendlyByteBuf, AlienMountInputPacket> STREAM_CODEC =
            StreamCodec.ofMember(AlienMountInputPacket::encode, AlienMountInputPacket::decode);

    /**
     * Each axis must be finite and within [-1, 1]. For example, forward 1.5 or NaN throws, while
     * -1.0 passes. jump has no bound.
     */
    public AlienMountInputPacket {
        if (!Float.isFinite(side) || !Float.isFinite(forward) || !Float.isFinite(vertical)
                || Math.abs(side) > 1.0f || Math.abs(forward) > 1.0f || Math.abs(vertical) > 1.0f) {
            throw new IllegalArgumentException("Invalid mount input");
        }
    }

    /**
     * The write order of three floats and then a boolean must match the read order in decode.
     */
    private void encode(RegistryFriendlyByteBuf buf) {
        buf.writeFloat(side);
        buf.writeFloat(forward);
        buf.writeFloat(vertical);
        buf.writeBoolean(jump);
    }

    private static AlienMountInputPacket decode(RegistryFriendlyByteBuf buf) {
        return new AlienMountInputPacket(buf.readFloat(), buf.readFloat(), buf.readFloat(),
                buf.readBoolean());
    }

    public static void handle(AlienMountInputPacket packet, IPayloadContext context) {
        // enqueueWork runs the lambda on the game's main thread, so the vehicle lookup and
        // mountInput happen there and not on the network thread.
        context.enqueueWork(() -> {
            Entity vehicle = context.player().getVehicle();
            // Input from a player who rides something else, rides a dead alien or is a passenger
            // without control is dropped.
            if (vehicle instanceof ProceduralAlienEntity alien && alien.isAlive()
                    && alien.getControllingPassenger() == context.player()) {
                alien.mountInput(packet.side, packet.forward, packet.vertical, packet.jump);
            }
        });
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
