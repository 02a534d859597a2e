// Plain stand-in for Minecraft's net.minecraft.world.entity.SpawnPlacements: only what this project calls.
package net.minecraft.world.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.Difficulty;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ServerLevelAccessor;

public final class SpawnPlacements {
    private static final SpawnPlacementType ON_GROUND = (level, pos, type) -> level.getBlockState(pos).isAir() && !level.getBlockState(pos.below()).isAir();
    private static final SpawnPlacementType IN_WATER = (level, pos, type) -> !level.getFluidState(pos).isEmpty();

    private SpawnPlacements() {}
    /**
     * Picked from the category here; Minecraft registers a placement type and predicate per entity
     * type and lets an unregistered type pass.
     */
    public static SpawnPlacementType getPlacementType(EntityType<?> type) {
        MobCategory c = type.getCategory();
        return c == MobCategory.WATER_AMBIENT || c == MobCategory.WATER_CREATURE || c == MobCategory.UNDERGROUND_WATER_CREATURE || c == MobCategory.AXOLOTLS ? IN_WATER : ON_GROUND;
    }
    /**
     * The host's spawn predicates, by the category's vanilla rule: monsters need a peaceful-free
     * level and darkness (unless the spawn type ignores light), animals a grass floor and light
     * above 8, water mobs water; every kind but water mobs stands on a valid floor.
     */
    public static <T extends Entity> boolean checkSpawnRules(EntityType<T> type, ServerLevelAccessor level, MobSpawnType reason, BlockPos pos, RandomSource random) {
        if (getPlacementType(type) == IN_WATER) return level.getFluidState(pos).is(FluidTags.WATER);
        return switch (type.getCategory()) {
            case MONSTER -> level.getLevel().getDifficulty() != Difficulty.PEACEFUL
                    && (reason == MobSpawnType.TRIAL_SPAWNER || reason == MobSpawnType.SPAWNER || darkEnough(level, pos, random))
                    && validFloor(type, level, reason, pos);
            case CREATURE -> level.getBlockState(pos.below()).is(BlockTags.ANIMALS_SPAWNABLE_ON) && level.getRawBrightness(pos, 0) > 8;
            default -> validFloor(type, level, reason, pos);
        };
    }

    /** Vanilla's Monster.isDarkEnoughToSpawn: sky light under a roll of 32, block light within the dimension's limit, local light within its test. */
    private static boolean darkEnough(ServerLevelAccessor level, BlockPos pos, RandomSource random) {
        if (level.getBrightness(LightLayer.SKY, pos) > random.nextInt(32)) return false;
        DimensionType.MonsterSettings settings = level.dimensionType().monsterSettings();
        if (settings.monsterSpawnBlockLightLimit() < 15 && level.getBrightness(LightLayer.BLOCK, pos) > settings.monsterSpawnBlockLightLimit()) return false;
        return level.getMaxLocalRawBrightness(pos) <= settings.monsterSpawnLightTest(random);
    }

    /** Block.isValidSpawn's default (a sturdy top, not bright), which the barrier never allows. */
    private static boolean validFloor(EntityType<?> type, ServerLevelAccessor level, MobSpawnType reason, BlockPos pos) {
        BlockPos below = pos.below();
        BlockState floor = level.getBlockState(below);
        return reason == MobSpawnType.SPAWNER || !floor.is(Blocks.BARRIER) && floor.isFaceSturdy(level, below, Direction.UP) && floor.getLightEmission(level, below) < 14;
    }
}
