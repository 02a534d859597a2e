// Plain stand-in for the host mod dev.simulated_team.simulated.index.SimBlocks: only what this project calls.
package dev.simulated_team.simulated.index;

import dev.simulated_team.simulated.content.blocks.physics_assembler.PhysicsAssemblerBlock;
import dev.simulated_team.simulated.content.blocks.physics_assembler.PhysicsAssemblerBlockEntity;
import dev.simulated_team.simulated.content.blocks.swivel_bearing.SwivelBearingBlock;
import dev.simulated_team.simulated.content.blocks.swivel_bearing.SwivelBearingBlockEntity;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;

/** Simulated's blocks with their items and block entity types, registered under the mod's id as the mod loads. */
public class SimBlocks {
    public static final PhysicsAssemblerBlock PHYSICS_ASSEMBLER = Registry.register(BuiltInRegistries.BLOCK, id("physics_assembler"),
            new PhysicsAssemblerBlock(BlockBehaviour.Properties.of().strength(2.0F)));
    public static final BlockItem PHYSICS_ASSEMBLER_ITEM = Registry.register(BuiltInRegistries.ITEM, id("physics_assembler"),
            new BlockItem(PHYSICS_ASSEMBLER, new Item.Properties()));
    public static final BlockEntityType<PhysicsAssemblerBlockEntity> PHYSICS_ASSEMBLER_ENTITY = Registry.register(BuiltInRegistries.BLOCK_ENTITY_TYPE, id("physics_assembler"),
            BlockEntityType.Builder.<PhysicsAssemblerBlockEntity>of((pos, state) -> new PhysicsAssemblerBlockEntity(SimBlocks.PHYSICS_ASSEMBLER_ENTITY, pos, state), PHYSICS_ASSEMBLER).build(null));
    public static final SwivelBearingBlock SWIVEL_BEARING = Registry.register(BuiltInRegistries.BLOCK, id("swivel_bearing"),
            new SwivelBearingBlock(BlockBehaviour.Properties.of().strength(2.0F).noOcclusion()));
    public static final BlockItem SWIVEL_BEARING_ITEM = Registry.register(BuiltInRegistries.ITEM, id("swivel_bearing"),
            new BlockItem(SWIVEL_BEARING, new Item.Properties()));
    public static final BlockEntityType<SwivelBearingBlockEntity> SWIVEL_BEARING_ENTITY = Registry.register(BuiltInRegistries.BLOCK_ENTITY_TYPE, id("swivel_bearing"),
            BlockEntityType.Builder.<SwivelBearingBlockEntity>of((pos, state) -> new SwivelBearingBlockEntity(SimBlocks.SWIVEL_BEARING_ENTITY, pos, state), SWIVEL_BEARING).build(null));

    private static ResourceLocation id(String path) { return ResourceLocation.fromNamespaceAndPath("simulated", path); }
}
