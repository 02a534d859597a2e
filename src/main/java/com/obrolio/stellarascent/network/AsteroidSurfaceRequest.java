package com.obrolio.stellarascent.network;

import com.obrolio.stellarascent.universe.AsteroidArchive;
import com.obrolio.stellarascent.universe.AsteroidCatalog;
import com.obrolio.stellarascent.universe.AsteroidOrePalette;
import com.obrolio.stellarascent.universe.UniverseSavedData;
import com.obrolio.stellarascent.universe.UniverseTravel;

import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Asks the server for the surface data of one asteroid: its material, its ore recipe, its size and its
 * shape. The server answers with an {@link AsteroidSurfaceReply} when the body is in the {@link AsteroidCatalog}.
 */
public record AsteroidSurfaceRequest(int system, long id, long seed) implements CustomPacketPayload {

    /**
     * Registered under this id; the client and server must agree on it for the payload to be
     * routed.
     */
    public static final Type<AsteroidSurfaceRequest> TYPE = new Type<>(ResourceLocation.parse("stellarascent:asteroid_surface_request"));

    /**
     * Field order on the wire is system, id, seed, and the reader must consume them in the same
     * order.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, AsteroidSurfaceRequest> STREAM_CODEC = StreamCodec.ofMember(
            (p, b) -> { b.writeVarInt(p.system); b.writeLong(p.id); b.writeLong(p.seed); },
            b -> new AsteroidSurfaceRequest(b.readVarInt(), b.readLong(), b.readLong()));

    /**
     * Keyed weakly so a player who disconnects does not keep an entry alive; holds the tick of the
     * last accepted request.
     */
    private static final Map<ServerPlayer, Integer> last = new WeakHashMap<>();

    public static void handle(AsteroidSurfaceRequest packet, IPayloadContext context) {
        context.enqueueWork(() -> {
            // Requests for a system other than the one the player is in are dropped without a
            // reply.
            if (!(context.player() instanceof ServerPlayer player) || UniverseTravel.system(player) != packet.system) return;

            // At most one request every two ticks per player.
            long now = player.tickCount;
            Integer previous = last.get(player);
            // With a stored tick of 100, a request at tick 101 is ignored and one at tick 102 is
            // served.
            if (previous != null && now - previous < 2) return;
            last.put(player, (int) now);

            var data = UniverseSavedData.get(player.serverLevel());
            // A body that is not in the catalog gets no reply.
            AsteroidCatalog.Target target = AsteroidCatalog.find(data, packet.system, packet.id, packet.seed);
            if (target == null) return;

            // Without an archive entry the shape defaults to 1.
            var archive = AsteroidArchive.get(player.serverLevel()).find(packet.seed);
            int shape = archive == null ? 1 : archive.shape;

            // Estimate the radius from the catalog, but prefer the archived radius when the rock has one.
            double eye = target.radius() * UniverseTravel.blocksPerAU(player) / 4_508_364.648312666d;
            // The catalog estimate is rounded up and kept within 2 to 128 blocks, so a tiny body
            // still gets radius 2.
            int radius = (int) Math.clamp(Math.ceil(eye), 2, 128);
            if (archive != null && archive.radius >= 2) radius = archive.radius;
            // A live sub-level overrides both the estimate and an archived radius below 2; if the
            // sub-level is gone, the archived radius stands.
            if (archive != null && archive.body != null) {
                // A rock with a live sub-level reads its radius from that sub-level's user data.
                radius = archive.radius;
                ServerSubLevelContainer container = SubLevelContainer.getContainer(player.serverLevel());
                SubLevel current = container == null ? null : container.getSubLevel(archive.body);
                if (current instanceof ServerSubLevel s && s.getUserDataTag() != null)
                    radius = s.getUserDataTag().getInt("LocalRadius");
            }

            // The reply carries the material tag with the ore list written into it.
            CompoundTag reel = target.material().save();
            // An archived rock keeps the ores it was recorded with; an empty list stays empty rather than
            // being rolled again.
            AsteroidOrePalette.write(reel, archive == null ? AsteroidOrePalette.select(packet.seed, player.registryAccess())
                    : archive.ores == null ? List.of() : archive.ores);
            PacketDistributor.sendToPlayer(player, new AsteroidSurfaceReply(packet.seed, radius, shape, reel));
        });
    }

    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
