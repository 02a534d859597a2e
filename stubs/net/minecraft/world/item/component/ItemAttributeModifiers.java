// Plain stand-in for Minecraft's net.minecraft.world.item.component.ItemAttributeModifiers: only what this project calls.
package net.minecraft.world.item.component;

import java.util.List;
import net.minecraft.core.Holder;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attribute;

public record ItemAttributeModifiers(List<Entry> modifiers) {
    public record Entry(Holder<Attribute> attribute, double amount, EquipmentSlot slot) {}
}
