// Plain stand-in for Minecraft's net.minecraft.world.level.block.entity.SpawnerBlockEntity: only what this project calls.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.BaseSpawner;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public class SpawnerBlockEntity extends BlockEntity {
    private static final BlockEntityType<SpawnerBlockEntity> TYPE = Registry.register(BuiltInRegistries.BLOCK_ENTITY_TYPE, ResourceLocation.withDefaultNamespace("mob_spawner"), BlockEntityType.Builder.of(SpawnerBlockEntity::new, Blocks.SPAWNER).build(null));
    /**
     * Spawner data is neither saved nor loaded with this entity here, unlike Minecraft.
     */
    private final BaseSpawner spawner = new BaseSpawner();

    public SpawnerBlockEntity(BlockPos pos, BlockState state) { super(TYPE, pos, state); }

    public BaseSpawner getSpawner() { return spawner; }
}
