// Plain stand-in for Minecraft's net.minecraft.client.renderer.block.model.ItemOverrides: only what this project calls.
package net.minecraft.client.renderer.block.model;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

/** A model's item overrides; with none loaded the model itself is the answer. */
public class ItemOverrides {
    public static final ItemOverrides EMPTY = new ItemOverrides();

    /**
     * Always returns the model itself, unlike Minecraft, which can return a matching override's
     * model.
     */
    public BakedModel resolve(BakedModel model, ItemStack stack, ClientLevel level, LivingEntity entity, int seed) { return model; }
}
