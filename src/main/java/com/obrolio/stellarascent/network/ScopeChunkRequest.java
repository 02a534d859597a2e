/*
 * Handles a client's request for the optical terrain column at a planet face and u, v coordinates
 * while the player is using a spyglass or telescope. On the server thread it checks the player,
 * the planet, the item in use, the star system and the coordinate bounds, then counts the request
 * in a shared per-player table. It then starts HugeWorldRuntime.opticalColumn, and when that
 * future finishes it releases the count and answers with a ScopeChunkReply.
 */
package com.obrolio.stellarascent.network;

import com.obrolio.stellarascent.StellarAscent;
import com.obrolio.stellarascent.universe.PlanetEnvironment;
import com.obrolio.stellarascent.universe.UniverseRegistry;
import com.obrolio.stellarascent.universe.UniverseTravel;
import com.obrolio.stellarascent.world.ModItems;
import com.obrolio.stellarascent.world.huge.CubeSurface;
import com.obrolio.stellarascent.world.huge.HugeBody;
import com.obrolio.stellarascent.world.huge.HugeWorldRuntime;
import com.obrolio.stellarascent.world.huge.WorldScale;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record ScopeChunkRequest(int planet, CubeSurface.Face face, long u, long v) implements CustomPacketPayload {
    public static final Type<ScopeChunkRequest> TYPE = new Type<>(ResourceLocation.parse("stellarascent:scope_chunk_request"));
    public static final StreamCodec<RegistryFriendlyByteBuf, ScopeChunkRequest> STREAM_CODEC = StreamCodec.ofMember(
            (packet, buf) -> {
                buf.writeVarInt(packet.planet);
                buf.writeEnum(packet.face);
                buf.writeLong(packet.u);
                buf.writeLong(packet.v);
            },
            buf -> new ScopeChunkRequest(buf.readVarInt(), buf.readEnum(CubeSurface.Face.class), buf.readLong(), buf.readLong()));

    /**
     * Counts the requests still in flight for each player, shared by all handlers. It is touched
     * only inside server-thread tasks, and its weak keys let an entry drop once the player object
     * is no longer referenced.
     */
    private static final Map<ServerPlayer, Integer> pending = new WeakHashMap<>();

    public static void handle(ScopeChunkRequest p, IPayloadContext context) {
        context.enqueueWork(() -> {
            if (!(context.player() instanceof ServerPlayer player) || !HugeWorldRuntime.enabled(player) || !UniverseRegistry.valid(p.planet)) return;
            var using = player.getUseItem();
            if (!player.isUsingItem() || !(using.is(Items.SPYGLASS) || using.is(ModItems.TELESCOPE.get()))) return;
            var entry = UniverseRegistry.entry(p.planet);
            // Bounds u and v at the body's terrain half extent divided by 16, plus one, and never
            // above 134217719. For example, a half extent of 1600 gives a limit of 101, so
            // coordinates from -101 to 101 are served.
            long limit = Math.min(HugeBody.terrain(entry.spec(), WorldScale.HUGE).halfExtent() / 16 + 1,
                    134217719L);
            // Planets with an atmosphere get a shorter optical range.
            if (!PlanetEnvironment.of(entry.spec()).airless()) {
                limit = Math.min(limit, 1750000L);
            }
            // A request that is out of bounds, comes from another system or comes from a player
            // who already has two pending requests is dropped with no reply at all.
            if (entry.system() != UniverseTravel.system(player)
                    || p.u < -limit || p.u > limit || p.v < -limit || p.v > limit
                    || pending.getOrDefault(player, 0) >= 2) return;
            // Once four requests are pending across all players, the client gets an empty reply at
            // once instead of a queued computation.
            if (pending.values().stream().mapToInt(Integer::intValue).sum() >= 4) {
                PacketDistributor.sendToPlayer(player,
                        new ScopeChunkReply(p.planet, p.face, p.u, p.v, new byte[0]));
                return;
            }
            pending.merge(player, 1, Integer::sum);
            HugeWorldRuntime.opticalColumn(player, p.planet, p.face, p.u, p.v)
                    .whenComplete((data, error) -> player.server.execute(() -> {
                        // Runs on the server thread whether the future succeeded or failed, so the
                        // count always drops. The count is clamped at zero, and the entry stays in
                        // the map at zero.
                        pending.computeIfPresent(player, (ignored, count) ->
                                Math.max(0, count - 1));
                        if (player.hasDisconnected()) return;
                        PacketDistributor.sendToPlayer(player,
                                new ScopeChunkReply(p.planet, p.face, p.u, p.v, data == null ? new byte[0] : data));
                        if (error != null) StellarAscent.LOGGER.debug("Optical chunk deferred", error);
                    }));
        });
    }
    @Override public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return TYPE; }
}
