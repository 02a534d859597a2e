/*
 * Moves batches of up to 64 terrain surface columns as one payload. The record constructor caps
 * the list and freezes it. encode writes a count followed by one fixed-layout block per column,
 * and decode reads those blocks back in the same order and rebuilds the record through that
 * constructor. Every per-column array has a fixed length on the wire, so encode and decode must
 * agree field by field and entry by entry, or every later column shifts. handle passes the decoded
 * list to HugeSurfaceRenderer.observe.
 */
package com.obrolio.stellarascent.network;

import com.obrolio.stellarascent.client.HugeSurfaceRenderer;
import com.obrolio.stellarascent.world.huge.ColumnPageSource;
import com.obrolio.stellarascent.world.huge.CubeSurface;
import com.obrolio.stellarascent.world.huge.SurfaceColumn;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * A bounded batch of Huge-planet surface columns, handed to the client observation queue on arrival.
 */
public record HugeSurfaceSamplesPacket(List<SurfaceColumn> columns) implements CustomPacketPayload
{
    // Upper bound on columns per packet, checked when building and when decoding.
    private static final int MAX_COLUMNS = 64;

    public HugeSurfaceSamplesPacket
    {
        // Copy first so the size check applies to an immutable snapshot.
        columns = List.copyOf(columns);
        // List.copyOf also throws NullPointerException on a null element. decode enforces the same
        // 64 limit, so any record, whether built locally or read from the wire, holds at most 64
        // columns.
        if (columns.size() > MAX_COLUMNS) throw new IllegalArgumentException("Surface batch too large");
    }

    public static final Type<HugeSurfaceSamplesPacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("stellarascent", "huge_samples"));

    public static final StreamCodec<RegistryFriendlyByteBuf, HugeSurfaceSamplesPacket> STREAM_CODEC =
            StreamCodec.ofMember(HugeSurfaceSamplesPacket::encode, HugeSurfaceSamplesPacket::decode);

    private void encode(RegistryFriendlyByteBuf b)
    {
        // Each column then takes about 1,421 bytes when the face ordinal fits one VarInt byte: 25
        // for the address, 2 section bytes, 96 for the 16 height/color pairs, 384 for the 64
        // canopy pairs, 2 for the water mask, 8 for canopyWater, 896 for the 64 base/trunk/layer
        // triples and 8 for canopySnow. A full batch of 64 is about 91 KB.
        b.writeVarInt(columns.size());
        for (SurfaceColumn s : columns)
        {
            ColumnPageSource.Column c = s.column();
            b.writeLong(c.body());
            b.writeEnum(c.face());
            b.writeLong(c.u());
            b.writeLong(c.v());
            // Only the low 8 bits are written, and decode reads them back sign-extended, so
            // section values round-trip only within -128..127.
            b.writeByte(s.minSection());
            b.writeByte(s.maxSection());
            int[] h = s.heights();
            int[] rgb = s.colors();
            // Exactly 16 entries are sent whatever the array length: a shorter array throws
            // ArrayIndexOutOfBoundsException and extra entries are dropped. Heights go out as
            // 16-bit shorts, so only -32768..32767 survive.
            for (int i = 0; i < 16; i++)
            {
                b.writeShort(h[i]);
                b.writeInt(rgb[i]);
            }
            h = s.canopyHeights();
            rgb = s.canopyColors();
            for (int i = 0; i < 64; i++) { b.writeShort(h[i]); b.writeInt(rgb[i]); }
            // Written as a short and read back unsigned at the matching step, so all 16 bits come
            // back as 0..65535 with no sign extension.
            b.writeShort(s.waterMask());
            b.writeLong(s.canopyWater());
            int[] bases = s.canopyBases();
            int[] trunks = s.trunkColors();
            long[] layers = s.crownLayers();
            for (int i = 0; i < 64; i++) { b.writeShort(bases[i]); b.writeInt(trunks[i]); b.writeLong(layers[i]); }
            b.writeLong(s.canopySnow());
        }
    }

    private static HugeSurfaceSamplesPacket decode(RegistryFriendlyByteBuf b)
    {
        int n = b.readVarInt();
        // The count is checked before any column is read, so a negative or oversized VarInt aborts
        // decoding with an exception instead of running a long read loop.
        if (n < 0 || n > MAX_COLUMNS) throw new IllegalArgumentException("Surface batch too large");
        ArrayList<SurfaceColumn> result = new ArrayList<>();
        for (int k = 0; k < n; k++)
        {
            // Java evaluates arguments left to right, so body, face, u and v are read in the same
            // order encode wrote them.
            ColumnPageSource.Column c = new ColumnPageSource.Column(b.readLong(),
                    b.readEnum(CubeSurface.Face.class), b.readLong(), b.readLong());
            int min = b.readByte();
            int max = b.readByte();
            int[] h = new int[16], rgb = new int[16];
            for (int i = 0; i < 16; i++) { h[i] = b.readShort(); rgb[i] = b.readInt(); }
            int[] canopy = new int[64];
            int[] colors = new int[64];
            for (int i = 0; i < 64; i++) { canopy[i] = b.readShort(); colors[i] = b.readInt(); }
            int water = b.readUnsignedShort();
            long wet = b.readLong();
            int[] bases = new int[64];
            int[] trunks = new int[64];
            long[] layers = new long[64];
            for (int i = 0; i < 64; i++)
            {
                bases[i] = b.readShort();
                trunks[i] = b.readInt();
                layers[i] = b.readLong();
            }
            long snow = b.readLong();
            result.add(new SurfaceColumn(c, min, max, h, rgb, canopy, colors, water, wet, bases, trunks, layers, snow));
        }
        return new HugeSurfaceSamplesPacket(result);
    }

    public static void handle(HugeSurfaceSamplesPacket p, IPayloadContext c)
    {
        // enqueueWork defers the call to the main game thread, so observe does not run on the
        // network thread.
        c.enqueueWork(() -> HugeSurfaceRenderer.observe(p.columns));
    }

    @Override
    public Type<? extends CustomPacketPayload> type()
    {
        return TYPE;
    }
}
