/*
 * Reports a player's cabin motion within a frame to the server: frame and ship UUIDs, a point, a
 * velocity, a down direction and an optional pose quaternion. The handler passes it with the
 * sending player to HugeSpacewalk.cabinReport on the game thread. Two shorter constructors chain
 * to the full one, first defaulting the pose to null and then the down direction to
 * Direction.DOWN.
 */
package com.obrolio.stellarascent.network;

import com.obrolio.stellarascent.world.huge.HugeSpacewalk;

import java.util.UUID;

import net.minecraft.core.Direction;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.joml.Quaterniond;

/** A client's report of its cabin motion within a ship frame, handled by {@link HugeSpacewalk} on the server. */
public record CabinMotionPacket(UUID frame, UUID ship, Vec3 point, Vec3 velocity,
                                Direction down, Quaterniond pose) implements CustomPacketPayload {
    /**
     * Leaves pose null, which encode marks with a false flag and sends no quaternion.
     */
    public CabinMotionPacket(UUID frame, UUID ship, Vec3 point, Vec3 velocity, Direction down) {
        this(frame, ship, point, velocity, down, null);
    }

    /**
     * Assumes the usual gravity direction when the caller gives none.
     */
    public CabinMotionPacket(UUID frame, UUID ship, Vec3 point, Vec3 velocity) {
        this(frame, ship, point, velocity, Direction.DOWN);
    }
    public static final Type<CabinMotionPacket> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("stellarascent", "cabin_motion"));
    public static final StreamCodec<RegistryFriendlyByteBuf, CabinMotionPacket> STREAM_CODEC =
            StreamCodec.ofMember(CabinMotionPacket::encode, CabinMotionPacket::decode);

    private void encode(RegistryFriendlyByteBuf b) {
        b.writeUUID(frame); b.writeUUID(ship); b.writeVec3(point); b.writeVec3(velocity);
        // A boolean flag precedes the pose, so a null pose costs one byte and no doubles.
        b.writeEnum(down); b.writeBoolean(pose != null);
        if (pose != null) {
            b.writeDouble(pose.x); b.writeDouble(pose.y); b.writeDouble(pose.z); b.writeDouble(pose.w);
        }
    }

    private static CabinMotionPacket decode(RegistryFriendlyByteBuf b) {
        // The flag is read before any pose double, matching encode, so a packet sent without a
        // pose decodes with pose null.
        return new CabinMotionPacket(b.readUUID(), b.readUUID(), b.readVec3(), b.readVec3(),
                b.readEnum(Direction.class), b.readBoolean() ? new Quaterniond(b.readDouble(), b.readDouble(),
                b.readDouble(), b.readDouble()) : null);
    }

    public static void handle(CabinMotionPacket p, IPayloadContext c) {
        c.enqueueWork(() -> {
            // Only a ServerPlayer sender is handled, so cabinReport always gets a player to apply
            // the report to.
            if (c.player() instanceof ServerPlayer player) HugeSpacewalk.cabinReport(player, p);
        });
    }

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
