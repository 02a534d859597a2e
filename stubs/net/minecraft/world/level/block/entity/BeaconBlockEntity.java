// Plain stand-in for Minecraft's net.minecraft.world.level.block.entity.BeaconBlockEntity: only what this project calls.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public class BeaconBlockEntity extends BlockEntity {
    private static final BlockEntityType<BeaconBlockEntity> TYPE = Registry.register(BuiltInRegistries.BLOCK_ENTITY_TYPE, ResourceLocation.withDefaultNamespace("beacon"), BlockEntityType.Builder.of(BeaconBlockEntity::new, Blocks.BEACON).build(null));

    /**
     * No beam, levels or effects are held here, unlike Minecraft's beacon entity.
     */
    public BeaconBlockEntity(BlockPos pos, BlockState state) { super(TYPE, pos, state); }
}
