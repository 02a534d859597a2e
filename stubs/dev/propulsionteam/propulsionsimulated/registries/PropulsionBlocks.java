// Plain stand-in for the host mod dev.propulsionteam.propulsionsimulated.registries.PropulsionBlocks: only what this project calls.
package dev.propulsionteam.propulsionsimulated.registries;

import dev.propulsionteam.propulsionsimulated.content.thruster.thruster.creative_thruster.CreativeThrusterBlock;
import dev.propulsionteam.propulsionsimulated.content.thruster.thruster.creative_thruster.CreativeThrusterBlockEntity;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;

/** The propulsion add-on's blocks with their items and block entity types, registered under the mod's id as the mod loads. */
public class PropulsionBlocks {
    public static final CreativeThrusterBlock CREATIVE_THRUSTER = Registry.register(BuiltInRegistries.BLOCK, id("creative_thruster"),
            new CreativeThrusterBlock(BlockBehaviour.Properties.of().strength(2.0F).noOcclusion()));
    public static final BlockItem CREATIVE_THRUSTER_ITEM = Registry.register(BuiltInRegistries.ITEM, id("creative_thruster"),
            new BlockItem(CREATIVE_THRUSTER, new Item.Properties()));
    public static final BlockEntityType<CreativeThrusterBlockEntity> CREATIVE_THRUSTER_ENTITY = Registry.register(BuiltInRegistries.BLOCK_ENTITY_TYPE, id("creative_thruster"),
            BlockEntityType.Builder.<CreativeThrusterBlockEntity>of((pos, state) -> new CreativeThrusterBlockEntity(PropulsionBlocks.CREATIVE_THRUSTER_ENTITY, pos, state), CREATIVE_THRUSTER).build(null));

    private static ResourceLocation id(String path) { return ResourceLocation.fromNamespaceAndPath("createpropulsion", path); }
}
