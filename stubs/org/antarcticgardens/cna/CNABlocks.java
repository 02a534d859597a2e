// Plain stand-in for the host mod org.antarcticgardens.cna.CNABlocks: only what this project calls.
package org.antarcticgardens.cna;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import org.antarcticgardens.cna.content.electricity.connector.ElectricalConnectorBlock;
import org.antarcticgardens.cna.content.electricity.connector.ElectricalConnectorBlockEntity;

/** CNA's blocks with their items and block entity types, registered under the mod's id as the mod loads. */
public class CNABlocks {
    /**
     * Registers straight into the built-in registries as this class loads, whereas CNA registers
     * its blocks through Create's Registrate during the registry events.
     */
    public static final ElectricalConnectorBlock ELECTRICAL_CONNECTOR = Registry.register(BuiltInRegistries.BLOCK, id("electrical_connector"),
            new ElectricalConnectorBlock(BlockBehaviour.Properties.of().strength(0.5F).noOcclusion()));
    public static final BlockItem ELECTRICAL_CONNECTOR_ITEM = Registry.register(BuiltInRegistries.ITEM, id("electrical_connector"),
            new BlockItem(ELECTRICAL_CONNECTOR, new Item.Properties()));
    public static final BlockEntityType<ElectricalConnectorBlockEntity> ELECTRICAL_CONNECTOR_ENTITY = Registry.register(BuiltInRegistries.BLOCK_ENTITY_TYPE, id("electrical_connector"),
            BlockEntityType.Builder.<ElectricalConnectorBlockEntity>of((pos, state) -> new ElectricalConnectorBlockEntity(CNABlocks.ELECTRICAL_CONNECTOR_ENTITY, pos, state), ELECTRICAL_CONNECTOR).build(null));

    private static ResourceLocation id(String path) { return ResourceLocation.fromNamespaceAndPath("create_new_age", path); }
}
