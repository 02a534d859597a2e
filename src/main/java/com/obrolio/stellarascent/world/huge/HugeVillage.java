/*
 * Answers, for a scene position, whether a village is nearby: null when the huge format is off,
 * false without a nearby habitat or when that habitat's spawn profile disallows raids, otherwise a
 * computed answer. The answer is true when a villager within 48 blocks has a loaded bed as its
 * HOME memory or a bed in a box around its feet. Answers are cached per habitat and 8-block source
 * cell for up to 20 ticks in a map capped at 512 entries.
 */
package com.obrolio.stellarascent.world.huge;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.phys.Vec3;

/** Checks nearby villagers' home memory and surrounding beds in the habitat source, cached per 8-block cell. */
public final class HugeVillage {
    /**
     * Coordinates are source coordinates shifted right by 3; the arithmetic shift floors, so x 17
     * gives 2 and x -1 gives -1.
     */
    private record Key(UUID frame, int x, int y, int z) {}
    private record Result(long tick, boolean value) {}
    private static final Map<Key, Result> cache = new LinkedHashMap<>();

    public static Boolean at(ServerLevel level, BlockPos scene) {
        if (!HugeWorldFormat.enabled(level)) return null;
        HugeWorldRuntime.Habitat habitat = HugeEcology.near(level, Vec3.atCenterOf(scene));
        if (habitat == null) return false;
        if (!HugeSpecialSpawns.profile(habitat, level).raids()) return false;
        BlockPos source = habitat.source(Vec3.atCenterOf(scene));
        Key key = new Key(habitat.id(), source.getX() >> 3, source.getY() >> 3, source.getZ() >> 3);
        Result prev = cache.get(key);
        long tick = level.getGameTime();
        // A cached answer is reused only if it was stamped at or before the current tick and less
        // than 20 ticks ago; anything else is recomputed.
        if (prev != null && tick >= prev.tick && tick - prev.tick < 20) return prev.value;
        boolean village = false;
        for (Mob mob : HugeEcology.residents(habitat)) {
            // Compares squared distances, so 48 * 48 = 2304 stands for 48 blocks in scene
            // coordinates.
            if (mob instanceof Villager && mob.distanceToSqr(Vec3.atCenterOf(scene)) < 48.0 * 48.0) {
                BlockPos feet = habitat.source(mob.position());
                Optional<GlobalPos> home = mob.getBrain().getMemory(MemoryModuleType.HOME);
                if (home.isPresent()) {
                    BlockPos bed = home.get().pos();
                    if (level.isLoaded(bed) && level.getBlockState(bed).getBlock() instanceof BedBlock) { village = true; break; }
                }
                // Scans a 17 by 7 by 17 box of source positions around the villager, reading each
                // loaded one through its plot position.
                for (BlockPos at : BlockPos.betweenClosed(feet.offset(-8, -3, -8), feet.offset(8, 3, 8))) {
                    // This break only leaves the box scan; the check below stops the resident
                    // loop.
                    if (habitat.loaded(at) && level.getBlockState(habitat.plot(at)).getBlock() instanceof BedBlock) { village = true; break; }
                }
            }
            if (village) break;
        }
        cache.put(key, new Result(tick, village));
        // LinkedHashMap keeps insertion order, so the first key is the oldest inserted; re-putting
        // an existing key keeps its old place.
        if (cache.size() > 512) cache.remove(cache.keySet().iterator().next());
        return village;
    }

    private HugeVillage() {
    }
}
