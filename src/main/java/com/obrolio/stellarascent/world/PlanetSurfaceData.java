/*
 * Stores coarse surface tiles for each planet as level saved data and streams them to players.
 * Tiles are keyed by planet in the upper 32 bits and a face/u/v layout key in the lower 32. order
 * keeps each planet's keys in first-insert order for streaming, and changes queues replaced tiles
 * for rebroadcast. sendPending, called repeatedly, sends each player the next slice of their
 * planet's tiles and a few queued changes.
 */
package com.obrolio.stellarascent.world;

import com.obrolio.stellarascent.network.SurfaceTilePacket;
import com.obrolio.stellarascent.universe.UniverseTravel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.WeakHashMap;
import java.util.stream.IntStream;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.saveddata.SavedData;
import net.neoforged.neoforge.network.PacketDistributor;

public final class PlanetSurfaceData extends SavedData {
    /**
     * The loader ignores the registries argument, since tiles hold only ints.
     */
    private static final Factory<PlanetSurfaceData> FACTORY = new Factory<>(PlanetSurfaceData::new,
            (tag, r) -> load(tag));
    /**
     * Insertion-ordered, so save writes tiles in the order they were first added.
     */
    private final Map<Long, SurfaceTilePacket> tiles = new LinkedHashMap<>();
    /**
     * Per-planet list of keys in first-insert order; sendPending walks it with a per-player
     * cursor.
     */
    private final Map<Integer, List<Long>> order = new HashMap<>();
    /**
     * Next index into each player's planet list; weak keys let entries go once a player object is
     * no longer referenced.
     */
    private final Map<ServerPlayer, Integer> cursors = new WeakHashMap<>();
    /**
     * Planet each player was last streamed, used to restart the cursor when it changes.
     */
    private final Map<ServerPlayer, Integer> worlds = new WeakHashMap<>();
    /**
     * Replaced tiles waiting to be rebroadcast, capped at 256 with the oldest dropped first.
     */
    private final Map<Long, SurfaceTilePacket> changes = new LinkedHashMap<>();

    public static PlanetSurfaceData get(ServerLevel level) {
        return level.getDataStorage().computeIfAbsent(FACTORY, "stellarascent_surface_lod");
    }

    public boolean contains(int planet, int face, int u, int v) {
        // & binds before |, so only the layout key is masked to 32 bits and a negative key cannot
        // spill into the planet bits.
        return tiles.containsKey(((long) planet << 32) | SurfaceTileLayout.key(face, u, v) & 0xFFFFFFFFL);
    }

    /**
     * Returns up to 128 tiles of the planet that have at least one sample color other than
     * waterColor, face 0 first and then by squared distance of u, v from the origin.
     */
    public List<SurfaceTilePacket> landHints(int planet, int waterColor) {
        return order.getOrDefault(planet, List.of()).stream().map(tiles::get)
                .filter(t -> IntStream.range(0, 4).anyMatch(i -> t.samples()[i * 2 + 1] != waterColor))
                .sorted(Comparator.<SurfaceTilePacket>comparingInt(t -> t.face() == 0 ? 0 : 1)
                        .thenComparingInt(t -> t.u() * t.u() + t.v() * t.v()))
                .limit(128).toList();
    }

    public void put(SurfaceTilePacket tile) {
        // New keys are appended to the planet's stream order; a replaced tile is queued as a
        // change instead, so players who already streamed it get the update.
        if (!tiles.containsKey(tile.globalKey()))
            order.computeIfAbsent(tile.planet(), k -> new ArrayList<>()).add(tile.globalKey());
        else {
            changes.put(tile.globalKey(), tile);
            while (changes.size() > 256) changes.remove(changes.keySet().iterator().next());
        }
        tiles.put(tile.globalKey(), tile);
        setDirty();
    }

    public void updateClimateSample(int planet, int face, int u, int v, int radius, int color) {
        // u and v are block positions and each tile spans 16 of them; floorDiv puts u = -1 in tile
        // -1 rather than 0.
        int tu = Math.floorDiv(u, 16), tv = Math.floorDiv(v, 16);
        long key = ((long) planet << 32) | SurfaceTileLayout.key(face, tu, tv) & 0xFFFFFFFFL;
        SurfaceTilePacket tile = tiles.get(key);
        // Climate samples are only written into tiles that already exist.
        if (tile == null) return;
        // The samples are copied and padded to eight ints, four pairs of height and color, so the
        // stored packet is not changed in place.
        int[] sample = Arrays.copyOf(tile.samples(), 8);
        int cell = SurfaceTileLayout.sampleAt(u, v) * 2;
        // An unchanged sample causes no write, so repeated calls do not refill the change queue.
        if (sample[cell] == radius && sample[cell + 1] == color) return;
        sample[cell] = radius; sample[cell + 1] = color;
        put(new SurfaceTilePacket(planet, face, tu, tv, sample));
    }

    public void sendPending(ServerLevel level) {
        for (ServerPlayer p : level.players()) {
            int planet = UniverseTravel.planet(p);
            // put returns the previous planet; a different or missing value restarts the player's
            // stream from the first tile.
            if (!Objects.equals(worlds.put(p, planet), planet)) cursors.put(p, 0);
            List<Long> keys = order.getOrDefault(planet, List.of());
            // At most 32 tiles per player per call.
            int index = cursors.getOrDefault(p, 0), end = Math.min(keys.size(), index + 32);
            while (index < end)
                PacketDistributor.sendToPlayer(p, tiles.get(keys.get(index++)));
            cursors.put(p, index);
        }
        Iterator<SurfaceTilePacket> changed = changes.values().iterator();
        // At most 8 queued changes per call go to every player on the tile's planet and are then
        // removed from the queue.
        for (int sent = 0; sent < 8 && changed.hasNext(); sent++) {
            SurfaceTilePacket tile = changed.next();
            for (ServerPlayer p : level.players())
                if (UniverseTravel.planet(p) == tile.planet())
                    PacketDistributor.sendToPlayer(p, tile);
            changed.remove();
        }
    }

    private static PlanetSurfaceData load(CompoundTag tag) {
        PlanetSurfaceData data = new PlanetSurfaceData();
        for (var entry : tag.getList("Tiles", 10)) {
            CompoundTag t = (CompoundTag) entry;
            // Entries the packet constructor rejects are skipped.
            try {
                data.put(new SurfaceTilePacket(t.getInt("P"), t.getInt("F"), t.getInt("U"), t.getInt("V"), t.getIntArray("S")));
            } catch (IllegalArgumentException ignored) {
            }
        }
        // put marked the data dirty while loading; this clears it, since nothing differs from what
        // is on disk.
        data.setDirty(false);
        return data;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        ListTag list = new ListTag();
        for (SurfaceTilePacket tile : tiles.values()) {
            CompoundTag t = new CompoundTag();
            t.putInt("P", tile.planet()); t.putInt("F", tile.face());
            t.putInt("U", tile.u()); t.putInt("V", tile.v()); t.putIntArray("S", tile.samples());
            list.add(t);
        }
        tag.put("Tiles", list);
        return tag;
    }
}
