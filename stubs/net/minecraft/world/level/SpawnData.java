// Plain stand-in for Minecraft's net.minecraft.world.level.SpawnData: only what this project calls.
package net.minecraft.world.level;

import java.util.Optional;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.InclusiveRange;

/** What a spawner makes next: the entity's tag (its "id" names the type) and, if set, the light its spot needs. */
public class SpawnData {
    private final CompoundTag entityToSpawn;
    private final Optional<CustomSpawnRules> customSpawnRules;

    public SpawnData() { this(new CompoundTag(), Optional.empty()); }
    public SpawnData(CompoundTag entityToSpawn, Optional<CustomSpawnRules> customSpawnRules) { this.entityToSpawn = entityToSpawn; this.customSpawnRules = customSpawnRules; }

    /** Read from a spawner's "SpawnData": "entity", and "custom_spawn_rules" with light ranges given as min_inclusive and max_inclusive. */
    public static SpawnData load(CompoundTag tag) {
        Optional<CustomSpawnRules> rules = Optional.empty();
        if (tag.contains("custom_spawn_rules")) {
            CompoundTag r = tag.getCompound("custom_spawn_rules");
            rules = Optional.of(new CustomSpawnRules(range(r.getCompound("block_light_limit")), range(r.getCompound("sky_light_limit"))));
        }
        return new SpawnData(tag.getCompound("entity"), rules);
    }
    /**
     * No check that limits lie in 0 to 15 here; Minecraft rejects values outside that range.
     */
    private static InclusiveRange<Integer> range(CompoundTag tag) { return new InclusiveRange<>(tag.contains("min_inclusive") ? tag.getInt("min_inclusive") : 0, tag.contains("max_inclusive") ? tag.getInt("max_inclusive") : 15); }

    public CompoundTag getEntityToSpawn() { return entityToSpawn; }
    public Optional<CustomSpawnRules> getCustomSpawnRules() { return customSpawnRules; }

    public record CustomSpawnRules(InclusiveRange<Integer> blockLightLimit, InclusiveRange<Integer> skyLightLimit) {
        /** Whether the block and sky light at the spot lie within the limits. */
        public boolean isValidPosition(BlockPos pos, ServerLevel level) {
            return blockLightLimit.isValueInRange(level.getBrightness(LightLayer.BLOCK, pos)) && skyLightLimit.isValueInRange(level.getBrightness(LightLayer.SKY, pos));
        }
    }
}
