/*
 * Sends the server's space-fly speed settings and flight flags to the client. encode writes the
 * requested and effective speeds followed by three booleans, and decode reads them back in the
 * same order. On the client thread, handleClient may reset drift in ClientHugeWorld and then
 * stores the packet in ClientSpaceState.
 */
package com.obrolio.stellarascent.network;

import com.obrolio.stellarascent.FlightSettings;
import com.obrolio.stellarascent.client.ClientHugeWorld;
import com.obrolio.stellarascent.client.ClientSpaceState;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Server-authoritative space-fly speed settings for the client, plus a flag that resets client flight drift. */
public record SpaceFlightSettingsPacket(FlightSettings settings, boolean resetMotion,
                                        boolean assist, boolean buildFlight) implements CustomPacketPayload {
    public SpaceFlightSettingsPacket(FlightSettings settings, boolean resetMotion, boolean assist) {
        // buildFlight defaults to false when the caller omits it.
        this(settings, resetMotion, assist, false);
    }

    /** Flight assist defaults to on. */
    public SpaceFlightSettingsPacket(FlightSettings settings, boolean resetMotion) {
        this(settings, resetMotion, true);
    }
    public static final Type<SpaceFlightSettingsPacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("stellarascent", "space_flight_settings"));
    public static final StreamCodec<RegistryFriendlyByteBuf, SpaceFlightSettingsPacket> STREAM_CODEC =
            StreamCodec.ofMember(SpaceFlightSettingsPacket::encode, SpaceFlightSettingsPacket::decode);

    private void encode(RegistryFriendlyByteBuf b) {
        // The two speeds go first as doubles in this order, and decode passes them to the
        // FlightSettings constructor in the same order.
        b.writeDouble(settings.requested());
        b.writeDouble(settings.effective());
        b.writeBoolean(resetMotion);
        b.writeBoolean(assist);
        b.writeBoolean(buildFlight);
    }
    private static SpaceFlightSettingsPacket decode(RegistryFriendlyByteBuf b) {
        return new SpaceFlightSettingsPacket(new FlightSettings(b.readDouble(), b.readDouble()),
                b.readBoolean(), b.readBoolean(), b.readBoolean());
    }

    public static void handleClient(SpaceFlightSettingsPacket p, IPayloadContext context) {
        context.enqueueWork(() -> {
            // Drift resets when asked explicitly, or when assist arrives on while the client
            // currently has it off. This test reads ClientSpaceState before receiveFlight runs, so
            // it compares against the value held until now.
            if (p.resetMotion() || (p.assist() && !ClientSpaceState.flightAssist())) ClientHugeWorld.resetFlightDrift();
            ClientSpaceState.receiveFlight(p);
        });
    }

    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
