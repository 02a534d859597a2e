// Plain stand-in for Minecraft's net.minecraft.world.level.block.entity.BedBlockEntity: only what this project calls.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public class BedBlockEntity extends BlockEntity {
    /**
     * Only red and white beds are valid here; Minecraft's type covers all sixteen bed colours.
     */
    private static final BlockEntityType<BedBlockEntity> TYPE = Registry.register(BuiltInRegistries.BLOCK_ENTITY_TYPE, ResourceLocation.withDefaultNamespace("bed"), BlockEntityType.Builder.of(BedBlockEntity::new, Blocks.RED_BED, Blocks.WHITE_BED).build(null));

    public BedBlockEntity(BlockPos pos, BlockState state) { super(TYPE, pos, state); }
}
