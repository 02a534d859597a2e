// Plain stand-in for Minecraft's net.minecraft.world.item.ArmorMaterial: only what this project calls.
package net.minecraft.world.item;

import java.util.List;
import java.util.Map;
import net.minecraft.resources.ResourceLocation;

/**
 * Unlike Minecraft's record, this one holds no equip sound or repair ingredient.
 */
public record ArmorMaterial(Map<ArmorItem.Type, Integer> defense, int enchantmentValue, List<Layer> layers, float toughness, float knockbackResistance) {
    public int getDefense(ArmorItem.Type type) { return defense.getOrDefault(type, 0); }

    public static final class Layer {
        private final ResourceLocation assetName;

        public Layer(ResourceLocation assetName) { this.assetName = assetName; }
    }
}
