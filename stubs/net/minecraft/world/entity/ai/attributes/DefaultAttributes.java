// Plain stand-in for Minecraft's net.minecraft.world.entity.ai.attributes.DefaultAttributes: only what this project calls.
package net.minecraft.world.entity.ai.attributes;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.core.Holder;
import net.minecraft.world.entity.EntityType;

public class DefaultAttributes {
    private static final Map<EntityType<?>, AttributeSupplier> SUPPLIERS = new HashMap<>();

    /** Called for the entries of EntityAttributeCreationEvent (NeoForge keeps them the same way). */
    public static void put(EntityType<?> type, AttributeSupplier supplier) { SUPPLIERS.put(type, supplier); }
    public static double value(EntityType<?> type, Holder<Attribute> attribute) { AttributeSupplier s = SUPPLIERS.get(type); return s == null ? attribute.value().getDefaultValue() : s.getBaseValue(attribute); }
}
