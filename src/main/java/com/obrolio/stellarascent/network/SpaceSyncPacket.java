/*
 * Sends the server's view of a player's space context to the client as one flat record. It holds
 * planet and position, origin, altitude, in-space and planetary flags, face, both flight speeds
 * and a terrain-ready flag, followed by the aster, sun and moon values. handleClient hands the
 * decoded record to ClientSpaceState.receive on the client thread.
 */
package com.obrolio.stellarascent.network;

import com.obrolio.stellarascent.client.ClientSpaceState;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Server → client space context sync (including flight settings). */
public record SpaceSyncPacket(int planet, double x, double y, double z, double originX, double originZ,
                              double altitude, boolean inSpace, boolean planetary, int face,
                              double spaceFlySpeed, double requestedFlightSpeed, boolean terrainReady,
                              double asterX, double asterY, double asterZ,
                              double asterQx, double asterQy, double asterQz, double asterQw,
                              double sunX, double sunY, double sunZ,
                              double moonX, double moonY, double moonZ) implements CustomPacketPayload {
    public static final Type<SpaceSyncPacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("stellarascent", "space_sync"));

    public static final StreamCodec<RegistryFriendlyByteBuf, SpaceSyncPacket> STREAM_CODEC =
            StreamCodec.ofMember(SpaceSyncPacket::encode, SpaceSyncPacket::decode);

    /**
     * The write order defines the wire format and must stay in step with decode. planet and face
     * go as variable-length ints, the three flags as single bytes, and every other value as an
     * eight-byte double.
     */
    private void encode(RegistryFriendlyByteBuf buffer) {
        buffer.writeVarInt(planet);
        buffer.writeDouble(x);
        buffer.writeDouble(y);
        buffer.writeDouble(z);
        buffer.writeDouble(originX);
        buffer.writeDouble(originZ);
        buffer.writeDouble(altitude);
        buffer.writeBoolean(inSpace);
        buffer.writeBoolean(planetary);
        buffer.writeVarInt(face);
        // The effective and requested speeds travel as two separate doubles, so the client
        // receives both values.
        buffer.writeDouble(spaceFlySpeed);
        buffer.writeDouble(requestedFlightSpeed);
        buffer.writeBoolean(terrainReady);
        buffer.writeDouble(asterX); buffer.writeDouble(asterY); buffer.writeDouble(asterZ);
        buffer.writeDouble(asterQx); buffer.writeDouble(asterQy);
        buffer.writeDouble(asterQz); buffer.writeDouble(asterQw);
        buffer.writeDouble(sunX); buffer.writeDouble(sunY); buffer.writeDouble(sunZ);
        buffer.writeDouble(moonX); buffer.writeDouble(moonY); buffer.writeDouble(moonZ);
    }

    /**
     * The constructor is positional, so the reads follow record component order, which equals the
     * write order above. A new field must go at the same place in the record, encode and decode,
     * or later values shift into the wrong components.
     */
    private static SpaceSyncPacket decode(RegistryFriendlyByteBuf buffer) {
        return new SpaceSyncPacket(buffer.readVarInt(), buffer.readDouble(), buffer.readDouble(),
                buffer.readDouble(), buffer.readDouble(), buffer.readDouble(), buffer.readDouble(),
                buffer.readBoolean(), buffer.readBoolean(), buffer.readVarInt(),
                buffer.readDouble(), buffer.readDouble(), buffer.readBoolean(),
                buffer.readDouble(), buffer.readDouble(), buffer.readDouble(),
                buffer.readDouble(), buffer.readDouble(), buffer.readDouble(), buffer.readDouble(),
                buffer.readDouble(), buffer.readDouble(), buffer.readDouble(),
                buffer.readDouble(), buffer.readDouble(), buffer.readDouble());
    }

    public static void handleClient(SpaceSyncPacket packet, IPayloadContext context) {
        context.enqueueWork(() -> ClientSpaceState.receive(packet));
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
