/*
 * Self-test for village capture that stops with an IllegalStateException at the first failed
 * check. For each of five village biomes and each rotation, run builds a start from three villager
 * templates (unemployed, nitwit, baby) and serializes it into a page tag shaped the way
 * VillageResidents.capture reads it. It then compares the HugeEcology store before and after the
 * capture. It also checks protection, baby age, nitwit profession, no duplicates on recapture, no
 * revival after removal and survival of identities through save and load. live then checks that a
 * captured villager is restored into a loaded habitat at scene coordinates, and afterwards undoes
 * its block and entity changes.
 */
package com.obrolio.stellarascent.world.huge;

import com.obrolio.stellarascent.StellarAscent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.PoolElementStructurePiece;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.levelgen.structure.pieces.PiecesContainer;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceSerializationContext;
import net.minecraft.world.level.levelgen.structure.pools.SinglePoolElement;
import net.minecraft.world.level.levelgen.structure.pools.StructurePoolElement;
import net.minecraft.world.level.levelgen.structure.pools.StructureTemplatePool;
import net.minecraft.world.level.levelgen.structure.templatesystem.LiquidSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3d;

public final class VillageResidentsValidation {
    public static void run(ServerLevel level) {
        HugeEcology.Store store = HugeEcology.Store.get(level);
        int villages = 0;
        int residents = 0;
        for (String biome : List.of("plains", "desert", "savanna", "snowy", "taiga")) {
            for (Rotation rotation : Rotation.values()) {
                StructureTemplateManager manager = level.getServer().getStructureManager();
                ArrayList<StructurePiece> pieces = new ArrayList<>();
                // Each layout gets its own 128-block band, e.g. layout 3 starts at x = 16384, so
                // its chunk x is 1024 and its address differs from every earlier layout's;
                // otherwise the per-level scanned set would skip it.
                int offset = 16_000 + villages * 128;
                for (String life : List.of("unemployed", "nitwit", "baby")) {
                    SinglePoolElement element = (SinglePoolElement) StructurePoolElement
                            .single("minecraft:village/" + biome + "/villagers/" + life)
                            .apply(StructureTemplatePool.Projection.RIGID);
                    // The three pieces sit 8 blocks apart along x at a fixed y and z.
                    BlockPos at = new BlockPos(offset + pieces.size() * 8, 74, 16_000);
                    pieces.add(new PoolElementStructurePiece(manager, element, at, 0, rotation,
                            element.getBoundingBox(manager, at, rotation),
                            LiquidSettings.APPLY_WATERLOGGING));
                }
                String key = "minecraft:village_" + biome;
                Structure type = level.registryAccess().registryOrThrow(Registries.STRUCTURE)
                        .get(ResourceLocation.parse(key));
                // Chunk x (offset >> 4) and z 1000 match the PageKey passed to capture below, e.g.
                // offset 16000 gives chunk 1000.
                StructureStart start = new StructureStart(type, new ChunkPos(offset >> 4, 1000),
                        0, new PiecesContainer(pieces));
                CompoundTag page = new CompoundTag();
                CompoundTag structures = new CompoundTag();
                CompoundTag starts = new CompoundTag();
                starts.put(key, start.createTag(
                        StructurePieceSerializationContext.fromLevel(level), start.getChunkPos()));
                structures.put("starts", starts);
                page.put("Structures", structures);
                // Snapshot of known identities; the set difference after capture is exactly what
                // this layout added.
                HashSet<UUID> prior = new HashSet<>(store.generated);
                VillageResidents.capture(level, new PageKey(
                        0L, CubeSurface.Face.TOP, offset >> 4, 1000L, 0L), page);
                HashSet<UUID> added = new HashSet<>(store.generated);
                added.removeAll(prior);
                // One new identity is expected for each of the three templates.
                check(added.size() == 3, "Village lost inhabitants: " + biome
                        + " " + rotation + " count=" + added.size());
                residents += added.size();
                for (UUID id : added) {
                    CompoundTag data = store.creatures.get(id);
                    // Every new record must be marked Protected and hold a villager entity tag.
                    check(data != null && data.getBoolean("Protected"),
                            "Villager subject to natural population cap");
                    check(data.getCompound("Entity").getString("id")
                            .equals("minecraft:villager"), "Wrong village inhabitant");
                }
                // At least one record must keep a negative Age (the baby), and at least one must
                // keep the nitwit profession.
                check(added.stream().map(store.creatures::get)
                        .anyMatch(t -> t.getCompound("Entity").getInt("Age") < 0),
                        "Baby villager lost age");
                check(added.stream().map(store.creatures::get)
                        .anyMatch(t -> t.getCompound("Entity").getCompound("VillagerData")
                                .getString("profession").equals("minecraft:nitwit")),
                        "Nitwit lost profession");
                // A second capture of the same start must add nothing, because every resident's
                // identity is already known.
                check(VillageResidents.capture(level, CubeSurface.Face.TOP, start, key) == 0,
                        "Template capture duplicated villagers");
                // After one resident is removed, recapturing must neither count it nor recreate
                // its record.
                UUID dead = added.iterator().next();
                store.remove(dead);
                check(VillageResidents.capture(level, CubeSurface.Face.TOP, start, key) == 0
                        && !store.creatures.containsKey(dead),
                        "Dead villager returned after reload");
                // Save and load round trip: every added identity, the removed one included, must
                // stay in generated while the removed creature stays absent.
                HugeEcology.Store saved = HugeEcology.Store.load(
                        store.save(new CompoundTag(), level.registryAccess()),
                        level.registryAccess());
                check(saved.generated.containsAll(added)
                        && !saved.creatures.containsKey(dead),
                        "Village identities lost on save");
                // Drops this layout's records before the next layout takes its snapshot.
                added.forEach(store::remove);
                villages++;
            }
        }
        live(level);
        StellarAscent.LOGGER.info("VILLAGE RESIDENTS PASSED: {} biome/rotation layouts, "
                + "{} native villagers including babies/nitwits, cached page recovery, "
                + "protected persistence, live scene restoration, no duplicates or resurrected villagers",
                villages, residents);
    }

    private static void live(ServerLevel level) {
        // Needs at least one player online; getFirst throws on an empty list.
        ServerPlayer player = level.players().getFirst();
        HugeWorldRuntime.Habitat h = HugeWorldRuntime.habitat(player);
        BlockPos at = h.source(player.position()).east(3);
        // The habitat must have the target block and the blocks just below and above it loaded.
        check(h.loaded(at) && h.loaded(at.below()) && h.loaded(at.above()),
                "Village scene fixture must use loaded terrain");
        // Original states of the four plots from one below to two above are kept so finally can
        // restore them; the lowest becomes stone as a floor, the rest air.
        HashMap<BlockPos, BlockState> old = new HashMap<>();
        for (int y = -1; y < 3; y++) {
            BlockPos plot = h.plot(at.above(y));
            old.put(plot, level.getBlockState(plot));
            level.setBlock(plot, (y == -1 ? Blocks.STONE : Blocks.AIR).defaultBlockState(), 3);
        }
        Villager mob = EntityType.VILLAGER.create(level);
        mob.moveTo(at.getX() + 0.5, at.getY(), at.getZ() + 0.5);
        // The UUID is computed from the same face and position the mob has when captured, and the
        // restored entity is looked up under it.
        UUID id = VillageResidents.identity(h.frame().patch().face(), mob);
        try {
            check(HugeEcology.captureVillageMob(level, h.frame().patch().face(), mob),
                    "Village resident was not captured");
            // Up to eight restore passes, stopping as soon as the entity exists.
            for (int attempt = 0; attempt < 8 && level.getEntity(id) == null; attempt++) {
                HugeEcology.restore(level, List.of(h));
            }
            check(level.getEntity(id) instanceof Villager, "Stored village inhabitant never entered the live planet");
            Entity restored = level.getEntity(id);
            // The restored villager must be within one block (squared distance under 1) of the
            // scene point for the fixture position.
            Vector3d scene = h.frame().bodyToScene(h.bodyPoint(at));
            check(restored.position().distanceToSqr(new Vec3(scene.x, scene.y, scene.z)) < 1,
                    "Villager appeared in storage coordinates");
        } finally {
            // Cleanup runs even when a check throws: it discards the live entity, drops the stored
            // record and puts the saved blocks back.
            Entity entity = level.getEntity(id);
            if (entity != null) entity.discard();
            HugeEcology.Store.get(level).remove(id);
            old.forEach((p, s) -> level.setBlock(p, s, 3));
        }
    }

    private static void check(boolean value, String message) {
        if (!value) throw new IllegalStateException(message);
    }

    private VillageResidentsValidation() {
    }
}
