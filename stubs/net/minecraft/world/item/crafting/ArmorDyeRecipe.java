// Plain stand-in for Minecraft's net.minecraft.world.item.crafting.ArmorDyeRecipe: only what this project calls.
package net.minecraft.world.item.crafting;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.HolderLookup;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.DyeItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.DyedItemColor;
import net.minecraft.world.level.Level;

/** One dyeable item and at least one dye anywhere in the grid. */
public class ArmorDyeRecipe implements CraftingRecipe {
    @Override public boolean matches(CraftingInput input, Level level) { return !assemble(input, null).isEmpty(); }
    @Override public ItemStack assemble(CraftingInput input, HolderLookup.Provider registries) {
        ItemStack armor = ItemStack.EMPTY;
        List<DyeItem> dyes = new ArrayList<>();
        for (int i = 0; i < input.size(); i++) {
            ItemStack s = input.getItem(i);
            if (s.isEmpty()) continue;
            // Any ArmorItem is taken as the dyed item; Minecraft takes items in the dyeable tag
            // instead.
            if (s.getItem() instanceof DyeItem dye) dyes.add(dye);
            else if (s.getItem() instanceof ArmorItem && armor.isEmpty()) armor = s;
            else return ItemStack.EMPTY;
        }
        return armor.isEmpty() || dyes.isEmpty() ? ItemStack.EMPTY : DyedItemColor.applyDyes(armor, dyes);
    }
    @Override public ItemStack getResultItem(HolderLookup.Provider registries) { return ItemStack.EMPTY; }
}
