// Plain stand-in for Minecraft's net.minecraft.world.item.ArmorMaterials: only what this project calls.
package net.minecraft.world.item;

import java.util.List;
import java.util.Map;
import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;

public class ArmorMaterials {
    public static final Holder<ArmorMaterial> LEATHER = register("leather", 1, 3, 2, 1, 15, 0.0F);
    public static final Holder<ArmorMaterial> IRON = register("iron", 2, 6, 5, 2, 9, 0.0F);

    private static Holder<ArmorMaterial> register(String name, int boots, int chest, int legs, int helmet, int enchantment, float toughness) {
        // No BODY entry is given, so its defense reads 0, unlike in Minecraft.
        return Holder.direct(new ArmorMaterial(Map.of(ArmorItem.Type.BOOTS, boots, ArmorItem.Type.LEGGINGS, legs, ArmorItem.Type.CHESTPLATE, chest, ArmorItem.Type.HELMET, helmet),
                enchantment, List.of(new ArmorMaterial.Layer(ResourceLocation.withDefaultNamespace(name))), toughness, 0.0F));
    }
}
