/*
 * Sends one alien utterance to the client: genome, phrase index, entity id, UUID and position. The
 * codec writes phrase and entity as VarInts, then the UUID and three doubles, in the same order it
 * reads them back. The compact constructor validates the result, and handle plays it through
 * AlienSpeechSounds on the main thread.
 */
package com.obrolio.stellarascent.network;

import com.obrolio.stellarascent.client.AlienSpeechSounds;
import com.obrolio.stellarascent.world.huge.AlienSpeech;

import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record AlienSpeechPacket(long genome, int phrase, int entity, UUID uuid,
                                Vec3 position) implements CustomPacketPayload {
    public static final Type<AlienSpeechPacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("stellarascent", "alien_speech"));
    public static final StreamCodec<RegistryFriendlyByteBuf, AlienSpeechPacket> STREAM_CODEC =
            StreamCodec.ofMember((packet, buf) -> {
                buf.writeLong(packet.genome);
                // A VarInt keeps small indices short. Phrase 5 takes one byte, and 300 takes two.
                buf.writeVarInt(packet.phrase);
                buf.writeVarInt(packet.entity);
                buf.writeUUID(packet.uuid);
                buf.writeDouble(packet.position.x);
                buf.writeDouble(packet.position.y);
                buf.writeDouble(packet.position.z);
            }, buf -> new AlienSpeechPacket(buf.readLong(), buf.readVarInt(), buf.readVarInt(),
                    buf.readUUID(), new Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble())));

    /**
     * phrase must index AlienSpeech.PHRASES, so with two phrases a decoded 3 throws. entity must
     * be zero or more. uuid and position must be non-null, and position must have a finite squared
     * length.
     */
    public AlienSpeechPacket {
        if (phrase < 0 || phrase >= AlienSpeech.PHRASES.size() || entity < 0 || uuid == null
                || position == null || !Double.isFinite(position.lengthSqr())) {
            throw new IllegalArgumentException("Invalid alien speech");
        }
    }

    public static void handle(AlienSpeechPacket packet, IPayloadContext context) {
        context.enqueueWork(() -> AlienSpeechSounds.play(packet));
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
