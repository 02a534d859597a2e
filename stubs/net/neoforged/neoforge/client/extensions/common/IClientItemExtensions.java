// Plain stand-in for NeoForge's net.neoforged.neoforge.client.extensions.common.IClientItemExtensions: only what this project calls.
package net.neoforged.neoforge.client.extensions.common;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

/** Client-side rendering choices of an item; each default keeps the vanilla behaviour. */
public interface IClientItemExtensions {
    /** The renderer of items drawn by code; null means the vanilla one. */
    default BlockEntityWithoutLevelRenderer getCustomRenderer() { return null; }

    /** The model of the item worn as armour; by default the vanilla model. */
    default HumanoidModel<?> getHumanoidArmorModel(LivingEntity livingEntity, ItemStack itemStack, EquipmentSlot equipmentSlot, HumanoidModel<?> original) { return original; }
}
