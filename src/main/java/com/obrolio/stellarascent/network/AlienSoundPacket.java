/*
 * Tells the client to play one alien sound, given by genome, action, variation, size, position and
 * gain. encode and decode keep one fixed field order. The compact constructor bounds every field,
 * so decoded bytes out of range throw. handle passes the whole record to AlienSounds on the main
 * thread.
 */
package com.obrolio.stellarascent.network;

import com.obrolio.stellarascent.client.AlienSounds;
import com.obrolio.stellarascent.world.huge.AlienVoice;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record AlienSoundPacket(long genome, int action, int variation, float size, Vec3 position,
                               float gain) implements CustomPacketPayload {
    /**
     * This shorter form fixes gain at 1.0, the middle of the allowed range of 0 to 2.
     */
    public AlienSoundPacket(long genome, int action, int variation, float size, Vec3 position) {
        this(genome, action, variation, size, position, 1.0f);
    }

    public static final Type<AlienSoundPacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("stellarascent", "alien_sound"));
    public static final StreamCodec<RegistryFriendlyByteBuf, AlienSoundPacket> STREAM_CODEC =
            StreamCodec.ofMember(AlienSoundPacket::encode, AlienSoundPacket::decode);

    /**
     * action must index AlienVoice.Action, variation must lie in 0..31, size in (0, 32] and gain
     * in [0, 2]. A finite squared length of position rules out NaN, infinite or overflowing
     * coordinates.
     */
    public AlienSoundPacket {
        if (action < 0 || action >= AlienVoice.Action.values().length || variation < 0
                || variation > 31 || !Float.isFinite(size) || size <= 0
                || size > 32.0f || !Float.isFinite(gain) || gain < 0.0f || gain > 2.0f
                || !Double.isFinite(position.lengthSqr())) {
            throw new IllegalArgumentException("Invalid alien sound");
        }
    }

    private void encode(RegistryFriendlyByteBuf buf) {
        buf.writeLong(genome);
        // action and variation each take one byte on the wire.
        buf.writeByte(action);
        buf.writeByte(variation);
        buf.writeFloat(size);
        buf.writeDouble(position.x);
        buf.writeDouble(position.y);
        buf.writeDouble(position.z);
        buf.writeFloat(gain);
    }

    private static AlienSoundPacket decode(RegistryFriendlyByteBuf buf) {
        // The bytes are read unsigned, so a byte written as 200 comes back as 200 rather than -56,
        // and the constructor then range-checks it.
        return new AlienSoundPacket(buf.readLong(), buf.readUnsignedByte(), buf.readUnsignedByte(),
                buf.readFloat(), new Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble()),
                buf.readFloat());
    }

    public static void handle(AlienSoundPacket packet, IPayloadContext context) {
        context.enqueueWork(() -> AlienSounds.play(packet));
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
