// Plain stand-in for Minecraft's net.minecraft.world.level.block.entity.TheEndPortalBlockEntity: only what this project calls.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public class TheEndPortalBlockEntity extends BlockEntity {
    private static final BlockEntityType<TheEndPortalBlockEntity> TYPE = Registry.register(BuiltInRegistries.BLOCK_ENTITY_TYPE, ResourceLocation.withDefaultNamespace("end_portal"), BlockEntityType.Builder.of(TheEndPortalBlockEntity::new, Blocks.END_PORTAL).build(null));

    public TheEndPortalBlockEntity(BlockPos pos, BlockState state) { super(TYPE, pos, state); }
}
