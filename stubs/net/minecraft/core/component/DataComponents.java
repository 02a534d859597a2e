// Plain stand-in for Minecraft's net.minecraft.core.component.DataComponents: only what this project calls.
package net.minecraft.core.component;

import net.minecraft.network.chat.Component;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.DyedItemColor;
import net.minecraft.world.item.component.ItemContainerContents;
import net.minecraft.world.item.component.Unbreakable;

public final class DataComponents {
    private DataComponents() {}

    public static final DataComponentType<CustomData> CUSTOM_DATA = register("custom_data");
    public static final DataComponentType<Unbreakable> UNBREAKABLE = register("unbreakable");
    public static final DataComponentType<Component> CUSTOM_NAME = register("custom_name");
    public static final DataComponentType<DyedItemColor> DYED_COLOR = register("dyed_color");
    public static final DataComponentType<FoodProperties> FOOD = register("food");
    public static final DataComponentType<ItemContainerContents> CONTAINER = register("container");
    public static final DataComponentType<CustomData> BLOCK_ENTITY_DATA = register("block_entity_data");

    /**
     * Makes a bare type with no codec and enters it in no registry, unlike the game, which
     * registers each type in BuiltInRegistries.DATA_COMPONENT_TYPE.
     */
    private static <T> DataComponentType<T> register(String name) {
        return new DataComponentType<>() {
            @Override public String toString() { return "minecraft:" + name; }
        };
    }
}
