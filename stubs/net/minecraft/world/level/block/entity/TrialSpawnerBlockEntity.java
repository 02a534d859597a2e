// Plain stand-in for Minecraft's net.minecraft.world.level.block.entity.TrialSpawnerBlockEntity: only what this project calls.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.trialspawner.TrialSpawner;
import net.minecraft.world.level.block.state.BlockState;

public class TrialSpawnerBlockEntity extends BlockEntity {
    private static final BlockEntityType<TrialSpawnerBlockEntity> TYPE = Registry.register(BuiltInRegistries.BLOCK_ENTITY_TYPE, ResourceLocation.withDefaultNamespace("trial_spawner"), BlockEntityType.Builder.of(TrialSpawnerBlockEntity::new, Blocks.TRIAL_SPAWNER).build(null));
    /**
     * The trial spawner's data is neither saved nor loaded with this entity here, unlike
     * Minecraft.
     */
    private final TrialSpawner trialSpawner = new TrialSpawner(this);

    public TrialSpawnerBlockEntity(BlockPos pos, BlockState state) { super(TYPE, pos, state); }

    public TrialSpawner getTrialSpawner() { return trialSpawner; }
}
