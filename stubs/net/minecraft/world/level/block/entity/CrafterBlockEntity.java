// Plain stand-in for Minecraft's net.minecraft.world.level.block.entity.CrafterBlockEntity: only what this project calls.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public class CrafterBlockEntity extends RandomizableContainerBlockEntity {
    private static final BlockEntityType<CrafterBlockEntity> TYPE = Registry.register(BuiltInRegistries.BLOCK_ENTITY_TYPE, ResourceLocation.withDefaultNamespace("crafter"), BlockEntityType.Builder.of(CrafterBlockEntity::new, Blocks.CRAFTER).build(null));

    /**
     * The base class opens a one-row ChestMenu for this entity, not Minecraft's crafter menu, and
     * no disabled slots are kept.
     */
    public CrafterBlockEntity(BlockPos pos, BlockState state) { super(TYPE, pos, state, 9); }

    @Override protected Component getDefaultName() { return Component.translatable("container.crafter"); }
}
