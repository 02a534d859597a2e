/*
 * Sends a system's list of up to 256 craters, each paired with the planet it belongs to. encode
 * writes the system, a count and each crater's fields, and decode reads them back in that order
 * and rebuilds the record through the constructor. handle passes the packet to
 * ImpactAftermathClient.receive on the game thread.
 */
package com.obrolio.stellarascent.network;

import com.obrolio.stellarascent.client.ImpactAftermathClient;
import com.obrolio.stellarascent.world.huge.CubeSurface;
import com.obrolio.stellarascent.world.huge.ImpactCrater;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Large-planet scars already assigned to their body. */
public record ImpactScarsPacket(int system, List<Scar> scars) implements CustomPacketPayload
{
    public record Scar(int planet, ImpactCrater shape) {}

    public static final Type<ImpactScarsPacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("stellarascent", "impact_scars"));
    public static final StreamCodec<RegistryFriendlyByteBuf, ImpactScarsPacket> STREAM_CODEC =
            StreamCodec.ofMember(ImpactScarsPacket::encode, ImpactScarsPacket::decode);

    public ImpactScarsPacket
    {
        // The size is checked before the copy, and decode uses the matching 256 bound. List.copyOf
        // also rejects null entries.
        if (scars.size() > 256) throw new IllegalArgumentException("Scar budget");
        scars = List.copyOf(scars);
    }

    private void encode(RegistryFriendlyByteBuf buf)
    {
        buf.writeVarInt(system);
        buf.writeVarInt(scars.size());
        for (Scar scar : scars)
        {
            ImpactCrater value = scar.shape();
            buf.writeVarInt(scar.planet());
            buf.writeLong(value.id());
            buf.writeEnum(value.face());
            buf.writeDouble(value.u());
            buf.writeDouble(value.v());
            buf.writeDouble(value.radius());
            buf.writeDouble(value.depth());
            buf.writeDouble(value.born());
            // Unlike the fixed-width fields before it, antimatter is a VarInt, so the reader must
            // use readVarInt at this position.
            buf.writeVarInt(value.antimatter());
        }
    }

    private static ImpactScarsPacket decode(RegistryFriendlyByteBuf buf)
    {
        int system = buf.readVarInt();
        int count = buf.readVarInt();
        // A negative or oversized count stops decoding before the loop runs.
        if (count < 0 || count > 256) throw new IllegalArgumentException("Scar count");
        ArrayList<Scar> scars = new ArrayList<>();
        for (int i = 0; i < count; i++)
        {
            // Arguments are evaluated left to right, so the wire values come back in the order
            // they were written and are passed positionally to ImpactCrater.
            scars.add(new Scar(buf.readVarInt(), new ImpactCrater(buf.readLong(), buf.readEnum(CubeSurface.Face.class),
                    buf.readDouble(), buf.readDouble(), buf.readDouble(), buf.readDouble(), buf.readDouble(),
                    buf.readVarInt())));
        }
        return new ImpactScarsPacket(system, scars);
    }

    public static void handle(ImpactScarsPacket packet, IPayloadContext context)
    { context.enqueueWork(() -> ImpactAftermathClient.receive(packet)); }

    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
