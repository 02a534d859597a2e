/*
 * Carries the server's astronaut motion state to the client, where handle passes it to
 * ClientSpacewalk on the client thread. The shorter constructors fill the missing trailing fields
 * with defaults. The compact constructor checks every instance, decoded ones included, so a packet
 * with a bad mode or a vector that SpacewalkMomentum.finite rejects throws during decode instead
 * of reaching client state.
 */
package com.obrolio.stellarascent.network;

import com.obrolio.stellarascent.client.ClientSpacewalk;
import com.obrolio.stellarascent.physics.SpacewalkMomentum;

import java.util.UUID;

import net.minecraft.core.Direction;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Server-authored astronaut motion state sent to the client. */
public record SpacewalkStatePacket(UUID frame, UUID ship, Vec3 velocity, Vec3 acceleration,
        Vec3 localPoint, int mode, int tick, Vec3 relative, Direction down,
        Vec3 cabinLoad) implements CustomPacketPayload {
    /**
     * The modes form one contiguous range from START 0 to SURFACE 10, and the range check in the
     * compact constructor relies on that.
     */
    public static final int START = 0, UPDATE = 1, STOP = 2, CABIN = 3, DECK = 4, SEALED = 5,
            CORRECT_CABIN = 6, CORRECT_SEALED = 7, GROUNDED_CABIN = 8, GROUNDED_SEALED = 9,
            SURFACE = 10;
    /**
     * The defaults chain through these constructors: relative becomes Vec3.ZERO, down becomes
     * Direction.DOWN, and cabinLoad becomes Vec3.ZERO.
     */
    public SpacewalkStatePacket(UUID frame, UUID ship, Vec3 velocity, Vec3 acceleration,
            Vec3 localPoint, int mode, int tick) {
        this(frame, ship, velocity, acceleration, localPoint, mode, tick, Vec3.ZERO);
    }
    public SpacewalkStatePacket(UUID frame, UUID ship, Vec3 velocity, Vec3 acceleration,
            Vec3 localPoint, int mode, int tick, Vec3 relative) {
        this(frame, ship, velocity, acceleration, localPoint, mode, tick, relative, Direction.DOWN);
    }
    public SpacewalkStatePacket(UUID frame, UUID ship, Vec3 velocity, Vec3 acceleration,
            Vec3 localPoint, int mode, int tick, Vec3 relative, Direction down) {
        this(frame, ship, velocity, acceleration, localPoint, mode, tick, relative, down, Vec3.ZERO);
    }
    public SpacewalkStatePacket {
        // Throws IllegalArgumentException for a mode below 0 or above 10, or for any of the five
        // vectors that SpacewalkMomentum.finite rejects.
        if (mode < START || mode > SURFACE || !SpacewalkMomentum.finite(velocity)
                || !SpacewalkMomentum.finite(acceleration) || !SpacewalkMomentum.finite(localPoint)
                || !SpacewalkMomentum.finite(relative) || !SpacewalkMomentum.finite(cabinLoad)) {
            throw new IllegalArgumentException("Invalid astronaut motion");
        }
    }
    public static final Type<SpacewalkStatePacket> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("stellarascent", "spacewalk_state"));
    public static final StreamCodec<RegistryFriendlyByteBuf, SpacewalkStatePacket> STREAM_CODEC = StreamCodec.ofMember(SpacewalkStatePacket::encode, SpacewalkStatePacket::decode);
    /**
     * mode goes as one byte, which holds every constant from 0 to 10. down is written as an enum
     * value, so Direction's constant order must match on both sides.
     */
    private void encode(RegistryFriendlyByteBuf b) { b.writeUUID(frame); b.writeUUID(ship); b.writeVec3(velocity); b.writeVec3(acceleration); b.writeVec3(localPoint); b.writeByte(mode); b.writeInt(tick); b.writeVec3(relative); b.writeEnum(down); b.writeVec3(cabinLoad); }
    /**
     * readUnsignedByte yields 0..255, so any decoded mode above 10 is rejected by the compact
     * constructor.
     */
    private static SpacewalkStatePacket decode(RegistryFriendlyByteBuf b) { return new SpacewalkStatePacket(b.readUUID(), b.readUUID(), b.readVec3(), b.readVec3(), b.readVec3(), b.readUnsignedByte(), b.readInt(), b.readVec3(), b.readEnum(Direction.class), b.readVec3()); }
    public static void handle(SpacewalkStatePacket p, IPayloadContext c) { c.enqueueWork(() -> ClientSpacewalk.receive(p)); }
    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
