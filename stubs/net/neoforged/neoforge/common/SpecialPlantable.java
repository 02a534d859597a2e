// Plain stand-in for NeoForge's net.neoforged.neoforge.common.SpecialPlantable: only what this project calls.
package net.neoforged.neoforge.common;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;

/** An item or block that plants itself in its own way rather than as a plain block item. */
public interface SpecialPlantable {
    boolean canPlacePlantAtPosition(ItemStack itemStack, LevelReader level, BlockPos pos, Direction direction);

    void spawnPlantAtPosition(ItemStack itemStack, LevelAccessor level, BlockPos pos, Direction direction);
}
