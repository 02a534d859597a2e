/*
 * Checks, against a live server level, that non-vanilla structure sets can be chosen on planets
 * and that an optional boss mod's template mobs and spawners behave correctly inside huge-world
 * habitats. run first requires every non-minecraft structure set to be selectable. If the
 * dragon_tower set is registered, it then spawns each mob from six boss templates and passes it
 * through HugeEcology capture, store removal and a save/reload round trip, and finally calls
 * encounter. encounter injects a structure site into the player's habitat page metadata, ticks the
 * tower and kraken spawner block entities reflectively, and restores block, game mode, difficulty
 * and metadata in finally. Each failed expectation throws IllegalStateException through check.
 */
package com.obrolio.stellarascent.world.huge;

import com.obrolio.stellarascent.StellarAscent;
import com.obrolio.stellarascent.universe.UniverseCatalog;
import com.obrolio.stellarascent.universe.UniverseRegistry;

import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntArrayTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.FixedBiomeSource;
import net.minecraft.world.level.levelgen.structure.StructureSet;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

/** Real optional-mod fixture for boss structures and their resident creatures. */
public final class ModdedStructureValidation {
    private ModdedStructureValidation() {
    }

    /**
     * Requires the system property stellarascent.hugeClientUniversalGenetics to be true; otherwise
     * it throws before reading the level.
     */
    public static void run(ServerPlayer player) {
        if (!Boolean.getBoolean("stellarascent.hugeClientUniversalGenetics")) {
            throw new IllegalStateException("Fixture disabled");
        }
        ServerLevel level = player.serverLevel();
        var sets = level.registryAccess().registryOrThrow(Registries.STRUCTURE_SET);
        int optionalSets = 0;
        // For each non-vanilla structure set, the first biome of any of its structures becomes a
        // single-biome source, and PlanetStructures.select must include the set for at least one
        // attempt value.
        for (Holder.Reference<StructureSet> entry : sets.holders().toList()) {
            if (entry.key().location().getNamespace().equals("minecraft")) continue;
            var biome = entry.value().structures().stream()
                    .flatMap(structure -> structure.structure().value().biomes().stream())
                    .findFirst();
            // Sets whose structures declare no biomes are skipped and are not counted in
            // optionalSets.
            if (biome.isEmpty()) continue;
            var source = new FixedBiomeSource(biome.get());
            boolean eligible = false;
            // Attempt values 0 through 127 go in as select's third argument, and the loop stops at
            // the first selection containing this key, so there are at most 128 calls.
            for (int attempt = 0; attempt < 128 && !eligible; attempt++) {
                eligible = PlanetStructures.select(sets.asLookup(), source, attempt, 0, false)
                        .get(entry.key()).isPresent();
            }
            check(eligible, "Optional structure never eligible on another planet: " + entry.key().location());
            optionalSets++;
        }

        // The presence of this structure set alone decides whether the boss checks and encounter
        // run.
        boolean bossMod = sets.containsKey(ResourceLocation.parse("block_factorys_bosses:dragon_tower"));
        int bossResidents = 0;
        if (bossMod) {
            // Takes the first registry entry with a nonzero planet whose kind is PLANET or MOON;
            // orElseThrow fails the run if there is none. Its planet id is the off-world target
            // for every capture below.
            int hostile = UniverseRegistry.entries().stream()
                    .filter(entry -> entry.planet() != 0
                            && (entry.spec().kind() == UniverseCatalog.Kind.PLANET
                            || entry.spec().kind() == UniverseCatalog.Kind.MOON))
                    .findFirst().orElseThrow().planet();
            // The private createEntityIgnoreException is found by name among StructureTemplate's
            // declared methods and invoked statically with the level and a tag, yielding
            // Optional<Entity>.
            Method create = java.util.Arrays.stream(StructureTemplate.class.getDeclaredMethods())
                    .filter(method -> method.getName().equals("createEntityIgnoreException"))
                    .findFirst().orElseThrow();
            create.setAccessible(true);
            var store = HugeEcology.Store.get(level);
            // Snapshot of the generated-UUID set; the outer finally keeps only these UUIDs, so
            // those added by this run are dropped again and the store is marked dirty.
            var generatedBefore = new java.util.HashSet<>(store.generated);
            var discovered = new java.util.HashSet<String>();
            try {
                for (String site : List.of("sandworm_nest", "yeti_arena", "underworld_arena_1",
                        "dragon_tower1", "dragon_tower2", "kraken_ship_back")) {
                    StructureTemplate template = level.getServer().getStructureManager().getOrCreate(
                            ResourceLocation.parse("block_factorys_bosses:" + site));
                    for (StructureTemplate.StructureEntityInfo candidate
                            : ((com.obrolio.stellarascent.mixin.StructureEntitiesAccess) template)
                                    .stellarAscent$entities()) {
                        // The tag is copied so the template itself is left unchanged, and its UUID
                        // is removed so each spawn gets a fresh id instead of reusing the stored
                        // one.
                        CompoundTag native$ = candidate.nbt.copy();
                        native$.remove("UUID");
                        @SuppressWarnings("unchecked")
                        Optional<Entity> spawned = (Optional<Entity>) create.invoke(null, level, native$);
                        // Entities that are not mobs are discarded at once and skipped, so they
                        // count toward neither bossResidents nor discovered.
                        if (spawned.isEmpty() || !(spawned.get() instanceof Mob mob)) {
                            if (spawned.isPresent()) spawned.get().discard();
                            continue;
                        }
                        try {
                            check(mob.getPersistentData().getBoolean("StellarStructureResident"),
                                    "Template provenance missing: " + native$.getString("id"));
                            // Each resident is placed 4 blocks further along x from 16000; for
                            // example the third one (bossResidents 2) goes to x 16008.
                            mob.setPos(16_000 + bossResidents * 4, 85, 16_000);
                            // Sites whose name starts with underworld use the nether layer; all
                            // others use surface.
                            String layer = site.startsWith("underworld") ? "nether" : "surface";
                            // bossResidents modulo 6 cycles through the first six Face constants,
                            // so six successful residents use six different faces.
                            var face = CubeSurface.Face.values()[bossResidents % 6];
                            // The first capture must succeed, and the stored record must name the
                            // hostile planet, be marked protected and keep the template tag's
                            // entity id.
                            check(HugeEcology.captureStructureMob(level, hostile, face, layer, mob),
                                    "Off-world template occupant lost");
                            java.util.UUID uuid = mob.getUUID();
                            CompoundTag stored = store.creatures.get(uuid);
                            check(stored != null && stored.getInt("Planet") == hostile
                                            && stored.getBoolean("Protected"),
                                    "Resident lost planet/protection");
                            check(stored.getCompound("Entity").getString("id").equals(native$.getString("id")),
                                    "Native mob replaced");
                            discovered.add(native$.getString("id"));
                            // A second capture of the same mob must be refused, and after
                            // store.remove it must still be refused and absent from creatures, so
                            // removal leaves the UUID recorded as generated.
                            check(!HugeEcology.captureStructureMob(level, hostile, face, layer, mob),
                                    "Paging duplicated a structure occupant");
                            store.remove(uuid);
                            check(!HugeEcology.captureStructureMob(level, hostile, face, layer, mob)
                                    && !store.creatures.containsKey(uuid), "Defeated boss resurrected");
                            // Round-trips the store through save and load; the UUID must stay in
                            // generated while staying out of creatures.
                            var reloaded = HugeEcology.Store.load(store.save(new CompoundTag(),
                                    level.registryAccess()), level.registryAccess());
                            check(reloaded.generated.contains(uuid)
                                            && !reloaded.creatures.containsKey(uuid),
                                    "Encounter history lost on save/reload");
                            bossResidents++;
                        } finally {
                            // Each spawned mob is discarded whether or not its checks pass.
                            mob.discard();
                        }
                    }
                }
            } catch (ReflectiveOperationException invalid) {
                // Reflection failures are rethrown unchecked, and the finally below still restores
                // the generated set.
                throw new IllegalStateException(invalid);
            } finally {
                store.generated.retainAll(generatedBefore);
                store.setDirty();
            }
            // Only these three ids are required, so the templates may also hold other mobs.
            check(discovered.containsAll(Set.of("block_factorys_bosses:yeti",
                            "block_factorys_bosses:sandworm",
                            "block_factorys_bosses:underworld_knight")),
                    "Boss templates lost native bosses: " + discovered);
            encounter(player);
        } else {
            StellarAscent.LOGGER.info("OPTIONAL BOSS MOD ABSENCE PASSED: Bosses' Rise absent; generic structure registry and genetics remain active");
        }
        StellarAscent.LOGGER.info("MODDED STRUCTURES PASSED: {} optional registry structure sets eligible, {} actual template mobs preserved off-world, six faces, surface/Nether, native NBT, no duplicates or resurrected bosses; optional Bosses' Rise={}",
                optionalSets, bossResidents, bossMod);
    }

    /**
     * Needs the player to be inside a habitat whose page, three blocks east of the player's source
     * position, is loaded.
     */
    public static void encounter(ServerPlayer player) {
        ServerLevel level = player.serverLevel();
        var habitat = HugeWorldRuntime.habitat(player);
        check(habitat != null, "Missing native scene");
        var source = habitat.source(player.position()).east(3);
        check(habitat.loaded(source), "Encounter page not resident");
        var plot = habitat.plot(source);
        var original = level.getBlockState(plot);
        var spawnerId = ResourceLocation.parse("block_factorys_bosses:boss_spawner");
        GameType gameMode = player.gameMode.getGameModeForPlayer();
        net.minecraft.world.Difficulty difficulty = level.getDifficulty();
        CompoundTag metadata;
        try {
            // Reads the private metadata map of the habitat's NativePatchScene reflectively and
            // takes the compound for source's page; that tag is edited in place, so the scene sees
            // the injected sites.
            var field = NativePatchScene.class.getDeclaredField("metadata");
            field.setAccessible(true);
            @SuppressWarnings("unchecked")
            var metadatas = (java.util.Map<?, CompoundTag>) field.get(habitat.scene());
            metadata = metadatas.get(habitat.page(source));
        } catch (ReflectiveOperationException invalid) {
            throw new IllegalStateException(invalid);
        }
        // The previous StructureSites value is kept so finally can put it back, or remove the key
        // if there was none.
        Tag oldSites = metadata.get("StructureSites");
        ListTag sites = new ListTag();
        CompoundTag site = new CompoundTag();
        // The injected dragon_tower site starts in source's chunk, with a box 10 blocks out from
        // source on every axis; for example source (100, 64, 200) gives 90,54,190 to 110,74,210.
        site.putString("id", "block_factorys_bosses:dragon_tower");
        site.putLong("Start", new ChunkPos(source).toLong());
        site.putIntArray("Box", new int[] {source.getX() - 10, source.getY() - 10, source.getZ() - 10,
                source.getX() + 10, source.getY() + 10, source.getZ() + 10});
        sites.add(site);
        metadata.put("StructureSites", sites);
        // UUIDs of residents that already existed, so that only mobs created by these spawners are
        // checked and discarded.
        var before = new HashSet<java.util.UUID>();
        for (Mob mob : HugeEcology.residents(habitat)) before.add(mob.getUUID());
        try {
            // Survival mode and Normal difficulty are forced here, and finally puts back the saved
            // values.
            player.setGameMode(GameType.SURVIVAL);
            level.getServer().setDifficulty(net.minecraft.world.Difficulty.NORMAL, true);
            check(BuiltInRegistries.BLOCK.containsKey(spawnerId), "Native boss spawner missing");
            // Flag 3 notifies neighbours and clients. Placing the spawner block creates its block
            // entity, whose tick(Level) is then called once through reflection.
            level.setBlock(plot, BuiltInRegistries.BLOCK.get(spawnerId).defaultBlockState(), 3);
            var spawner = level.getBlockEntity(plot);
            check(spawner != null, "Native boss spawner BE missing");
            spawner.getClass().getMethod("tick", Level.class).invoke(spawner, level);
            List<Mob> visible = HugeEcology.residents(habitat).stream()
                    .filter(mob -> !before.contains(mob.getUUID())).toList();
            // At least one new resident must be an infernal_dragon, and every new resident must be
            // within 24 blocks of the player and carry the structure-resident flag.
            check(visible.stream().anyMatch(mob -> BuiltInRegistries.ENTITY_TYPE.getKey(mob.getType())
                    .toString().equals("block_factorys_bosses:infernal_dragon")),
                    "Real tower spawner did not create its native dragon");
            for (Mob mob : visible) {
                check(mob.position().distanceTo(player.position()) < 24,
                        "Boss appeared in hidden storage coordinates");
                check(mob.getPersistentData().getBoolean("StellarStructureResident"),
                        "Custom spawner lost encounter provenance");
                mob.discard();
            }
            // After one tick the spawner block must no longer be in place.
            check(!level.getBlockState(plot).is(BuiltInRegistries.BLOCK.get(spawnerId)),
                    "One-shot boss trigger not consumed");

            // A structure site's own spawn list takes precedence over the planet roster.
            site.putString("id", "block_factorys_bosses:underworld_arena");
            // The same site tag is retargeted to underworld_arena and given one piece equal to its
            // box. Because that object is held in metadata, NativeStructureSites.spawns sees it
            // and must return exactly two monster entries, all from the block_factorys_bosses
            // namespace.
            ListTag pieces = new ListTag();
            pieces.add(new IntArrayTag(site.getIntArray("Box")));
            site.put("Pieces", pieces);
            var nativeSpawns = NativeStructureSites.spawns(level, habitat, source,
                    net.minecraft.world.entity.MobCategory.MONSTER).orElseThrow();
            check(nativeSpawns.unwrap().size() == 2 && nativeSpawns.unwrap().stream()
                            .allMatch(spawn -> BuiltInRegistries.ENTITY_TYPE
                                    .getKey(spawn.type).getNamespace().equals("block_factorys_bosses")),
                    "Structure's own spawn override was replaced by the planet roster");
            // The kraken spawner's tick takes level, position and state, and its first tick must
            // fill the private pirateList with pirate UUIDs.
            var krakenId = ResourceLocation.parse("block_factorys_bosses:kraken_spawner");
            var krakenState = BuiltInRegistries.BLOCK.get(krakenId).defaultBlockState();
            level.setBlock(plot, krakenState, 3);
            var kraken = level.getBlockEntity(plot);
            check(kraken != null, "Kraken spawner missing");
            var tick = kraken.getClass().getMethod("tick", ServerLevel.class, BlockPos.class,
                    net.minecraft.world.level.block.state.BlockState.class);
            tick.invoke(kraken, level, plot, krakenState);
            var pirateField = kraken.getClass().getDeclaredField("pirateList");
            pirateField.setAccessible(true);
            var pirates = (List<?>) pirateField.get(kraken);
            check(!pirates.isEmpty(), "Native pirate encounter did not activate in scene coordinates");
            // The list is copied before iterating because the check after the loop requires each
            // kill to empty pirateList; each pirate must be a living entity tied to this plot by
            // NativeKrakenEncounter.spawner.
            for (Object uuid : List.copyOf(pirates)) {
                Entity pirate = level.getEntity((java.util.UUID) uuid);
                check(pirate instanceof LivingEntity,
                        "Pirate not published in the native scene");
                check(NativeKrakenEncounter.spawner(level, pirate).equals(plot),
                        "Pirate lost its original ship spawner");
                ((LivingEntity) pirate).hurt(level.damageSources().genericKill(), Float.MAX_VALUE);
            }
            check(pirates.isEmpty(), "Actual pirate deaths did not unlock the Kraken");
            // A second tick after the pirates die must produce a kraken resident whose reflective
            // getShipPosition is within 24 blocks of the player and whose persistent data holds
            // StellarEncounterShip.
            tick.invoke(kraken, level, plot, krakenState);
            Mob boss = HugeEcology.residents(habitat).stream()
                    .filter(mob -> BuiltInRegistries.ENTITY_TYPE.getKey(mob.getType())
                            .toString().equals("block_factorys_bosses:kraken"))
                    .findFirst().orElseThrow(() -> new IllegalStateException(
                            "Native Kraken stage lost its boss"));
            BlockPos anchor = (BlockPos) boss.getClass().getMethod("getShipPosition").invoke(boss);
            check(Vec3Distance(player, anchor) < 24,
                    "Kraken retained hidden-plot ship coordinates");
            check(boss.getPersistentData().contains("StellarEncounterShip"),
                    "Kraken ship anchor will not survive a planet rebase");
            StellarAscent.LOGGER.info("NATIVE KRAKEN ENCOUNTER PASSED: original pirate and boss stages, scene-space activation and ship anchor, native structure spawn overrides retained");
            // Discards every resident created since the before snapshot, including the kraken.
            for (Mob mob : HugeEcology.residents(habitat)) {
                if (!before.contains(mob.getUUID())) mob.discard();
            }
            StellarAscent.LOGGER.info("NATIVE BOSS ENCOUNTER PASSED: original Bosses' Rise tower spawner triggered by nearby player, actual native dragon in scene coordinates, original one-shot removal retained");
        } catch (ReflectiveOperationException invalid) {
            throw new IllegalStateException(invalid);
        } finally {
            // Restores the original block, game mode, difficulty and StructureSites entry even
            // when a check throws.
            level.setBlock(plot, original, 3);
            player.setGameMode(gameMode);
            level.getServer().setDifficulty(difficulty, true);
            if (oldSites == null) metadata.remove("StructureSites");
            else metadata.put("StructureSites", oldSites);
        }
    }

    /**
     * Measures from the player to the bottom centre of pos; pos (0, 64, 0) is measured at (0.5,
     * 64, 0.5).
     */
    private static double Vec3Distance(ServerPlayer player, BlockPos pos) {
        return player.position().distanceTo(net.minecraft.world.phys.Vec3.atBottomCenterOf(pos));
    }

    private static void check(boolean okay, String message) {
        if (!okay) throw new IllegalStateException(message);
    }
}
