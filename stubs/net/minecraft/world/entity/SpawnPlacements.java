// Plain stand-in for Minecraft's net.minecraft.world.entity.SpawnPlacements: only what this project calls.
package net.minecraft.world.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ServerLevelAccessor;

public final class SpawnPlacements {
    private static final SpawnPlacementType ON_GROUND = (level, pos, type) -> level.getBlockState(pos).isAir() && !level.getBlockState(pos.below()).isAir();
    private static final SpawnPlacementType IN_WATER = (level, pos, type) -> !level.getFluidState(pos).isEmpty();

    private SpawnPlacements() {}
    public static SpawnPlacementType getPlacementType(EntityType<?> type) {
        MobCategory c = type.getCategory();
        return c == MobCategory.WATER_AMBIENT || c == MobCategory.WATER_CREATURE || c == MobCategory.UNDERGROUND_WATER_CREATURE || c == MobCategory.AXOLOTLS ? IN_WATER : ON_GROUND;
    }
    public static <T extends Entity> boolean checkSpawnRules(EntityType<T> type, ServerLevelAccessor level, MobSpawnType reason, BlockPos pos, RandomSource random) { return true; }
}
