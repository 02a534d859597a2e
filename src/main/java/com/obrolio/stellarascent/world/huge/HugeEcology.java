/*
 * Keeps mobs alive on the huge planet habitats: it screens every mob joining a server level,
 * attaches accepted ones to a habitat, persists them in a saved store and brings them back when a
 * habitat comes near again. Join events, the spawn routines and restore all end in attach, which
 * records the mob in LIVE; save and persist then write its body-space position into Store, indexed
 * by 256-block cells. The post-tick handler checks each live mob again, ticks nearby ones by hand,
 * saves them in rotation, calls restore every 20 ticks and spends a small time budget on new
 * spawns. The static maps, the restoring flag and the captured distance manager are shared by
 * every method and are cleared when the server stops.
 */
package com.obrolio.stellarascent.world.huge;

import com.obrolio.stellarascent.universe.AtmosphereModel;
import com.obrolio.stellarascent.universe.PlanetEnvironment;
import com.obrolio.stellarascent.universe.StellarClimate;
import com.obrolio.stellarascent.universe.UniverseCatalog;
import com.obrolio.stellarascent.universe.UniverseRegistry;
import com.obrolio.stellarascent.universe.UniverseSavedData;
import com.obrolio.stellarascent.universe.UniverseTravel;
import com.obrolio.stellarascent.world.ModEntities;
import com.obrolio.stellarascent.world.PlanetEcology;
import com.obrolio.stellarascent.world.ecology.HabitatBiology;
import com.obrolio.stellarascent.world.ecology.SpeciesRange;
import com.obrolio.stellarascent.world.ecology.WorldBiomes;
import com.obrolio.stellarascent.world.ecology.WorldFauna;
import com.obrolio.stellarascent.world.oxygen.CabinAir;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.mixinterface.entity.entity_sublevel_collision.EntityMovementExtension;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.ryanhcode.sable.sublevel.plot.LevelPlot;

import gravitychanger.api.GravityChangerAPI;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.random.WeightedRandomList;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.SpawnPlacements;
import net.minecraft.world.entity.ambient.Bat;
import net.minecraft.world.entity.animal.Bee;
import net.minecraft.world.entity.animal.IronGolem;
import net.minecraft.world.entity.animal.Parrot;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.boss.wither.WitherBoss;
import net.minecraft.world.entity.monster.Blaze;
import net.minecraft.world.entity.monster.Ghast;
import net.minecraft.world.entity.monster.Phantom;
import net.minecraft.world.entity.monster.Shulker;
import net.minecraft.world.entity.monster.Vex;
import net.minecraft.world.entity.monster.hoglin.Hoglin;
import net.minecraft.world.entity.monster.piglin.AbstractPiglin;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.MobSpawnSettings;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.BooleanOp;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.EventHooks;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.living.FinalizeSpawnEvent;
import net.neoforged.neoforge.event.entity.living.MobSpawnEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.joml.Quaterniond;
import org.joml.Vector3d;

/**
 * The annotation registers the class on the game event bus under the mod id, so its static
 * handlers receive the spawn, join, tick and shutdown events.
 */
@EventBusSubscriber(modid = "stellarascent")
public final class HugeEcology {
    /**
     * This persistent-data flag is set by attach. A mob that is loaded from disk still carrying it
     * is refused in joined, because restore re-adds such mobs from Store.
     */
    public static final String TAG = "StellarHugeLife";
    /**
     * Pairs a mob with the habitat it was attached to. The tick handler swaps in the current
     * habitat instance with the same id, so later code sees fresh frame data.
     */
    private record Live(Mob mob, HugeWorldRuntime.Habitat habitat) {}
    /**
     * Every attached mob, keyed by UUID and kept in insertion order. Loops that remove entries
     * iterate over a copy of the values. Its size is the global population checked against 192.
     */
    private static final Map<UUID, Live> LIVE = new LinkedHashMap<>();
    /**
     * Records each native mob's tickCount as of the previous server tick. If the count has not
     * moved by the next tick, the level did not tick the mob and the tick handler ticks it itself.
     * Keys are pruned to those in LIVE after each pass.
     */
    private static final Map<UUID, Integer> lastNativeTicks = new HashMap<>();
    /**
     * The overworld chunk map's distance manager, captured at the start of each tick.
     * nativeEntityChunk compares against it by identity.
     */
    private static Object nativeDistanceManager;
    /**
     * Packed ChunkPos longs of chunks that hold a native mob near a player during the current
     * tick. The set is cleared before each pass, so it never carries chunks over from an earlier
     * tick.
     */
    private static final Set<Long> nativeEntityChunks = new HashSet<>();

    /**
     * Set only while restore hands a rebuilt mob to the level. joined then returns early, because
     * restore has already attached the mob and checked it.
     */
    private static boolean restoring;

    /**
     * True only for the exact manager instance captured this tick and only for a chunk recorded
     * this tick. Any other manager object gets false even if it holds the same chunk.
     */
    public static boolean nativeEntityChunk(Object manager, long chunk) { return manager == nativeDistanceManager && nativeEntityChunks.contains(chunk); }

    /**
     * Returns null for mobs that are not in LIVE.
     */
    static HugeWorldRuntime.Habitat arenaHabitat(Mob mob) { Live live = LIVE.get(mob.getUUID()); return live == null ? null : live.habitat; }
    static void attachArenaDragon(Mob mob, HugeWorldRuntime.Habitat h) { attach(mob, h); }
    /**
     * Every category except MISC. When no type is forced, spawn picks one of these uniformly.
     */
    private static final MobCategory[] CATEGORIES = Arrays.stream(MobCategory.values())
        .filter(c -> c != MobCategory.MISC).toArray(MobCategory[]::new);
    /**
     * A store index key: the planet plus the body coordinates divided by 256 and floored.
     */
    private record Cell(int planet, long x, long y, long z) {}
    /**
     * Floor division keeps negatives on the correct side of zero. x = -1 gives cell -1, x = 255
     * gives cell 0 and x = 300 gives cell 1.
     */
    private static Cell cell(int planet, Vector3d p) {
        return new Cell(planet, (long) Math.floor(p.x / 256), (long) Math.floor(p.y / 256), (long) Math.floor(p.z / 256));
    }

    /**
     * Saved per level. creatures holds the record persist builds for each UUID, and index groups
     * the same UUIDs by cell so restore can fetch a small neighbourhood. generated remembers the
     * deterministic ids of mobs already taken from worldgen, so each is captured once.
     */
    public static class Store extends SavedData {
        final Set<String> scannedCities = new HashSet<>();
        final Set<UUID> generated = new HashSet<>();
        final Map<UUID, CompoundTag> creatures = new LinkedHashMap<>();
        final Map<Cell, LinkedHashSet<UUID>> index = new HashMap<>();
        /**
         * Derives the key from the record's own Planet and X/Y/Z fields, so remove can find the
         * old cell even after the mob has moved.
         */
        private static Cell cell(CompoundTag t) { return HugeEcology.cell(t.getInt("Planet"), new Vector3d(t.getDouble("X"), t.getDouble("Y"), t.getDouble("Z"))); }
        /**
         * Removing also drops the id from its cell set, and drops the set itself when it empties,
         * so index never keeps empty buckets. The store is marked dirty only when a record was
         * actually present.
         */
        void remove(UUID id) { var old = creatures.remove(id); if (old != null) { var key = cell(old); var set = index.get(key); if (set != null) { set.remove(id); if (set.isEmpty()) index.remove(key); } setDirty(); } }
        /**
         * Removes first, so a creature whose saved position crossed a cell boundary moves to its
         * new bucket instead of appearing in both.
         */
        void put(UUID id, CompoundTag t) { remove(id); creatures.put(id, t); index.computeIfAbsent(cell(t), k -> new LinkedHashSet<>()).add(id); setDirty(); }
        /**
         * Loads or creates the data under "stellar_huge_life". The null passed as the data-fix
         * type means the saved tag is read as it is.
         */
        static Store get(ServerLevel level) { return level.getDataStorage().computeIfAbsent(new Factory<>(Store::new, Store::load, null), "stellar_huge_life"); }
        /**
         * Rebuilds creatures through put, so index is recomputed from the stored coordinates
         * rather than read from disk. Creature entries without an Id are dropped. Tag type 10
         * means compound entries.
         */
        static Store load(CompoundTag tag, HolderLookup.Provider registry) {
            Store s = new Store();
            for (Tag raw : tag.getList("Generated", 10)) s.generated.add(((CompoundTag) raw).getUUID("Id"));
            for (Tag raw : tag.getList("Creatures", 10)) { CompoundTag t = (CompoundTag) raw; if (t.hasUUID("Id")) s.put(t.getUUID("Id"), t); }
            return s;
        }
        /**
         * Writes only creatures and generated. index is left out because load derives it again.
         */
        public CompoundTag save(CompoundTag tag, HolderLookup.Provider registry) {
            ListTag list = new ListTag();
            creatures.values().forEach(list::add);
            tag.put("Creatures", list);
            var generatedList = new ListTag();
            for (UUID id : generated) { var t = new CompoundTag(); t.putUUID("Id", id); generatedList.add(t); }
            tag.put("Generated", generatedList);
            return tag;
        }
    }

    /**
     * Decides whether ordinary mobs of a category may live on a planet at a temperature. Stars
     * never allow them, and the body named "Aster" always does. Airless, lifeless and no-animal
     * profiles refuse every category. Passive, water and ambient categories need strictly more
     * than 160 K and less than 800 K: 160 K refuses a CREATURE, 161 K allows one. Every other
     * category is left to PlanetEcology.
     */
    public static boolean allowed(int planet, MobCategory category, double kelvin) {
        if (star(planet)) return false;
        var e = UniverseRegistry.entry(planet);
        var profile = com.obrolio.stellarascent.universe.PlanetEnvironment.of(e.spec());
        if (e.spec().name().equals("Aster")) return true;
        if (profile.airless() || profile.fauna() == PlanetEnvironment.Fauna.LIFELESS
            || profile.fauna() == PlanetEnvironment.Fauna.NO_ANIMALS) return false;
        if (category == MobCategory.CREATURE || category == MobCategory.WATER_CREATURE
            || category == MobCategory.WATER_AMBIENT || category == MobCategory.UNDERGROUND_WATER_CREATURE
            || category == MobCategory.AXOLOTLS || category == MobCategory.AMBIENT) return kelvin > 160 && kelvin < 800;
        return PlanetEcology.allowed(profile, category, kelvin);
    }

    /**
     * An index must pass UniverseRegistry.valid before its entry kind is checked, so an invalid
     * index reports false rather than looking up an entry.
     */
    public static boolean star(int planet) {
        return UniverseRegistry.valid(planet) && UniverseRegistry.entry(planet).spec().kind() == UniverseCatalog.Kind.STAR;
    }

    /**
     * Marks the mob's persistent data with how it was spawned, so joined and protectedResident can
     * later tell structure residents, spawner mobs and spawn-egg mobs apart. Only egg spawns are
     * also made persistent.
     */
    @SubscribeEvent
    public static void eggSpawn(FinalizeSpawnEvent event) {
        if (event.getSpawnType() == MobSpawnType.STRUCTURE) event.getEntity().getPersistentData().putBoolean("StellarStructureResident", true);
        if (event.getSpawnType() == MobSpawnType.SPAWNER || event.getSpawnType() == MobSpawnType.TRIAL_SPAWNER)
            event.getEntity().getPersistentData().putBoolean("StellarSpawnerSpawn", true);
        if (event.getSpawnType() != MobSpawnType.SPAWN_EGG) return;
        event.getEntity().getPersistentData().putBoolean("StellarEggSpawn", true);
        event.getEntity().setPersistenceRequired();
    }

    /**
     * Screens each mob joining a server level. Gates run in order and the first matching one
     * decides: cancel the join, let the mob in untracked, or attach it to the nearest habitat.
     */
    @SubscribeEvent
    public static void joined(EntityJoinLevelEvent event) {
        if (!(event.getLevel() instanceof ServerLevel level) || !(event.getEntity() instanceof Mob mob)) return;
        // Space whales and planet eaters are never habitat residents. Their flag and any stored
        // record are wiped and they join as free entities.
        if (mob instanceof StellarSpaceWhaleEntity || mob instanceof PlanetEaterEntity) {
            mob.getPersistentData().remove(TAG);
            Store.get(level).remove(mob.getUUID());
            return;
        }
        // Mobs produced inside a vanilla source level go to captureGenerated and never join that
        // level.
        if (VanillaSourceLevels.isSource(level)) { captureGenerated(level, mob); event.setCanceled(true); return; }
        if (!HugeWorldFormat.enabled(level)) return;
        // The sub-level, if any, whose plot contains the mob's block position.
        SubLevel plotBody = Sable.HELPER.getContaining(level, mob.blockPosition());
        // Egg, command, spawner, structure or persistent mobs that appear inside a surface-patch
        // plot are moved to the matching scene point using the patch's logical pose. plotBody is
        // then cleared so the refusal that follows does not cancel them.
        if ((mob.getPersistentData().getBoolean("StellarEggSpawn")
                || mob.getPersistentData().getBoolean("StellarCommandSpawn")
                || mob.getPersistentData().getBoolean("StellarSpawnerSpawn")
                || mob.getPersistentData().getBoolean("StellarStructureResident")
                || mob.isPersistenceRequired())
                && plotBody instanceof ServerSubLevel eggBody
                && eggBody.getUserDataTag() != null
                && eggBody.getUserDataTag().getBoolean("StellarHugeSurfacePatch")) {
            Vec3 point = eggBody.logicalPose().transformPosition(mob.position());
            mob.moveTo(point.x, point.y, point.z, mob.getYRot(), mob.getXRot());
            plotBody = null;
        }
        // Any other mob inside a surface-patch plot is refused. The patch only mirrors terrain and
        // holds no mobs of its own.
        if (plotBody instanceof ServerSubLevel nativeBody && nativeBody.getUserDataTag() != null
            && nativeBody.getUserDataTag().getBoolean("StellarHugeSurfacePatch")) { event.setCanceled(true); return; }
        // A disk copy of a mob that carried TAG is refused, so the same creature is not present
        // twice once restore re-adds it.
        if (event.loadedFromDisk() && mob.getPersistentData().getBoolean(TAG)) { event.setCanceled(true); return; }
        // restore attaches and checks mobs before adding them.
        if (restoring) return;
        // Mobs in oxygenated cabin air join without being attached to any habitat.
        if (CabinAir.oxygenated(level, mob.getEyePosition())) return;
        // Nearest habitat whose frame-local offset is within 512 blocks on every axis, or null.
        HugeWorldRuntime.Habitat h = near(level, mob.position());
        // Star habitats hold no life: the mob is refused and its record deleted.
        if (h != null && star(h.planet())) { Store.get(level).remove(mob.getUUID()); event.setCanceled(true); return; }
        // DNA hatchlings and egg spawns skip every later gate. They are attached only when a
        // habitat is near.
        if (mob.getPersistentData().getBoolean("StellarDnaHatch")) { if (h != null) attach(mob, h); return; }
        if (mob.getPersistentData().getBoolean("StellarEggSpawn")) { if (h != null) attach(mob, h); return; }
        // Mobs inside an End habitat's core region are refused and forgotten.
        if (h != null && coreScene(h, mob.position())) { Store.get(level).remove(mob.getUUID()); event.setCanceled(true); return; }
        if (mob.getPersistentData().getBoolean("StellarCommandSpawn")) {
            if (h != null) attach(mob, h);
            return;
        }
        if (h != null && mob.getPersistentData().getBoolean("StellarSpawnerSpawn")) {
            attach(mob, h);
            return;
        }
        if (h != null && mob.getPersistentData().getBoolean("StellarStructureResident")) {
            mob.setPersistenceRequired();
            attach(mob, h);
            return;
        }
        // Away from every habitat, only mobs at an End-layer address are refused, and the Ender
        // Dragon is exempt.
        if (h == null) {
            if (isEndAddress(level, mob.position()) && mob.getType() != EntityType.ENDER_DRAGON) event.setCanceled(true);
            return;
        }
        // Roofed habitats, and roofed points inside one, refuse natural joins.
        if (h.roof() || h.roofAt(mob.position())) { event.setCanceled(true); return; }
        if (h.end() && !endResident(level.registryAccess(), h.planet(), mob.getType())) { event.setCanceled(true); return; }
        // On planets other than 0, a mob must be on the layer's roster, protected, an alien or
        // command-spawned.
        if (h.planet() != 0 && !rosterResident(level, h, mob) && !protectedResident(mob)
            && !(mob instanceof ProceduralAlienEntity)
            && !mob.getPersistentData().getBoolean("StellarCommandSpawn")) { event.setCanceled(true); return; }
        var p = PlanetEnvironment.of(UniverseRegistry.entry(h.planet()).spec());
        // Airless surfaces refuse mobs unless the habitat is deep or the mob was command-spawned.
        if (!h.deep() && p.airless() && !mob.getPersistentData().getBoolean("StellarCommandSpawn")) {
            event.setCanceled(true); return;
        }
        // Spawn routines attach a mob before adding it, so only mobs not yet in LIVE have their
        // footing checked here.
        if (!LIVE.containsKey(mob.getUUID()) && !mob.getPersistentData().getBoolean("StellarCommandSpawn")
            && !supportedSpawn(level, h, h.source(mob.position()), mob)) {
            event.setCanceled(true); return;
        }
        // New unprotected aliens that did not come from a spawner are refused when the habitat
        // already holds six live aliens, has 24 residents, or fails the species' range and light
        // rules.
        if (!restoring && !LIVE.containsKey(mob.getUUID()) && mob instanceof ProceduralAlienEntity alien
            && !protectedResident(mob)
            && !mob.getPersistentData().getBoolean("StellarSpawnerSpawn")
            && (!alienCapacity(h)
            || residents(h).size() >= 24
            || !naturalConditions(alien, level, h, h.source(mob.position())))) {
            event.setCanceled(true); return;
        }
        attach(mob, h);
    }

    /**
     * Tests whether a scene point lies at End depth under any habitat. The point is treated as
     * body space, passed through each habitat's scene-to-body transform into patch-local form, and
     * must be within 512 of that patch's origin in both u and v.
     */
    private static boolean isEndAddress(ServerLevel level, Vec3 scenePoint) {
        Vector3d bodyPoint = new Vector3d(scenePoint.x, scenePoint.y, scenePoint.z);
        for (HugeWorldRuntime.Habitat habitat : HugeWorldRuntime.habitats(level)) {
            var local = habitat.frame().patch().surface().fromBody(
                habitat.frame().sceneToBody(bodyPoint));
            if (InteriorLayers.end(local.height())
                && Math.abs(local.u() - habitat.frame().patch().originU()) < 512
                && Math.abs(local.v() - habitat.frame().patch().originV()) < 512) return true;
        }
        return false;
    }

    /**
     * Only End habitats have a core. Its boundary is the far side of the body plus the core radius
     * plus 256. With halfExtent 4096 and radius 512 the boundary is -3328, and local heights at or
     * below it count as core.
     */
    private static boolean coreBody(HugeWorldRuntime.Habitat h, Vector3d body) {
        if (!h.end()) return false;
        var local = h.frame().patch().surface().fromBody(body);
        double boundary = -h.frame().patch().surface().halfExtent()
            + CoreNetwork.radius(h.planet())
            + 256.0;
        return local.height() <= boundary;
    }

    private static boolean coreScene(HugeWorldRuntime.Habitat h, Vec3 scene) {
        return coreBody(h, h.frame().sceneToBody(new Vector3d(scene.x, scene.y, scene.z)));
    }

    private static boolean coreSource(HugeWorldRuntime.Habitat h, BlockPos source) {
        return coreBody(h, h.bodyPoint(source));
    }

    /**
     * Picks the habitat closest to the point, using squared length in frame-local coordinates.
     * Habitats more than 512 away on any axis are skipped, and an exact tie keeps the earlier
     * habitat.
     */
    public static HugeWorldRuntime.Habitat near(ServerLevel level, Vec3 point) {
        HugeWorldRuntime.Habitat best = null; double distance = Double.MAX_VALUE;
        for (HugeWorldRuntime.Habitat h : HugeWorldRuntime.habitats(level)) {
            Vector3d local = h.frame().sceneToLocal(new Vector3d(point.x, point.y, point.z));
            if (Math.abs(local.x) > 512.0 || Math.abs(local.z) > 512.0 || Math.abs(local.y) > 512.0) continue;
            double d = local.lengthSquared();
            if (d < distance) { distance = d; best = h; }
        }
        return best;
    }

    /**
     * A mob is on the roster if tagged as structure fauna, is an alien or the dragon, or is native
     * to the habitat's layer. End habitats use the END layer, inner ones NETHER and all others
     * SURFACE.
     */
    private static boolean rosterResident(ServerLevel level, HugeWorldRuntime.Habitat h, Mob mob) {
        return mob.getPersistentData().getBoolean("StellarStructureFauna")
            || mob instanceof ProceduralAlienEntity || mob.getType() == EntityType.ENDER_DRAGON
            || WorldFauna.nativeInLayer(level.registryAccess(), h.planet(), h.end()
                ? PlanetBiomes.Layer.END : h.inner() ? PlanetBiomes.Layer.NETHER
                : PlanetBiomes.Layer.SURFACE, mob.getType());
    }

    /**
     * Protection stops residents being culled or placement-checked. A name on an alien counts only
     * when it differs from the species' own name. Persistence counts for every mob except aliens.
     * Riders, leashed mobs and mobs with a command, hatch, replica or keeper mark are also
     * protected.
     */
    private static boolean protectedResident(Mob mob) {
        boolean named = mob instanceof ProceduralAlienEntity a && mob.hasCustomName()
            && !mob.getCustomName().getString().equals(a.originalSpeciesName());
        return mob.getPersistentData().getBoolean("StellarStructureResident")
            || !(mob instanceof ProceduralAlienEntity) && mob.isPersistenceRequired() || named
            || mob.isVehicle() || mob.isLeashed()
            || mob.getPersistentData().getBoolean("StellarCommandSpawn")
            || mob.getPersistentData().getBoolean("StellarDnaHatch")
            || mob.getPersistentData().getBoolean("AlienReplica")
            || mob.getPersistentData().hasUUID("AlienKeeper");
    }

    /**
     * Positions outside the sub-level plot area fall back to the nearest habitat. Inside it, the
     * habitat whose scene body is the plot's sub-level is returned, or null when there is no plot
     * or no habitat owns it.
     */
    public static HugeWorldRuntime.Habitat atBlock(ServerLevel level, BlockPos pos) {
        ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
        if (container == null || !container.inBounds(pos)) return near(level, Vec3.atCenterOf(pos));
        LevelPlot plot = container.getPlot(new ChunkPos(pos));
        if (plot == null) return null;
        for (HugeWorldRuntime.Habitat h : HugeWorldRuntime.habitats(level))
            if (h.scene().body() == plot.getSubLevel()) return h;
        return null;
    }

    /**
     * Parses the source dimension path after "huge_source/v1/" as planet hex, face and an optional
     * layer. A first part "1a" gives planet 26, and the second part is upper-cased to name a
     * CubeSurface.Face constant. End shulkers go first, then structure residents, then ordinary
     * surface mobs.
     */
    private static void captureGenerated(ServerLevel source, Mob mob) {
        String[] parts = source.dimension().location().getPath().substring("huge_source/v1/".length()).split("/");
        if (parts.length == 3 && parts[2].equals("end") && mob instanceof Shulker) {
            int planet = Integer.parseUnsignedInt(parts[0], 16);
            if (star(planet)) return;
            CubeSurface.Face face = CubeSurface.Face.valueOf(parts[1].toUpperCase(Locale.ROOT));
            captureEndShulker(source.getServer().overworld(), planet, face, mob);
            return;
        }
        if (mob.getPersistentData().getBoolean("StellarStructureResident")) {
            int planet = Integer.parseUnsignedInt(parts[0], 16);
            CubeSurface.Face face = CubeSurface.Face.valueOf(parts[1].toUpperCase(Locale.ROOT));
            // Two-part paths for planet 0 send villagers and iron golems to the village identity
            // scheme instead of the structure one.
            if (planet == 0 && parts.length == 2 && (mob instanceof Villager || mob instanceof IronGolem)) {
                captureVillageMob(source.getServer().overworld(), face, mob);
            } else captureStructureMob(source.getServer().overworld(), planet, face,
                parts.length > 2 ? parts[2] : "surface", mob);
            return;
        }
        // From here on, only two-part surface paths for planet 0 are captured.
        if (parts.length > 2) return;
        int planet = Integer.parseUnsignedInt(parts[0], 16);
        CubeSurface.Face face = CubeSurface.Face.valueOf(parts[1].toUpperCase(Locale.ROOT));
        if (planet != 0) return;
        ServerLevel level = source.getServer().overworld();
        var e = UniverseRegistry.entry(planet);
        if (mob instanceof Villager || mob instanceof IronGolem) {
            captureVillageMob(level, face, mob);
            return;
        }
        double temperature = StellarClimate.temperature(UniverseSavedData.get(level), e);
        if (!allowed(planet, mob.getType().getCategory(), temperature)) return;
        // A species listed in the vanilla biome's spawns is dropped unless it is native there.
        // Types missing from the biome list pass this check.
        if (source.getBiome(mob.blockPosition()).value().getMobSettings()
            .getMobs(mob.getType().getCategory()).unwrap().stream()
            .anyMatch(spawn -> spawn.type == mob.getType())
            && !WorldFauna.nativeSpecies(source.registryAccess(), planet,
            source.getBiome(mob.blockPosition()), mob.getType())) return;
        var surface = HugeBody.terrain(e.spec(), com.obrolio.stellarascent.world.huge.WorldScale.HUGE).surface(planet);
        // Source y 64 maps to the body's surface radius, so a mob at y 70 is stored 6 blocks above
        // halfExtent.
        Vector3d body = face.toBody(mob.getX(), surface.halfExtent() + mob.getY() - 64,
            mob.getZ());
        persist(level, mob, planet, body);
    }

    /**
     * Returns false for stars and for ids already in generated. Either way the mob is not
     * persisted, so regenerating the same chunk does not copy a resident twice.
     */
    static boolean captureStructureMob(ServerLevel level, int planet,
                                       CubeSurface.Face face, String layer, Mob mob) {
        if (star(planet)) return false;
        UUID id = structureResidentId(planet, face, layer, mob);
        Store store = Store.get(level);
        if (!store.generated.add(id)) return false;
        store.setDirty(); mob.setUUID(id); mob.setPersistenceRequired();
        mob.getPersistentData().putBoolean("StellarStructureResident", true);
        var surface = HugeBody.terrain(UniverseRegistry.entry(planet).spec(),
            com.obrolio.stellarascent.world.huge.WorldScale.HUGE).surface(planet);
        double u = mob.getX(), v = mob.getZ(), height = mob.getY() - 64;
        // Nether sources mirror v and take height from InteriorLayers.altitude. End sources add
        // the layer base at this column to y. Surface sources use y minus 64.
        if (layer.equals("nether")) { v = -v; height = com.obrolio.stellarascent.world.huge.InteriorLayers.altitude(mob.getY()); }
        else if (layer.equals("end")) height = com.obrolio.stellarascent.world.huge.InteriorLayers.endBase(face,
            u, v) + mob.getY();
        Vector3d body = face.toBody(u, surface.halfExtent() + height, v);
        persist(level, mob, planet, body); return true;
    }

    /**
     * Name-based UUID built from planet, face, layer, type key and coordinates rounded to 1/4096
     * block. X 10.5 becomes 43008, so the same spawn in the same place always gets the same id.
     */
    static UUID structureResidentId(int planet, CubeSurface.Face face, String layer,
                                    Mob mob) {
        return UUID.nameUUIDFromBytes(("structure/" + planet + "/" + face + "/" + layer
            + "/" + BuiltInRegistries.ENTITY_TYPE.getKey(mob.getType())
            + "/" + Math.round(mob.getX() * 4096) + "/" + Math.round(mob.getY() * 4096)
            + "/" + Math.round(mob.getZ() * 4096)).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Village residents belong to planet 0 only and take their identity from VillageResidents. A
     * false return means the id was captured before.
     */
    static boolean captureVillageMob(ServerLevel level, CubeSurface.Face face,
                                     Mob mob) {
        Store store = Store.get(level); UUID id = VillageResidents.identity(face, mob);
        if (!store.generated.add(id)) return false;
        store.setDirty(); mob.setUUID(id); mob.setPersistenceRequired();
        mob.getPersistentData().putBoolean("StellarVillageResident", true);
        var e = UniverseRegistry.entry(0);
        Vector3d body = face.toBody(mob.getX(), HugeBody.terrain(e.spec(), WorldScale.HUGE)
            .surface(0).halfExtent() + mob.getY() - 64, mob.getZ());
        persist(level, mob, 0, body); return true;
    }
    /**
     * The id comes from the block position, so a regenerated shulker in the same spot is ignored
     * once recorded.
     */
    static void captureEndShulker(ServerLevel level, int planet,
                                  CubeSurface.Face face, Mob mob) {
        if (star(planet)) return;
        UUID id = endShulkerId(planet, face, mob.blockPosition());
        Store store = Store.get(level);
        if (!store.generated.add(id)) return;
        store.setDirty(); mob.setUUID(id); mob.setPersistenceRequired();
        var surface = HugeBody.terrain(UniverseRegistry.entry(planet).spec(),
            com.obrolio.stellarascent.world.huge.WorldScale.HUGE).surface(planet);
        Vector3d body = face.toBody(mob.getX(), surface.halfExtent()
            + com.obrolio.stellarascent.world.huge.InteriorLayers.endBase(face, mob.getX(),
            mob.getZ()) + mob.getY(), mob.getZ());
        persist(level, mob, planet, body);
    }

    static UUID endShulkerId(int planet, CubeSurface.Face face, BlockPos pos) {
        return UUID.nameUUIDFromBytes(("end-shulker/" + planet + "/" + face
            + "/" + pos.asLong()).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Decides for a live shulker whether it may attach to a face, and returns null for mobs this
     * class does not track. The scene face is rotated into body space by the inverse of the patch
     * orientation and snapped to the nearest axis. The target cell must be air, the support face
     * sturdy, and the shulker's progress box must collide with nothing. Unloaded cells answer
     * false.
     */
    public static Boolean shulkerAttachment(Shulker mob, BlockPos at, Direction face) {
        Live live = LIVE.get(mob.getUUID());
        if (live == null) return null;
        var h = live.habitat;
        ServerLevel level = (ServerLevel) mob.level();
        BlockPos source = h.source(at.equals(mob.blockPosition()) ? mob.position() : Vec3.atCenterOf(at));
        Vector3d normal = h.scene().body().logicalPose().orientation().conjugate(new Quaterniond())
            .transform(new Vector3d(face.getStepX(), face.getStepY(), face.getStepZ()));
        Direction localFace = Direction.getNearest(normal.x, normal.y, normal.z);
        BlockPos support = source.relative(localFace);
        if (!h.loaded(source) || !h.loaded(support)) return false;
        BlockPos plot = h.plot(source); BlockPos floor = h.plot(support);
        if (!level.getBlockState(plot).isAir() || !level.getBlockState(floor)
            .isFaceSturdy(level, floor, localFace.getOpposite())) return false;
        // Shrinking the box by 1.0E-6 keeps blocks that only touch its edge from counting as
        // overlaps.
        AABB box = Shulker.getProgressAabb(mob.getScale(), localFace.getOpposite(), 1).move(plot).deflate(1.0E-6);
        for (BlockPos cell : BlockPos.betweenClosed((int) Math.floor(box.minX), (int) Math.floor(box.minY), (int) Math.floor(box.minZ),
            (int) Math.floor(box.maxX), (int) Math.floor(box.maxY), (int) Math.floor(box.maxZ))) {
            if (!level.hasChunkAt(cell)) return false;
            var shape = level.getBlockState(cell).getCollisionShape(level, cell);
            if (!shape.isEmpty() && Shapes.joinIsNotEmpty(Shapes.create(box), shape.move(cell.getX(), cell.getY(), cell.getZ()), BooleanOp.AND)) return false;
        }
        return true;
    }

    /**
     * Binds a mob to a habitat. Earlier gravity data is migrated and ship coordinates synced
     * first, then the mob is flagged and recorded in LIVE. After that its movement is tracked with
     * the patch body, gravity points down at the planet's surface strength, surface mobs get
     * procedural traits, inner piglins and hoglins stop zombifying, and aliens get a range.
     */
    private static void attach(Mob mob, HugeWorldRuntime.Habitat h) {
        NativeAquaticGravity.migrate(mob);
        NativeEncounterCoordinates.syncShip(mob, h);
        mob.getPersistentData().putBoolean(TAG, true);
        LIVE.put(mob.getUUID(), new Live(mob, h));
        {
            var tracked = (EntityMovementExtension) mob;
            // Ender Dragons in the End are not tracked by the patch body.
            var desired = mob instanceof EnderDragon && h.end() ? null
                : h.scene() == null ? null : h.scene().body();
            // The tracking sub-level is reassigned only when it differs from the current one.
            if (tracked.sable$getTrackingSubLevel() != desired)
                tracked.sable$setTrackingSubLevel(desired);
        }
        GravityChangerAPI.setBaseGravityDirection(mob, Direction.DOWN);
        GravityChangerAPI.setBaseGravityStrength(mob,
            UniverseRegistry.surfaceGravity(h.planet()));
        if (!h.deep()) ProceduralLife.apply(mob, h.planet());
        if (h.inner()) {
            if (mob instanceof AbstractPiglin piglin) piglin.setImmuneToZombification(true);
            if (mob instanceof Hoglin hoglin) hoglin.setImmuneToZombification(true);
        }
        if (mob instanceof ProceduralAlienEntity alien) recordNativeRange(alien, h.planet());
    }

    /**
     * Every 20-odd ticks, checks grounded mobs in deep habitats that stand over a passable block.
     * Flyers, shulkers, flying aliens and aquatic mobs are exempt. It scans up to 64 blocks down
     * for the first solid floor with a passable block above. The mob is moved onto it with its
     * motion cleared, or saved and unloaded when no floor is found.
     */
    private static void stabilizeDeepMob(Live live) {
        Mob mob = live.mob; var h = live.habitat;
        if (!h.deep() || mob instanceof Shulker || isIntentionalFlyer(mob)
            || mob instanceof ProceduralAlienEntity alien && alien.flying()
            || isAquatic(mob.getType().getCategory())) return;
        BlockPos source = h.source(mob.position());
        if (!h.loaded(source) || !h.loaded(source.below())) return;
        ServerLevel level = (ServerLevel) mob.level();
        if (!level.getBlockState(h.plot(source.below())).getCollisionShape(level, h.plot(source.below())).isEmpty()) return;
        BlockPos landing = null;
        for (int d = 1; d <= 64; d++) {
            BlockPos floor = source.below(d); if (!h.loaded(floor)) continue;
            BlockState fs = level.getBlockState(h.plot(floor));
            if (fs.getCollisionShape(level, h.plot(floor)).isEmpty()) continue;
            BlockPos feet = floor.above(); if (!h.loaded(feet)) continue;
            if (level.getBlockState(h.plot(feet)).getCollisionShape(level, h.plot(feet)).isEmpty()) { landing = feet; break; }
        }
        if (landing == null) { save(level, live); mob.discard(); LIVE.remove(mob.getUUID()); return; }
        Vector3d at = h.frame().bodyToScene(h.bodyPoint(landing));
        mob.getNavigation().stop();
        mob.moveTo(at.x, at.y + 0.01, at.z, mob.getYRot(), mob.getXRot());
        mob.setDeltaMovement(Vec3.ZERO);
        mob.hurtMarked = true;
    }

    /**
     * Vanilla types that fly by design. These skip footing checks and need dense enough air on the
     * surface.
     */
    private static boolean isIntentionalFlyer(Mob mob) {
        return mob instanceof WitherBoss || mob instanceof Ghast || mob instanceof Phantom
            || mob instanceof Vex || mob instanceof Bat || mob instanceof Bee
            || mob instanceof Parrot || mob instanceof Blaze || mob instanceof EnderDragon;
    }

    /**
     * Checks footing at a source position. Stars and the core refuse everything. Shulkers need a
     * sturdy attach face, flyers pass, and aquatic mobs need a three-high water column. Walkers
     * need loaded blocks above and below and a floor whose collision top reaches 0.875: a full
     * block passes, a bottom slab at 0.5 fails.
     */
    static boolean supportedSpawn(ServerLevel level, HugeWorldRuntime.Habitat h, BlockPos pos, Mob mob) {
        if (star(h.planet())) return false;
        if (coreSource(h, pos)) return false;
        if (mob instanceof Shulker shulker) {
            BlockPos support = pos.relative(shulker.getAttachFace());
            return h.loaded(pos) && h.loaded(support) && level.getBlockState(h.plot(support)).isFaceSturdy(level,
                h.plot(support), shulker.getAttachFace().getOpposite());
        }
        if (isIntentionalFlyer(mob) || mob instanceof ProceduralAlienEntity a && a.flying()) return true;
        if (isAquatic(mob.getType().getCategory())
            || mob instanceof ProceduralAlienEntity aquatic && aquatic.aquatic()) return waterSite(level, h, pos);
        if (!h.loaded(pos) || !h.loaded(pos.above()) || !h.loaded(pos.below())) return false;
        BlockPos floor = h.plot(pos.below());
        VoxelShape shape = level.getBlockState(floor).getCollisionShape(level, floor);
        return !shape.isEmpty() && shape.max(Direction.Axis.Y) >= 0.875;
    }

    /**
     * A managed dragon that has not been removed still counts while its health is zero during the
     * death sequence.
     */
    private static boolean dyingArenaDragon(Mob mob) {
        return mob instanceof EnderDragon d && EndArena.managed(d) && !d.isRemoved();
    }
    /**
     * Lists the live or dying-dragon mobs attached to a habitat, matched by both planet and id.
     */
    public static List<Mob> residents(HugeWorldRuntime.Habitat h) {
        return LIVE.values().stream().filter(l -> l.habitat.planet() == h.planet()
            && l.habitat.id().equals(h.id())
            && (l.mob.isAlive() || dyingArenaDragon(l.mob)))
            .map(Live::mob).toList();
    }

    /**
     * Spawns one mob of a given type for a habitat event, or returns null. It refuses stars, the
     * core and a global population of 192.
     */
    public static Mob eventSpawn(ServerLevel level, HugeWorldRuntime.Habitat h,
                                        EntityType<?> type, BlockPos source) {
        if (star(h.planet()) || LIVE.size() >= 192 || coreSource(h, source)) return null;
        if (!h.loaded(source) || !h.loaded(source.below()) || !h.loaded(source.above())) return null;

        Entity mob = type.create(level);
        if (!(mob instanceof Mob creature)) return null;
        if (!supportedSpawn(level, h, source, creature)) return null;

        // Clearance box: a width of 0.6 gives radius 1 and a height of 1.8 gives 2. That is 3 by 3
        // columns over y 0..2, and all 27 cells must be free of collision and fluid.
        int radius = (int) Math.ceil(creature.getBbWidth() * 0.5);
        int height = (int) Math.ceil(creature.getBbHeight());
        for (BlockPos at : BlockPos.betweenClosed(
            source.offset(-radius, 0, -radius), source.offset(radius, height, radius))) {
            if (!h.loaded(at) || !level.getBlockState(h.plot(at)).getCollisionShape(level,
                h.plot(at)).isEmpty() || !level.getFluidState(h.plot(at)).isEmpty()) return null;
        }

        Vector3d scene = h.frame().bodyToScene(h.bodyPoint(source));
        creature.moveTo(scene.x, scene.y + 0.01, scene.z,
            level.random.nextFloat() * 360, 0);
        ServerLevelAccessor view = new HabitatSpawnView(level, h).view();
        var check = new MobSpawnEvent.PositionCheck(creature, view, MobSpawnType.EVENT, null);
        NeoForge.EVENT_BUS.post(check);
        if (check.getResult() == MobSpawnEvent.PositionCheck.Result.FAIL) return null;

        EventHooks.finalizeMobSpawn(creature, level, level.getCurrentDifficultyAt(h.plot(source)),
            MobSpawnType.EVENT, null);
        // Attaching before addFreshEntity means joined finds the mob in LIVE and skips its new-mob
        // checks. If the level refuses the mob, the LIVE entry is removed so no stale resident
        // remains.
        attach(creature, h);
        if (!level.addFreshEntity(creature)) { LIVE.remove(creature.getUUID()); return null; }
        save(level, LIVE.get(creature.getUUID()));
        return creature;
    }

    /**
     * Habitat-aware daylight burning for live mobs, or null when the habitat is unknown. Sky light
     * at the eye is scaled to 0..1 and must exceed 0.5. At full light the burn roll nextFloat * 30
     * < 1.2 succeeds about 4% of the time. Water, rain, bubbles and powder snow prevent it.
     */
    public static Boolean sunBurn(Mob mob) {
        if (!(mob.level() instanceof ServerLevel level)) return null;
        Live live = LIVE.get(mob.getUUID());
        if (live == null) return null;
        HabitatSpawnView view = new HabitatSpawnView(level, live.habitat);
        float light = view.sky(live.habitat.source(mob.getEyePosition())) / 15f;
        return light > 0.5f && mob.getRandom().nextFloat() * 30 < (light - 0.4f) * 2
            && !mob.isInWaterRainOrBubble() && !mob.isInPowderSnow && !mob.wasInPowderSnow;
    }

    /**
     * Deletes the dragon's record and LIVE entry before discarding it, so neither restore nor tick
     * brings it back.
     */
    static void forgetArenaDragon(ServerLevel l, EnderDragon d) {
        Store.get(l).remove(d.getUUID());
        LIVE.remove(d.getUUID());
        d.discard();
    }

    /**
     * Dead mobs, except dying arena dragons, and mobs removed for a reason that does not save,
     * lose their record. Every other mob is stored at its current scene position converted to body
     * space through the habitat frame.
     */
    private static void save(ServerLevel level, Live live) {
        Mob mob = live.mob;
        Store store = Store.get(level);
        if ((mob.getHealth() <= 0 && !dyingArenaDragon(mob))
            || mob.isRemoved() && !mob.getRemovalReason().shouldSave()) {
            store.remove(mob.getUUID());
            return;
        }
        Vector3d body = live.habitat.frame().sceneToBody(new Vector3d(
            mob.getX(), mob.getY(), mob.getZ()));
        persist(level, mob, live.habitat.planet(), body);
    }

    /**
     * Builds the record Store keeps: Id, Planet, body X/Y/Z, full entity NBT, plus Spawner and
     * Protected flags that restore reads without loading the entity. If the entity declines to
     * save, the existing record is left unchanged.
     */
    private static void persist(ServerLevel level, Mob mob, int planet, Vector3d body) {
        CompoundTag nbt = new CompoundTag();
        if (!mob.save(nbt)) return;
        CompoundTag t = new CompoundTag();
        t.putUUID("Id", mob.getUUID());
        t.putInt("Planet", planet);
        t.putDouble("X", body.x); t.putDouble("Y", body.y); t.putDouble("Z", body.z);
        t.put("Entity", nbt);
        t.putBoolean("Spawner", mob.getPersistentData().getBoolean("StellarSpawnerSpawn"));
        t.putBoolean("Protected", protectedResident(mob));
        Store.get(level).put(mob.getUUID(), t);
    }

    /**
     * When a page unloads, mobs in that scene whose supporting block lies on the page are saved
     * and unloaded.
     */
    public static void pageLeaving(NativePatchScene scene, PageKey page) {
        for (Live live : List.copyOf(LIVE.values())) {
            if (live.habitat.scene() != scene || !live.habitat.page(
                    live.habitat.source(live.mob.position()).below()).equals(page)) continue;
            // Dragons stay while their arena is nearby.
            if (live.mob instanceof EnderDragon && EndArena.nearby(live.habitat)) continue;
            save((ServerLevel) live.mob.level(), live);
            live.mob.discard();
            LIVE.remove(live.mob.getUUID());
        }
    }

    /**
     * Moves residents of the old habitat id onto a new frame. Each position is taken through the
     * prior frame into body space and then into the new scene. Core mobs, and unprotected
     * non-spawner mobs that are not on the End roster of an End frame, are deleted. Same-planet
     * mobs on loaded ground, or a dragon near its arena, are kept and reattached. The rest are
     * saved and unloaded.
     */
    public static void rebase(ServerLevel level, UUID old, HugeWorldRuntime.Habitat next,
                              HugeSurfaceFrame prior) {
        for (Live live : List.copyOf(LIVE.values())) {
            if (live.mob.level() != level || !live.habitat.id().equals(old)) continue;
            Mob mob = live.mob;
            Vector3d at = prior.sceneToBody(new Vector3d(mob.getX(), mob.getY(), mob.getZ()));
            if (coreBody(next, at)) {
                Store.get(level).remove(mob.getUUID()); mob.discard(); LIVE.remove(mob.getUUID()); continue;
            }
            // Unprotected residents that are not on the End roster are dropped when moving onto an End frame.
            if (!protectedResident(mob) && next.end()
                && !mob.getPersistentData().getBoolean("StellarSpawnerSpawn")
                && !endResident(level.registryAccess(), next.planet(), mob.getType())) {
                Store.get(level).remove(mob.getUUID()); mob.discard(); LIVE.remove(mob.getUUID()); continue;
            }
            Vector3d point = next.frame().bodyToScene(at);
            BlockPos source = next.source(new Vec3(point.x, point.y, point.z));
            if (next.planet() == live.habitat.planet()
                && (next.loaded(source) && next.loaded(source.below())
                || mob instanceof EnderDragon && EndArena.nearby(next))) {
                mob.getNavigation().stop();
                mob.moveTo(point.x, point.y, point.z, mob.getYRot(), mob.getXRot());
                // The rotation composes the prior scene-to-cosmic orientation with the new
                // cosmic-to-scene one, so velocity keeps its real direction across the frame
                // change.
                Quaterniond q = next.frame().cosmicToScene().mul(prior.sceneToCosmic());
                mob.setDeltaMovement(UniverseTravel.rotate(q, mob.getDeltaMovement()));
                mob.hurtMarked = true;
                attach(mob, next);
                continue;
            }
            save(level, live); mob.discard(); LIVE.remove(mob.getUUID());
        }
    }

    /**
     * Runs once per server tick for the overworld, and only when the huge format is enabled and
     * the universe catalog is loaded.
     */
    @SubscribeEvent
    public static void tick(ServerTickEvent.Post event) {
        ServerLevel level = event.getServer().overworld();
        if (!HugeWorldFormat.enabled(level) || UniverseRegistry.catalog() == null) return;
        nativeDistanceManager = level.getChunkSource().chunkMap.getDistanceManager();
        nativeEntityChunks.clear();
        long tick = level.getGameTime();
        List<HugeWorldRuntime.Habitat> habitats = HugeWorldRuntime.habitats(level);
        // Current habitats by id, so each Live can be refreshed or found missing.
        Map<UUID, HugeWorldRuntime.Habitat> byId = new HashMap<>();
        habitats.forEach(h -> byId.put(h.id(), h));
        for (Live live : List.copyOf(LIVE.values())) {
            Mob mob = live.mob;
            if (mob.level() != level) continue;
            // Checks run in order: star planets delete, dead or removed mobs are saved or dropped,
            // missing habitats unload, the core deletes, and off-roster mobs in the End or under
            // roofs or on other planets delete.
            if (star(live.habitat.planet())) { Store.get(level).remove(mob.getUUID()); mob.discard(); LIVE.remove(mob.getUUID()); continue; }
            if (mob.isRemoved() || (!mob.isAlive() && !dyingArenaDragon(mob))) { save(level, live); LIVE.remove(mob.getUUID()); continue; }
            if (!byId.containsKey(live.habitat.id())) { save(level, live); mob.discard(); LIVE.remove(mob.getUUID()); continue; }
            live = new Live(mob, byId.get(live.habitat.id()));
            if (coreScene(live.habitat, mob.position())) {
                Store.get(level).remove(mob.getUUID()); mob.discard(); LIVE.remove(mob.getUUID()); continue;
            }
            if (!protectedResident(mob) && !mob.getPersistentData().getBoolean("StellarSpawnerSpawn")
                && (live.habitat.end() && !endResident(level.registryAccess(), live.habitat.planet(), mob.getType())
                || live.habitat.roofAt(mob.position()) && !(mob instanceof ProceduralAlienEntity)
                && mob.getType() != EntityType.ENDER_DRAGON)) {
                Store.get(level).remove(mob.getUUID()); mob.discard(); LIVE.remove(mob.getUUID());
                continue;
            }
            if (live.habitat.planet() != 0 && !rosterResident(level, live.habitat, mob)
                && !(mob instanceof ProceduralAlienEntity) && !protectedResident(mob)
                && !mob.getPersistentData().getBoolean("StellarSpawnerSpawn")) {
                Store.get(level).remove(mob.getUUID()); mob.discard(); LIVE.remove(mob.getUUID());
                continue;
            }
            // Stores the refreshed habitat.
            LIVE.put(mob.getUUID(), live);
            HugeSpecialSpawns.contain(mob, live.habitat);
            // Non-dragon mobs that are not passengers, stand on loaded blocks and have a player
            // within 256 blocks (65536 squared) are native. Their chunk is reported, and when the
            // level has not ticked them since the last pass and they are not frozen, they are
            // ticked here.
            if (!(mob instanceof EnderDragon) && !mob.isPassenger()
                && live.habitat.loaded(live.habitat.source(mob.position()))
                && level.players().stream().anyMatch(p -> p.distanceToSqr(mob) < 65536)) {
                nativeEntityChunks.add(mob.chunkPosition().toLong());
                if (lastNativeTicks.getOrDefault(mob.getUUID(), -1) == mob.tickCount
                    && !level.tickRateManager().isEntityFrozen(mob))
                    level.guardEntityTick(level::tickNonPassenger, mob);
                lastNativeTicks.put(mob.getUUID(), mob.tickCount);
            }
            // The mask 19 passes when bits 0, 1 and 4 of the tick are clear: ticks 0, 4, 8, 12,
            // 32, 36 and so on, four of every 32.
            if ((tick & 19) == 0) { stabilizeDeepMob(live); if (mob.isRemoved()) continue; }
            // Each mob is saved once per 100 ticks at an offset from its UUID hash. A hash of -7
            // gives slot 93, which spreads the writes across ticks.
            if (Math.floorMod(tick, 100) == Math.floorMod(mob.getUUID().hashCode(), 100)) save(level, live);
        }
        lastNativeTicks.keySet().retainAll(LIVE.keySet());
        if (tick % 20 == 0) restore(level, habitats);
        for (var h : habitats) EndArena.tick(level, h);
        EndArena.finishTick(level);
        // New spawns run only every 20 ticks and only when the mob spawning rule is on.
        if (tick % 20 != 0 || !level.getGameRules().getBoolean(GameRules.RULE_DOMOBSPAWNING)) return;
        // Spawning runs on a time budget that shrinks when the server tick is slow.
        long deadline = System.nanoTime() + (event.getServer().getCurrentSmoothedTickTime() > 45.0F ? 500_000L : 2_000_000L);
        for (ServerPlayer player : level.players()) {
            HugeWorldRuntime.Habitat h = HugeWorldRuntime.habitat(player);
            if (h == null || player.isSpectator() || star(h.planet())) continue;
            // Aquatic attempts get at most a quarter of the remaining budget.
            long aquaticStart = System.nanoTime();
            // With 2 ms left, aquatic attempts stop after 0.5 ms, and at most eight are made.
            long aquaticReserve = aquaticStart + Math.max(0L, (deadline - aquaticStart) / 4);
            for (int i = 0; i < 8 && System.nanoTime() < aquaticReserve; i++)
                spawnAquatic(level, player, h);
            // Overworld surface monsters at night.
            if (h.planet() == 0 && !h.deep() && level.getDifficulty() != Difficulty.PEACEFUL) {
                HabitatSpawnView night = new HabitatSpawnView(level, h);
                if (!night.day()) for (int i = 0; i < 3 && System.nanoTime() < deadline; i++) {
                    BlockPos site = nightSurfaceSite(level, h, night, h.source(player.position()));
                    if (site != null) spawnCategory(level, player, h, MobCategory.MONSTER, site);
                }
            }
            // Other planets probe for a native alien until one spawns.
            if (h.planet() != 0) for (int probe = 0; probe < 4 && System.nanoTime() < deadline
                && spawnAlien(level, player, h, null) == null;) probe++;
            for (int i = 0; i < 8 && System.nanoTime() < deadline; i++) spawn(level, player, h, null, null);
        }
    }

    /**
     * True only when the alien carries a recorded range and that range includes the biome at the
     * plot block. Unloaded sources are false.
     */
    public static boolean nativeRangeAllows(ServerLevel level, HugeWorldRuntime.Habitat h,
                                            BlockPos source, ProceduralAlienEntity alien) {
        if (!h.loaded(source)) return false;
        CompoundTag data = alien.getPersistentData().getCompound("Ecology");
        return WorldBiomes.recorded(data) && WorldBiomes.range(data)
            .allows(WorldBiomes.id(level.getBiome(h.plot(source))));
    }

    /**
     * Builds an unspawned alien suited to a site, or returns null. Inner and End habitats delegate
     * to InnerFauna. Surface sites choose from the planet's seeded roster by water, roll and
     * biome. If nothing matches, a regional species of the right water type is picked by roll, so
     * roll -3 over four species picks index 1, and its range is narrowed to this biome.
     */
    public static ProceduralAlienEntity nativeAlien(ServerLevel level, HugeWorldRuntime.Habitat h,
                                                    BlockPos source, boolean water, int roll) {
        if (!h.loaded(source)) return null;
        if (h.inner() || h.end()) return InnerFauna.alien(level, h, source, roll);
        UniverseRegistry.Entry entry = UniverseRegistry.entry(h.planet());
        List<SpeciesRange.Biome> palette = WorldBiomes.palette(level.registryAccess(), h.planet());
        String biome = WorldBiomes.id(level.getBiome(h.plot(source)));
        FaunaRoster.Regional chosen = FaunaRoster.choose(entry.spec().terrainSeed(),
            water, roll, palette, biome);
        if (chosen == null) {
            var regional = FaunaRoster.regional(entry.spec().terrainSeed(), palette).stream()
                .filter(s -> s.species().aquatic() == water).toList();
            if (regional.isEmpty()) return null;
            var base = regional.get(Math.floorMod(roll, regional.size()));
            var range = new SpeciesRange(List.of(biome), false);
            chosen = new FaunaRoster.Regional(base.species(), range);
        }
        if (chosen == null) return null;
        var body = entry.spec();
        double gravity = StellarClimate.gravity(body);
        // Air density uses height above y 63 and the surface radius. Flying genomes are rejected
        // when it is too thin for flight under this gravity.
        double density = AtmosphereModel.density(PlanetEnvironment.of(body), gravity,
            StellarClimate.temperature(UniverseSavedData.get(level), entry),
            Math.max(0, source.getY() - 63), h.frame().patch().surface().halfExtent());
        if (chosen == null) return null;
        ProceduralAlienEntity alien = ModEntities.PROCEDURAL_ALIEN.get().create(level);
        if (alien == null) return null;
        alien.generateGenome(chosen.species().genome());
        // Flyers need air dense enough for flight.
        if (alien.flying() && !HabitatBiology.flightAllowed(roll, density, gravity)) return null;
        alien.adaptEnvironment(gravity);
        alien.getPersistentData().put("Ecology", WorldBiomes.record(chosen.range(), entry.spec().name()));
        return alien;
    }

    /**
     * Gives an alien a range once. A species on the planet's regional roster with the same genome
     * keeps its roster range. Any other alien gets a generated generalist range.
     */
    public static void recordNativeRange(ProceduralAlienEntity alien, int planet) {
        if (WorldBiomes.recorded(alien.getPersistentData().getCompound("Ecology"))) return;
        UniverseRegistry.Entry entry = UniverseRegistry.entry(planet);
        List<SpeciesRange.Biome> palette = WorldBiomes.palette(alien.registryAccess(), planet);
        var nativeSpecies = FaunaRoster.regional(entry.spec().terrainSeed(), palette).stream()
            .filter(s -> s.species().genome() == alien.genomeSeed()).findFirst();
        SpeciesRange range = nativeSpecies.map(FaunaRoster.Regional::range).orElseGet(() ->
            SpeciesRange.generate(entry.spec().terrainSeed(), alien.genomeSeed(), alien.aquatic(), palette,
                SpeciesRange.generalist(alien.genomeSeed(), 2)));
        alien.getPersistentData().put("Ecology", WorldBiomes.record(range, entry.spec().name()));
    }

    /**
     * Combines the species' biome range with its behaviour's day and light rule. Light is the
     * larger of habitat sky light and block light at the plot.
     */
    private static boolean naturalConditions(ProceduralAlienEntity a, ServerLevel l,
                                             HugeWorldRuntime.Habitat h, BlockPos p) {
        HabitatSpawnView view = new HabitatSpawnView(l, h);
        return nativeRangeAllows(l, h, p, a)
            && a.behaviour().naturalSpawn(view.day(), Math.max(view.sky(p), l.getBrightness(
            LightLayer.BLOCK, h.plot(p))));
    }

    /**
     * One aquatic spawn attempt near a player. It allows at most 12 aquatic residents per habitat
     * and 192 mobs overall. A random column within 64 blocks is scanned from 8 above the player
     * down 33 blocks for a water column. WATER_AMBIENT appears twice, so it is picked two times in
     * five.
     */
    private static void spawnAquatic(ServerLevel level, ServerPlayer player, HugeWorldRuntime.Habitat h) {
        if (h.deep()) return;
        if (!allowed(h.planet(), MobCategory.WATER_AMBIENT,
            StellarClimate.temperature(UniverseSavedData.get(level), UniverseRegistry.entry(h.planet())))
            && !PlanetEcology.nativeAliensAllowed(com.obrolio.stellarascent.universe.PlanetEnvironment.of(UniverseRegistry.entry(h.planet()).spec()),
                MobCategory.WATER_AMBIENT)) return;
        // At most twelve aquatic residents per habitat.
        long residents = LIVE.values().stream().filter(l -> l.habitat.id().equals(h.id())
            && l.mob.isAlive() && (isAquatic(l.mob.getType().getCategory())
            || l.mob instanceof ProceduralAlienEntity a && a.aquatic())).count();
        if (residents >= 12 || LIVE.size() >= 192) return;
        BlockPos origin = h.source(player.position());
        int x = origin.getX() + level.random.nextInt(129) - 64;
        int z = origin.getZ() + level.random.nextInt(129) - 64;
        BlockPos pos = null; int top = origin.getY() + 8;
        for (int y = top; y >= top - 32; y--) {
            BlockPos candidate = new BlockPos(x, y, z);
            if (waterSite(level, h, candidate)) { pos = candidate; break; }
        }
        if (pos == null) return;
        MobCategory[] water = {MobCategory.WATER_AMBIENT, MobCategory.WATER_AMBIENT,
            MobCategory.WATER_CREATURE, MobCategory.UNDERGROUND_WATER_CREATURE, MobCategory.AXOLOTLS};
        spawnCategory(level, player, h, water[level.random.nextInt(water.length)], pos);
    }

    /**
     * The position and the blocks directly above and below must all be loaded water.
     */
    static boolean waterSite(ServerLevel level, HugeWorldRuntime.Habitat h, BlockPos pos) {
        return h.loaded(pos) && h.loaded(pos.above()) && h.loaded(pos.below())
            && level.getFluidState(h.plot(pos)).is(FluidTags.WATER)
            && level.getFluidState(h.plot(pos.above())).is(FluidTags.WATER)
            && level.getFluidState(h.plot(pos.below())).is(FluidTags.WATER);
    }

    private static boolean isAquatic(MobCategory category) {
        return category == MobCategory.WATER_CREATURE || category == MobCategory.WATER_AMBIENT
            || category == MobCategory.UNDERGROUND_WATER_CREATURE || category == MobCategory.AXOLOTLS;
    }

    // Re-adds saved residents near the given habitats, bounded in count and time per call.
    static void restore(ServerLevel level, List<HugeWorldRuntime.Habitat> habitats) {
        // count limits restores per call and examined limits candidates looked at.
        int count = 0; int examined = 0; Store store = Store.get(level);
        LinkedHashSet<UUID> candidates = new LinkedHashSet<>();
        for (var h : habitats) {
            // Records are gathered from the 27 cells around each habitat's patch origin, at least
            // 256 blocks in every direction. An End habitat's registered arena dragon is added
            // first.
            Cell c = cell(h.planet(), h.frame().patch().toBody(new Vector3d()));
            if (h.end()) {
                CompoundTag arena = EndArena.Store.get(level).arena(EndArena.key(h));
                if (arena.hasUUID("Dragon")) candidates.add(arena.getUUID("Dragon"));
            }
            for (int x = -1; x <= 1; x++) for (int y = -1; y <= 1; y++) for (int z = -1; z <= 1; z++) {
                var ids = store.index.get(new Cell(c.planet, c.x + x, c.y + y, c.z + z));
                if (ids != null) candidates.addAll(ids);
            }
        }
        long restoreDeadline = System.nanoTime() + 2_000_000L;
        List<UUID> ordered = new ArrayList<>(candidates);
        // The start point advances 32 entries per call, so the budget reaches every candidate over
        // time. With 100 candidates at game time 60, the list starts at index 96.
        if (!ordered.isEmpty()) Collections.rotate(ordered,
            -Math.floorMod((level.getGameTime() / 20) * 32, ordered.size()));
        for (UUID id : ordered) {
            // At most 32 candidates and 2 ms per call.
            if (++examined > 32 || System.nanoTime() > restoreDeadline) return;
            if (LIVE.containsKey(id) || level.getEntity(id) != null) continue; CompoundTag t = store.creatures.get(id);
            if (t == null) continue;
            Vector3d point = new Vector3d(t.getDouble("X"), t.getDouble("Y"), t.getDouble("Z"));
            // Each record tries matching habitats in turn: continue keeps the record for the next
            // habitat, and break ends it, often after deleting it.
            for (HugeWorldRuntime.Habitat h : habitats) {
                if (h.planet() != t.getInt("Planet")) continue;
                if (star(h.planet())) { store.remove(id); break; }
                boolean arenaDragon = false;
                // A stored dragon is offered only to the habitat on its own cube face, and
                // EndArena may veto and delete it.
                if (h.end() && "minecraft:ender_dragon".equals(t.getCompound("Entity").getString("id"))) {
                    if (h.frame().patch().surface().fromBody(point).face() != h.frame().patch().face())
                        continue;
                    CompoundTag arena = EndArena.Store.get(level).arena(EndArena.key(h));
                    if (!EndArena.restoreAllowed(level, h, id)) { store.remove(id); break; }
                    arenaDragon = arena.hasUUID("Dragon") && arena.getUUID("Dragon").equals(id);
                }
                if (coreBody(h, point)) { store.remove(id); break; }
                var savedId = ResourceLocation.tryParse(t.getCompound("Entity").getString("id"));
                EntityType<?> type = savedId == null ? null : BuiltInRegistries.ENTITY_TYPE
                    .getOptional(savedId).orElse(null);
                // Unprotected non-spawner records at a forbidden interior height, or off the End
                // roster, are deleted rather than retried.
                if (!t.getBoolean("Protected")
                    && !t.getBoolean("Spawner") && (InteriorLayers.spawnForbidden(
                    h.frame().patch().surface().fromBody(point).height())
                    || h.end() && !endResident(level.registryAccess(), h.planet(), type))) {
                    store.remove(id); break;
                }
                Vector3d at = h.frame().bodyToScene(point);
                BlockPos pos = h.source(new Vec3(at.x, at.y, at.z));
                // Unloaded sites and habitats already holding 24 live mobs defer the record. An
                // arena dragon ignores both limits, and spawner and protected records ignore the
                // population limit.
                if (!arenaDragon && (!h.loaded(pos) || !h.loaded(pos.below()) || !h.loaded(pos.above()))
                    || !arenaDragon && !t.getBoolean("Spawner") && !t.getBoolean("Protected") && LIVE.values().stream()
                    .filter(l -> l.habitat.id().equals(h.id()) && l.mob.isAlive()).count() >= 24) continue;
                // Rebuilds the mob with its passengers from the stored NBT, keeping its saved
                // UUID.
                Entity e = EntityType.loadEntityRecursive(t.getCompound("Entity"), level, v -> v);
                if (e instanceof Mob mob) {
                    if (mob instanceof ProceduralAlienEntity && !t.getBoolean("Spawner")
                        && !protectedResident(mob) && !alienCapacity(h)) continue;
                    if (h.planet() != 0 && !rosterResident(level, h, mob) && !protectedResident(mob)
                        && !(mob instanceof ProceduralAlienEntity) && !t.getBoolean("Spawner")
                        && !mob.getPersistentData().getBoolean("StellarCommandSpawn")) {
                        store.remove(id); break;
                    }
                    // Space whales and planet eaters leave the habitat system and rejoin as free entities.
                    if (mob instanceof StellarSpaceWhaleEntity || mob instanceof PlanetEaterEntity) {
                        mob.moveTo(at.x, at.y, at.z, mob.getYRot(), mob.getXRot());
                        mob.getPersistentData().remove(TAG);
                        store.remove(id);
                        level.addFreshEntityWithPassengers(mob);
                        break;
                    }
                    // Unprotected aquatic mobs wait until their stored point is water, and other
                    // unprotected mobs until it gives footing.
                    if (!protectedResident(mob) && (isAquatic(mob.getType().getCategory())
                        || mob instanceof ProceduralAlienEntity a && a.aquatic()) && !waterSite(
                        level, h, pos)) continue;
                    if (!arenaDragon && !protectedResident(mob) && !supportedSpawn(level, h, pos, mob))
                        continue;
                    mob.moveTo(at.x, at.y, at.z, mob.getYRot(), mob.getXRot());
                    mob.setDeltaMovement(Vec3.ZERO);
                    if (arenaDragon) ((ArenaDragonIdentity) mob).stellarAscent$arena(EndArena.key(h));
                    attach(mob, h);
                    restoring = true;
                    try { level.addFreshEntityWithPassengers(mob); } finally { restoring = false; }
                }
                // Each record that reaches loading counts toward four per call.
                if (++count >= 4) return;
                break;
            }
        }
    }
    /**
     * A forced type spawns in its own category. Otherwise a random non-MISC category is chosen.
     */
    public static Mob spawn(ServerLevel level, ServerPlayer player, HugeWorldRuntime.Habitat h,
        EntityType<?> forced, BlockPos forcedAt) { return spawn(level, player, h, forced, forcedAt,
        forced != null ? forced.getCategory() : CATEGORIES[level.random.nextInt(CATEGORIES.length)]); }
    static Mob spawnCategory(ServerLevel level, ServerPlayer player, HugeWorldRuntime.Habitat h,
        MobCategory category, BlockPos at) { return spawn(level, player, h, null, at, category); }
    /**
     * Deep habitats ask for hostile aliens and surface ones for creature aliens. preferAlien
     * counts only aliens toward the cap.
     */
    static Mob spawnAlien(ServerLevel level, ServerPlayer player, HugeWorldRuntime.Habitat h, BlockPos at) {
        return spawn(level, player, h, null, at,
            h.deep() ? MobCategory.MONSTER : MobCategory.CREATURE, true);
    }
    /**
     * Groups aliens for population counting. Land aliens count as MONSTER or CREATURE by
     * aggressiveness, and aquatic aliens count as WATER_AMBIENT.
     */
    private static MobCategory populationCategory(Mob mob) {
        if (mob instanceof ProceduralAlienEntity alien) {
            alien.getPersistentData().getCompound("Ecology");
            if (!alien.aquatic()) return alien.aggressive() ? MobCategory.MONSTER : MobCategory.CREATURE;
        }
        return mob instanceof ProceduralAlienEntity aquatic && aquatic.aquatic()
            ? MobCategory.WATER_AMBIENT : mob.getType().getCategory();
    }
    private static Mob spawn(ServerLevel level, ServerPlayer player, HugeWorldRuntime.Habitat h,
        EntityType<?> forced, BlockPos forcedAt, MobCategory category) {
        return spawn(level, player, h, forced, forcedAt, category, false);
    }
    /**
     * Any of the three JVM system properties turns on the failure tally.
     */
    private static final boolean SPAWN_DIAGNOSTICS = Boolean.getBoolean("stellarascent.hugeClientAlienSpawns")
        || Boolean.getBoolean("stellarascent.hugeClientDaylightSpawn")
        || Boolean.getBoolean("stellarascent.hugeClientAquatic");
    static final Map<String, Integer> spawnDiagnostics = new LinkedHashMap<>();
    private static Mob spawnFailure(String gate) {
        // Rejected gates are counted only when diagnostics are switched on.
        if (SPAWN_DIAGNOSTICS) spawnDiagnostics.merge(gate, 1, Integer::sum);
        return null;
    }

    /**
     * Shared spawn pipeline, which returns the spawned mob or null after recording a gate name. It
     * runs through the gates, finds a site, picks an alien or a pool type, places the mob,
     * attaches it and saves it.
     */
    private static Mob spawn(ServerLevel level, ServerPlayer player, HugeWorldRuntime.Habitat h,
        EntityType<?> forced, BlockPos forcedAt, MobCategory category, boolean preferAlien) {
        if (star(h.planet())) return spawnFailure("lifeless star");
        if (h.roof() || forcedAt != null && h.roofAt(toScene(h, forcedAt))
            || forcedAt != null && coreSource(h, forcedAt)) return spawnFailure("sealed layer");
        if (category == MobCategory.MISC || category == MobCategory.MONSTER
            && level.getDifficulty() == Difficulty.PEACEFUL) return spawnFailure("difficulty/category");

        if (h.end() && forced != null && !endResident(level.registryAccess(), h.planet(), forced))
            return spawnFailure("End roster");
        double temperature = StellarClimate.temperature(UniverseSavedData.get(level),
            UniverseRegistry.entry(h.planet()));
        // Deep habitats bypass climate. Aliens are eligible only on planets other than 0, and
        // never for a forced type.
        boolean ordinaryAllowed = h.deep() || allowed(h.planet(), category, temperature);
        boolean alienEligible = h.planet() != 0 && forced == null && (h.deep()
            || PlanetEcology.nativeAliensAllowed(PlanetEnvironment.of(UniverseRegistry.entry(h.planet()).spec()), category));
        if (!ordinaryAllowed && !alienEligible) return spawnFailure("climate/roster");
        // count is the habitat's own population of this category. bucketCount is the alive
        // population of the wider bucket. Forced spawns skip the cap.
        long count = LIVE.values().stream().filter(l -> l.habitat.planet() == h.planet()
            && l.habitat.id().equals(h.id())
            && (!preferAlien || l.mob instanceof ProceduralAlienEntity)
            && (populationCategory(l.mob) == category
            || isAquatic(category) && l.mob instanceof ProceduralAlienEntity a && a.aquatic())
            && !l.mob.isRemoved()).count();
        long bucketCount = LIVE.values().stream().filter(l -> l.habitat.id().equals(h.id())
            && l.mob.isAlive() && HabitatPopulation.sameBucket(populationCategory(l.mob), category)).count();
        if (forced == null && !HabitatPopulation.hasRoom(category, count, bucketCount, LIVE.size()))
            return spawnFailure("population cap");

        BlockPos pos = forcedAt;
        // Monsters first look for a dark pocket near the player.
        if (pos == null && category == MobCategory.MONSTER) pos = darkMonsterSite(level, h, h.source(player.position()));
        if (pos == null) {
            BlockPos origin = h.source(player.position());
            // Without a site, a random point on a ring 26 to 80 blocks out is chosen. An angle of
            // 0 at distance 26 lands 26 blocks along +x.
            double a = level.random.nextDouble() * Math.PI * 2;
            double d = 26 + level.random.nextInt(55);
            int x = origin.getX() + (int) (Math.cos(a) * d), z = origin.getZ() + (int) (Math.sin(a) * d);
            int y = origin.getY() + 32;
            // Creatures, and half of the monsters, look for ground; the rest pick a random height.
            if (category == MobCategory.CREATURE || category == MobCategory.MONSTER && level.random.nextBoolean()) {
                // Scans down from 32 above the player for a solid block with two passable blocks
                // over it, then steps up one. From y 70 the scan runs 102 down to 7, and with no
                // ground found y ends at 7.
                for (; y > Math.max(h.deep() ? 1 : -63, origin.getY() - 64); y--) {
                    BlockPos p = new BlockPos(x, y, z);
                    if (h.loaded(p) && !level.getBlockState(h.plot(p)).getCollisionShape(level, h.plot(p)).isEmpty()
                        && h.loaded(p.above()) && h.loaded(p.above(2))
                        && level.getBlockState(h.plot(p.above())).getCollisionShape(level, h.plot(p.above())).isEmpty()
                        && level.getBlockState(h.plot(p.above(2))).getCollisionShape(level, h.plot(p.above(2))).isEmpty()) break;
                }
                y++;
            } else y = origin.getY() - 48 + level.random.nextInt(81);
            pos = new BlockPos(x, y, z);
        }
        if (!h.loaded(pos) || !h.loaded(pos.above()) || !h.loaded(pos.below()))
            return spawnFailure("unloaded site");
        if (coreSource(h, pos)) return spawnFailure("core");
        if (h.roofAt(toScene(h, pos))) return spawnFailure("roof");
        // Unforced monsters must be more than 24 blocks from every non-spectator player.
        if (forced == null && category == MobCategory.MONSTER && !awayFromPlayers(level, h, pos))
            return spawnFailure("near player");
        boolean aquatic = isAquatic(category);
        if (aquatic && !waterSite(level, h, pos)) return spawnFailure("water habitat");

        var view = new HabitatSpawnView(level, h).view();
        Holder<Biome> biome = level.getBiome(h.plot(pos));
        WeightedRandomList<MobSpawnSettings.SpawnerData> local = HugeWorldRuntime.spawnPool(h, pos, category);
        PlanetBiomes.Layer layer = h.end() ? PlanetBiomes.Layer.END
            : h.inner() ? PlanetBiomes.Layer.NETHER : PlanetBiomes.Layer.SURFACE;
        // A structure site's own pool replaces the world fauna pool and disables alien choice.
        var structurePool = NativeStructureSites.spawns(level, h, pos, category);
        var pool = structurePool.isPresent() ? structurePool.get()
            : WorldFauna.pool(level.registryAccess(), h.planet(), layer, biome, category, local);

        // Where aliens are eligible they take most spawns; one roll in twenty falls back to the ordinary pool.
        boolean chooseAlien = structurePool.isEmpty() && alienEligible && (category == MobCategory.CREATURE || aquatic || category == MobCategory.MONSTER)
            && (!ordinaryAllowed || preferAlien || pool.isEmpty() || level.random.nextInt(20) != 0);
        Mob mob;
        if (chooseAlien) {
            // Unforced aliens also pass a one-in-six roll and the six-alien cap.
            if (forced == null && (!alienCapacity(h) || level.random.nextInt(6) != 0)) return spawnFailure("alien density");
            ProceduralAlienEntity generated = null;
            // Up to eight seeded candidates. A land candidate's aggression must match whether
            // MONSTER was asked for.
            for (int choice = 0; choice < 8; choice++) {
                ProceduralAlienEntity candidate = nativeAlien(level, h, pos, aquatic, level.random.nextInt());
                if (candidate != null && (aquatic || candidate.aggressive() == (category == MobCategory.MONSTER))
                    && naturalConditions(candidate, level, h, pos)) { generated = candidate; break; }
            }
            if (generated == null || !naturalConditions(generated, level, h, pos))
                return spawnFailure("species traits");
            // Land aliens need collision below and a dry spawn block.
            if (!aquatic && (view.getBlockState(pos.below()).getCollisionShape(view, pos.below()).isEmpty()
                || !view.getFluidState(pos).isEmpty())) return spawnFailure("ground/fluid");
            generated.setCustomNameVisible(false);
            mob = generated;
        } else {
            EntityType<?> type = forced;
            if (type == null) {
                Optional<MobSpawnSettings.SpawnerData> chosen = pool.getRandom(level.random);
                if (chosen.isEmpty()) return spawnFailure("empty vanilla pool");
                type = chosen.get().type;
            }
            // Familiar species on other planets must fit their seeded light niche, stay dry and
            // pass a one-in-four roll. Slimes, planet 0 and structure pools use vanilla placement
            // rules.
            if (h.planet() != 0 && forced == null && type != EntityType.SLIME && !structurePool.isPresent()) {
                HabitatSpawnView lightView = new HabitatSpawnView(level, h);
                if (!WorldFauna.conditions(h.planet(), layer, type, Math.max(lightView.sky(pos),
                    level.getBrightness(LightLayer.BLOCK, h.plot(pos)))))
                    return spawnFailure("seeded light niche");
                if (!aquatic && !view.getFluidState(pos).isEmpty()) return spawnFailure("dry habitat");
                if (level.random.nextInt(4) != 0) return spawnFailure("rare familiar fauna");
            } else if (!SpawnPlacements.getPlacementType(type).isSpawnPositionOk(view, pos, type)
                || !SpawnPlacements.checkSpawnRules(type, view, MobSpawnType.NATURAL, pos, level.random))
                return spawnFailure("vanilla placement");
            Entity entity = type.create(level);
            if (!(entity instanceof Mob created)) return spawnFailure("not a mob");
            mob = created;
            if (structurePool.isPresent()) mob.getPersistentData()
                .putBoolean("StellarStructureFauna", true);
            // Flyers need air dense enough for flight.
            if (forced == null && !h.deep() && isIntentionalFlyer(mob)) {
                var entry = UniverseRegistry.entry(h.planet());
                var body = entry.spec();
                double gravity = StellarClimate.gravity(body);
                double density = AtmosphereModel.density(PlanetEnvironment.of(body), gravity, temperature,
                    Math.max(0, pos.getY() - 63), h.frame().patch().surface().halfExtent());
                if (!HabitatBiology.flightAllowed(level.random.nextLong(), density, gravity))
                    return spawnFailure("thin air flight");
            }
        }

        if (!supportedSpawn(level, h, pos, mob)) return spawnFailure("support");
        Vector3d at = h.frame().bodyToScene(h.bodyPoint(pos));
        mob.moveTo(at.x, at.y + 0.01, at.z,
            level.random.nextFloat() * 360, 0);
        // After being moved into the scene, the mob must not overlap blocks or entities.
        if (!level.noCollision(mob, mob.getBoundingBox())) return spawnFailure("collision");
        var check = new MobSpawnEvent.PositionCheck(mob, view, MobSpawnType.NATURAL, null);
        NeoForge.EVENT_BUS.post(check);
        if (check.getResult() == MobSpawnEvent.PositionCheck.Result.FAIL) return spawnFailure("spawn event");
        EventHooks.finalizeMobSpawn(mob, level, level.getCurrentDifficultyAt(h.plot(pos)), MobSpawnType.NATURAL, null);
        // Attached before joining so joined skips its new-mob checks. A refused join drops the
        // LIVE entry.
        attach(mob, h);
        if (!level.addFreshEntity(mob)) { LIVE.remove(mob.getUUID()); return spawnFailure("join event"); }
        save(level, LIVE.get(mob.getUUID()));

        // Forced spawns and non-alien mobs stop here without kin.
        if (forced != null || !(mob instanceof ProceduralAlienEntity alien)) return mob;
        // Herding aliens bring up to two kin.
        if (alien.behaviour().has(AlienTraits.Trait.HERDING)) {
            // Up to two kin copy the leader's ecology and DNA, each still within the global and
            // alien caps.
            for (int i = 0; i < 2 && LIVE.size() < 192 && alienCapacity(h); i++) {
                ProceduralAlienEntity child = ModEntities.PROCEDURAL_ALIEN.get().create(level);
                if (child == null) break;
                child.getPersistentData().put("Ecology", alien.getPersistentData().getCompound("Ecology").copy());
                child.applyDna(alien.extractDna());
                if (h.deep()) child.innerAdaptation();
                // Kin are offset by (2,0,2) and then (-2,0,2). Each must pass footing, range,
                // light and, for monsters, the player-distance check.
                BlockPos source = pos.offset(i == 0 ? 2 : -2, 0, 2);
                if ((category != MobCategory.MONSTER || awayFromPlayers(level, h, source))
                    && supportedSpawn(level, h, source, child)
                    && nativeRangeAllows(level, h, source, child) && naturalConditions(child, level,
                    h, source)) {
                    Vector3d location = h.frame().bodyToScene(h.bodyPoint(source));
                    child.moveTo(location.x, location.y + 0.01,
                        location.z, alien.getYRot(), 0);
                    if (level.noCollision(child, child.getBoundingBox())) {
                        attach(child, h);
                        // Only kin the level accepts are saved. Refused ones leave LIVE.
                        if (level.addFreshEntity(child)) save(level, LIVE.get(child.getUUID()));
                        else LIVE.remove(child.getUUID());
                    }
                }
            }
        }
        return mob;
    }

    /**
     * The distance is measured in scene space, and exactly 24 blocks still counts as near.
     */
    private static boolean awayFromPlayers(ServerLevel level, HugeWorldRuntime.Habitat h, BlockPos source) {
        Vector3d p = h.frame().bodyToScene(h.bodyPoint(source));
        for (ServerPlayer player : level.players()) {
            if (player.isSpectator()) continue;
            if (player.distanceToSqr(p.x, p.y, p.z) <= 24 * 24) return false;
        }
        return true;
    }

    /**
     * Up to six columns 32 to 80 blocks out, each scanned down from 48 above to 64 below. Fluid
     * ends a column. At the first solid floor, the feet must be exposed yet have zero sky and
     * block light, with passable feet and head, or the whole column is abandoned.
     */
    private static BlockPos nightSurfaceSite(ServerLevel level, HugeWorldRuntime.Habitat h, HabitatSpawnView view, BlockPos origin) {
        for (int attempt = 0; attempt < 6; attempt++) {
            double angle = level.random.nextDouble() * Math.PI * 2;
            double distance = 32 + level.random.nextInt(49);
            int x = origin.getX() + (int) (Math.cos(angle) * distance);
            int z = origin.getZ() + (int) (Math.sin(angle) * distance);
            for (int y = origin.getY() + 48; y >= origin.getY() - 64; y--) {
                BlockPos floor = new BlockPos(x, y, z);
                if (!h.loaded(floor)) continue;
                var state = level.getBlockState(h.plot(floor));
                if (!state.getFluidState().isEmpty()) break;
                if (state.getCollisionShape(level, h.plot(floor)).isEmpty()) continue;
                BlockPos feet = floor.above(); BlockPos head = feet.above();
                if (!h.loaded(feet) || !h.loaded(head) || !awayFromPlayers(level, h, feet)
                    || !view.exposed(feet) || view.sky(feet) > 0
                    || level.getBrightness(LightLayer.BLOCK, h.plot(feet)) > 0
                    || !level.getBlockState(h.plot(feet)).getCollisionShape(level, h.plot(feet)).isEmpty()
                    || !level.getBlockState(h.plot(head)).getCollisionShape(level, h.plot(head)).isEmpty()) break;
                return feet;
            }
        }
        return null;
    }

    /**
     * Up to 24 random offsets within 48 blocks horizontally and 16 vertically. The feet and head
     * must be passable and dry, with a floor top of at least 0.875 and zero block and sky light at
     * the feet.
     */
    private static BlockPos darkMonsterSite(ServerLevel level, HugeWorldRuntime.Habitat h, BlockPos origin) {
        var view = new HabitatSpawnView(level, h).view();
        for (int attempt = 0; attempt < 24; attempt++) {
            int dx = level.random.nextInt(97) - 48;
            int dz = level.random.nextInt(97) - 48;
            int dy = level.random.nextInt(33) - 16;
            BlockPos feet = origin.offset(dx, dy, dz);
            BlockPos head = feet.above();
            BlockPos floor = feet.below();
            if (!h.loaded(floor) || !h.loaded(feet) || !h.loaded(head)
                || !awayFromPlayers(level, h, feet)
                || !view.getBlockState(feet).getCollisionShape(view, feet).isEmpty()
                || !view.getBlockState(head).getCollisionShape(view, head).isEmpty()
                || !view.getFluidState(feet).isEmpty()) continue;
            VoxelShape support = view.getBlockState(floor).getCollisionShape(view, floor);
            // Needs a solid floor and neither block nor sky light at the feet.
            if (!support.isEmpty() && support.max(Direction.Axis.Y) >= 0.875
                && view.getBrightness(LightLayer.BLOCK, feet) <= 0
                && view.getBrightness(LightLayer.SKY, feet) <= 0) return feet;
        }
        return null;
    }

    /**
     * True while fewer than six live aliens share the habitat. The limit stops the count once six
     * are found.
     */
    private static boolean alienCapacity(HugeWorldRuntime.Habitat h) {
        return LIVE.values().stream().filter(l -> l.habitat.id().equals(h.id()) && l.mob.isAlive()
            && l.mob instanceof ProceduralAlienEntity).limit(6).count() < 6;
    }

    /**
     * End habitats accept aliens, the dragon, shulkers and types native to the END layer. A null
     * type and star planets are refused.
     */
    private static boolean endResident(RegistryAccess access, int planet, EntityType<?> type) {
        return !star(planet) && type != null
            && (type == ModEntities.PROCEDURAL_ALIEN.get() || type == EntityType.ENDER_DRAGON
                || type == EntityType.SHULKER
                || WorldFauna.nativeInLayer(access, planet, PlanetBiomes.Layer.END, type));
    }

    /**
     * Converts a source block through body space into a scene point.
     */
    private static Vec3 toScene(HugeWorldRuntime.Habitat h, BlockPos source) {
        Vector3d p = h.frame().bodyToScene(h.bodyPoint(source));
        return new Vec3(p.x, p.y, p.z);
    }

    /**
     * Saves every live mob that belongs to the stopping server while the levels still exist.
     */
    @SubscribeEvent public static void stop(ServerStoppingEvent event) {
        for (Live live : LIVE.values()) if (live.mob.level() instanceof ServerLevel l && l.getServer() == event.getServer()) save(l, live);
    }

    /**
     * Clears every static table, so a later server in the same JVM starts with no stale mobs or
     * chunk data.
     */
    @SubscribeEvent public static void stopped(ServerStoppedEvent event) {
        LIVE.clear(); spawnDiagnostics.clear(); lastNativeTicks.clear(); nativeEntityChunks.clear(); nativeDistanceManager = null; EndArena.clear();
    }

    private HugeEcology() {}
}
