/*
 * Carries one surface tile of a planet: the planet index, a face, u and v tile position, and
 * exactly eight integer samples. The compact constructor checks the tile through
 * SurfaceTileLayout.key and clones the sample array. key() and globalKey() give tile identities
 * for lookups. The codec sends planet as a varint, the tile position as bytes and the samples as
 * fixed ints, and the handler passes the packet to PlanetSurfaceRenderer.accept on the client.
 */
package com.obrolio.stellarascent.network;

import com.obrolio.stellarascent.client.PlanetSurfaceRenderer;
import com.obrolio.stellarascent.world.SurfaceTileLayout;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * One tile of a planet's surface, carried as eight integer samples.
 */
public record SurfaceTilePacket(int planet, int face, int u, int v, int[] samples) implements CustomPacketPayload {
    /**
     * Defaults the planet index to 0.
     */
    public SurfaceTilePacket(int face, int u, int v, int[] samples) { this(0, face, u, v, samples); }
    public SurfaceTilePacket {
        SurfaceTileLayout.key(face, u, v); // validates the tile
        if (planet < 0 || samples.length != 8) throw new IllegalArgumentException("Invalid planet surface tile");
        // Cloning stops later writes to the caller's array from changing the packet.
        samples = samples.clone();
    }

    /**
     * Recomputes the layout key each call from face, u and v.
     */
    public int key() { return SurfaceTileLayout.key(face, u, v); }

    /** Planet-qualified tile identity. */
    public long globalKey() { return ((long) planet << 32) | (key() & 0xffff_ffffL); }

    public static final CustomPacketPayload.Type<SurfaceTilePacket> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("stellarascent", "surface_tile"));

    public static final StreamCodec<RegistryFriendlyByteBuf, SurfaceTilePacket> STREAM_CODEC =
            StreamCodec.ofMember(SurfaceTilePacket::encode, SurfaceTilePacket::decode);

    /**
     * face, u and v each go out as one byte, and readByte sign-extends on decode, so only values
     * in -128..127 come back unchanged.
     */
    private void encode(RegistryFriendlyByteBuf b) {
        b.writeVarInt(planet); b.writeByte(face); b.writeByte(u); b.writeByte(v);
        // Fixed-width ints: the eight samples always take exactly 32 bytes.
        for (int n : samples) b.writeInt(n);
    }
    /**
     * Exactly eight ints are read to match encode; the constructor then rechecks the tile and the
     * planet.
     */
    private static SurfaceTilePacket decode(RegistryFriendlyByteBuf b) {
        int planet = b.readVarInt();
        int face = b.readByte(), u = b.readByte(), v = b.readByte();
        int[] samples = new int[8];
        for (int i = 0; i < 8; i++) samples[i] = b.readInt();
        return new SurfaceTilePacket(planet, face, u, v, samples);
    }

    /**
     * Rendering work is queued through the context rather than run directly in the handler call.
     */
    public static void handleClient(SurfaceTilePacket packet, IPayloadContext ctx) {
        ctx.enqueueWork(() -> PlanetSurfaceRenderer.accept(packet));
    }

    @Override public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return TYPE; }
}
