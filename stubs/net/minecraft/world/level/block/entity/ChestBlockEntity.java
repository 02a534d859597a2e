// Plain stand-in for Minecraft's net.minecraft.world.level.block.entity.ChestBlockEntity: only what this project calls.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public class ChestBlockEntity extends RandomizableContainerBlockEntity {
    /**
     * Trapped chests are included here, while Minecraft gives them their own trapped chest block
     * entity type.
     */
    private static final BlockEntityType<ChestBlockEntity> TYPE = Registry.register(BuiltInRegistries.BLOCK_ENTITY_TYPE, ResourceLocation.withDefaultNamespace("chest"), BlockEntityType.Builder.of(ChestBlockEntity::new, Blocks.CHEST, Blocks.TRAPPED_CHEST).build(null));

    public ChestBlockEntity(BlockPos pos, BlockState state) { super(TYPE, pos, state, 27); }

    @Override protected Component getDefaultName() { return Component.translatable("container.chest"); }
}
