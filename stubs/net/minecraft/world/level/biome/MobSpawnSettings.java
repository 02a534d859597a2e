// Plain stand-in for Minecraft's net.minecraft.world.level.biome.MobSpawnSettings: only what this project calls.
package net.minecraft.world.level.biome;

import java.util.Map;
import net.minecraft.util.random.WeightedEntry;
import net.minecraft.util.random.WeightedRandomList;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;

public class MobSpawnSettings {
    private final Map<MobCategory, WeightedRandomList<SpawnerData>> spawners;

    public MobSpawnSettings(Map<MobCategory, WeightedRandomList<SpawnerData>> spawners) { this.spawners = spawners; }

    public WeightedRandomList<SpawnerData> getMobs(MobCategory category) { return spawners.getOrDefault(category, WeightedRandomList.create()); }

    /** One entry of a spawn list: a type drawn by its weight, spawned in groups of minCount to maxCount. */
    public static class SpawnerData implements WeightedEntry {
        public final EntityType<?> type;
        public final int minCount;
        public final int maxCount;
        private final int weight;

        /**
         * Keeps any type; Minecraft substitutes pig for MISC-category types.
         */
        public SpawnerData(EntityType<?> type, int weight, int minCount, int maxCount) { this.type = type; this.weight = weight; this.minCount = minCount; this.maxCount = maxCount; }
        @Override public int weight() { return weight; }
    }
}
