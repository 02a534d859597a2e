/*
 * Keeps one End crystal above each End spike of every End habitat's source arena, spawned in the
 * overworld and moved each server tick to follow the habitat's body. The tick handler builds a
 * fresh map of wanted crystals, reusing live ones and spawning missing ones, then discards any no
 * longer wanted; the static live map carries crystals between ticks. Crystals are never restored
 * from disk, since the join handler cancels them. Only kills are remembered, as per-arena spike
 * bits in a saved store that the tick handler checks before spawning.
 */
package com.obrolio.stellarascent.world.huge;

import dev.ryanhcode.sable.mixinterface.entity.entity_sublevel_collision.EntityMovementExtension;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.boss.enderdragon.EndCrystal;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.feature.SpikeFeature;
import net.minecraft.world.level.saveddata.SavedData;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.joml.Vector3d;

@EventBusSubscriber(modid = "stellarascent")
public final class EndArenaCrystals {
    /**
     * Persistent-data key holding the Planet, Face and Spike ints that tie a spawned crystal back
     * to its Key.
     */
    private static final String TAG = "StellarEndCrystal";
    /**
     * Crystals handled on the previous tick, by key. It is cleared when the overworld instance
     * changes, so a crystal of an old level is never reused.
     */
    private static final Map<Key, Live> live = new HashMap<>();
    private static ServerLevel world;

    /**
     * arena() names the saved int for one arena, e.g. planet 5 on face TOP gives "5:TOP"; spike is
     * a bit index within that int.
     */
    private record Key(int planet, CubeSurface.Face face, int spike) {String arena() {return planet + ":" + face;}}
    private record Live(EndCrystal crystal, HugeWorldRuntime.Habitat owner, BlockPos source) {}
    public static final class Store extends SavedData {
        private final CompoundTag destroyed;
        Store() {this(new CompoundTag());}
        Store(CompoundTag tag) {destroyed = tag;}
        /**
         * Kept in the given level's data storage under "stellar_end_crystals", with the bitmasks
         * nested under "Destroyed".
         */
        static Store get(ServerLevel overworld) {return overworld.getDataStorage().computeIfAbsent(new Factory<>(Store::new, (tag, provider) -> new Store(tag.getCompound("Destroyed")), null), "stellar_end_crystals");}
        /**
         * Spike 3 counts as destroyed when bit 8 (1 << 3) is set; an unknown arena reads as 0, so
         * none of its spikes are destroyed.
         */
        boolean destroyed(Key key) {return (destroyed.getInt(key.arena()) & 1 << key.spike) != 0;}
        /**
         * setDirty makes sure the new bit is written on the next save.
         */
        void destroy(Key key) {destroyed.putInt(key.arena(), destroyed.getInt(key.arena()) | 1 << key.spike); setDirty();}
        @Override public CompoundTag save(CompoundTag tag, HolderLookup.Provider provider) {tag.put("Destroyed", destroyed); return tag;}
    }

    @SubscribeEvent
    public static void join(EntityJoinLevelEvent event) {
        // A tagged crystal reloaded from a chunk is refused, because the tick handler spawns its
        // own copy.
        if (!event.getLevel().isClientSide() && event.loadedFromDisk() && event.getEntity().getPersistentData().contains(TAG)) event.setCanceled(true);
    }

    @SubscribeEvent
    public static void leave(EntityLeaveLevelEvent event) {
        // Only kills count; a discard or unload has another removal reason, so that spike stays
        // eligible to respawn.
        if (!(event.getLevel() instanceof ServerLevel server) || event.getEntity().getRemovalReason() != Entity.RemovalReason.KILLED) return;
        CompoundTag data = event.getEntity().getPersistentData().getCompound(TAG);
        if (!data.contains("Planet")) return;
        int faceOrdinal = data.getInt("Face"), spike = data.getInt("Spike");
        // Rejects values that would index past Face.values() or fall outside the 10 tracked spike
        // bits.
        if (faceOrdinal<0||faceOrdinal>=6||spike<0||spike>=10) return;
        Store.get(server).destroy(new Key(data.getInt("Planet"), CubeSurface.Face.values()[faceOrdinal], spike));
    }

    @SubscribeEvent
    public static void tick(ServerTickEvent.Post event) {
        ServerLevel overworld = event.getServer().overworld();
        if (!HugeWorldFormat.enabled(overworld)) return;
        if (world != overworld) {live.clear(); world = overworld;}
        Map<Key, Live> wanted = new HashMap<>();
        for (var owner : HugeWorldRuntime.habitats(overworld)) {
            if (!owner.end()) continue;
            CubeSurface.Face face = owner.frame().patch().face();
            // Each arena is its own source dimension, e.g. planet 26 on face TOP reads
            // "stellarascent:huge_source/v1/1a/top/end"; it is skipped while that level isn't
            // loaded.
            ResourceKey<Level> source = ResourceKey.create(Registries.DIMENSION, ResourceLocation.parse("stellarascent:huge_source/v1/" + Integer.toHexString(owner.planet()) + "/" + face.name().toLowerCase(Locale.ROOT) + "/end"));
            ServerLevel end = overworld.getServer().getLevel(source); if (end == null) continue;
            List<SpikeFeature.EndSpike> spikes = SpikeFeature.getSpikesForLevel(end);
            for (int i=0;i<spikes.size();i++) {
                SpikeFeature.EndSpike spike = spikes.get(i);
                BlockPos actual = new BlockPos(spike.getCenterX(), spike.getHeight() + 1, spike.getCenterZ());
                Key key = new Key(owner.planet(), face, i);
                // Skips spikes whose top isn't loaded for this habitat, killed spikes, and keys
                // already claimed this tick by another habitat with the same planet and face.
                if (!owner.loaded(actual.below()) || Store.get(overworld).destroyed(key) || wanted.containsKey(key)) continue;
                Live previously = live.get(key);
                EndCrystal crystal = previously == null ? null : previously.crystal;
                // A new crystal needs bedrock at the plotted spike top; if addFreshEntity fails,
                // the key stays unwanted and is retried next tick.
                if (crystal == null || crystal.isRemoved()) {
                    if (!overworld.getBlockState(owner.plot(actual.below())).is(Blocks.BEDROCK)) continue;
                    Vector3d p = owner.frame().bodyToScene(owner.bodyPoint(actual));
                    crystal = new EndCrystal(overworld, p.x, p.y, p.z); crystal.setShowBottom(true);
                    CompoundTag tag = new CompoundTag(); tag.putInt("Planet", owner.planet()); tag.putInt("Face", face.ordinal()); tag.putInt("Spike", i);
                    crystal.getPersistentData().put(TAG, tag); if (!overworld.addFreshEntity(crystal)) continue;
                }
                // Runs every tick, for new crystals too, so the crystal follows the body through
                // the scene.
                Vector3d p = owner.frame().bodyToScene(owner.bodyPoint(actual)); crystal.setPos(p.x,p.y,p.z);
                // Once a second, renew a portal ticket around the crystal's chunk.
                if (overworld.getGameTime() % 20 == 0) overworld.getChunkSource().addRegionTicket(TicketType.PORTAL, new ChunkPos(crystal.blockPosition()), 2, crystal.blockPosition());
                ((EntityMovementExtension)crystal).sable$setTrackingSubLevel(owner.scene().body());
                wanted.put(key, new Live(crystal, owner, actual));
            }
        }
        // Discard crystals that are no longer wanted this tick.
        live.forEach((key, value) -> {if (!wanted.containsKey(key) && !value.crystal.isRemoved()) value.crystal.discard();});
        live.clear(); live.putAll(wanted);
        // Without Immersive Portals, update chunk tracking for End players within 256 blocks of a crystal.
        if (overworld.getGameTime() % 20 == 0 && !ModList.get().isLoaded("immersive_portals")) for (ServerPlayer player : overworld.players()) {
            var owner = HugeWorldRuntime.habitat(player);
            // 65,536 is 256 squared, compared with the squared distance; move refreshes the chunks
            // tracked for that player.
            if (owner != null && owner.end() && live.values().stream().anyMatch(c -> c.crystal.distanceToSqr(player) < 65_536)) overworld.getChunkSource().move(player);
        }
    }

    private EndArenaCrystals() {}
}
