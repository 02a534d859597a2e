/*
 * Carries a player's request for a set of cube-surface pages to the server. Each request is tagged
 * with source, session, sequence and body identifiers and a part index out of a part count, and is
 * routed to HugeWorldRuntime.prioritizeView. The compact constructor normalizes the page list, and
 * encode writes a fixed 33-byte record per page. Decode returns the sentinel built by invalid
 * instead of throwing when anything is out of bounds. The handler does nothing unless
 * HandoffViewPriority.ENABLED is set.
 */
package com.obrolio.stellarascent.network;

import com.obrolio.stellarascent.world.huge.CubeSurface;
import com.obrolio.stellarascent.world.huge.HandoffViewPriority;
import com.obrolio.stellarascent.world.huge.HugeWorldRuntime;
import com.obrolio.stellarascent.world.huge.PageKey;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record HugeFrameViewDemandPacket(UUID source, UUID session, long sequence,
                                        UUID body, int part, int parts, List<PageKey> pages)
        implements CustomPacketPayload {
    public static final Type<HugeFrameViewDemandPacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("stellarascent", "huge_frame_view_demand"));
    public static final StreamCodec<RegistryFriendlyByteBuf, HugeFrameViewDemandPacket> STREAM_CODEC =
            StreamCodec.ofMember(HugeFrameViewDemandPacket::encode, HugeFrameViewDemandPacket::decode);

    /**
     * A null list, a list over 768 entries or a list holding a null becomes an empty list. Any
     * other list is stored as an immutable copy, so encode never meets a null page.
     */
    public HugeFrameViewDemandPacket {
        if (pages == null || pages.size() > 768
                || pages.stream().anyMatch(page -> page == null)) pages = List.of();
        else pages = List.copyOf(pages);
    }

    /**
     * Bundles the four identifying fields into the lease that HandoffViewPriority works with;
     * part, parts and pages are not part of it.
     */
    public HandoffViewPriority.Lease lease() {
        return new HandoffViewPriority.Lease(source, session, sequence, body);
    }

    private void encode(RegistryFriendlyByteBuf b) {
        b.writeUUID(source); b.writeUUID(session); b.writeVarLong(sequence); b.writeUUID(body);
        b.writeVarInt(part); b.writeVarInt(parts); b.writeVarInt(pages.size());
        for (PageKey page : pages) {
            // Each page is 8 bytes of body, 1 byte of face ordinal and three 8-byte coordinates,
            // 33 bytes in all, and decode depends on that size.
            b.writeLong(page.body()); b.writeByte(page.face().ordinal());
            b.writeLong(page.u()); b.writeLong(page.v()); b.writeLong(page.height());
        }
    }

    /**
     * Drains the remaining bytes so none are left unread. Returns a sentinel with NONE
     * identifiers, sequence -1, part -1, zero parts and no pages.
     */
    private static HugeFrameViewDemandPacket invalid(RegistryFriendlyByteBuf b) {
        b.skipBytes(b.readableBytes());
        return new HugeFrameViewDemandPacket(HugeFramePacket.NONE, HugeFramePacket.NONE, -1,
                HugeFramePacket.NONE, -1, 0, List.of());
    }

    private static HugeFrameViewDemandPacket decode(RegistryFriendlyByteBuf b) {
        // Reading past the end of the buffer throws a runtime exception, and the catch below turns
        // it into the sentinel as well.
        try {
            UUID source = b.readUUID(), session = b.readUUID();
            long sequence = b.readVarLong(); UUID body = b.readUUID();
            int part = b.readVarInt(), parts = b.readVarInt(), count = b.readVarInt();
            // The remaining byte count must match the page count exactly: for 2 pages, 66 bytes
            // must be left after the header. A count of zero also fails, so a packet encoded with
            // no pages decodes as the sentinel.
            if (parts < 1 || parts > 11 || part < 0 || part >= parts
                    || count < 1 || count > 768
                    || b.readableBytes() != count * 33L) return invalid(b);
            ArrayList<PageKey> pages = new ArrayList<>(count);
            for (int i = 0; i < count; i++) {
                long planet = b.readLong(); int face = b.readUnsignedByte();
                // The face arrives as an unsigned byte from 0 to 255 and must be a valid ordinal
                // of CubeSurface.Face.
                if (face >= CubeSurface.Face.values().length) return invalid(b);
                pages.add(new PageKey(planet, CubeSurface.Face.values()[face],
                        b.readLong(), b.readLong(), b.readLong()));
            }
            return new HugeFrameViewDemandPacket(source, session, sequence, body, part, parts, pages);
        } catch (RuntimeException malformed) { return invalid(b); }
    }

    public static void handle(HugeFrameViewDemandPacket p, IPayloadContext c) {
        if (!HandoffViewPriority.ENABLED) return;
        c.enqueueWork(() -> {
            Player who = c.player();
            // The work runs on the game thread, and a context whose player is not a ServerPlayer
            // is ignored.
            if (who instanceof ServerPlayer player)
                HugeWorldRuntime.prioritizeView(player, p);
        });
    }

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
