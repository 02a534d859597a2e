// Plain stand-in for the host mod com.simibubi.create.content.kinetics.crafter.RecipeGridHandler: only what this project calls.
package com.simibubi.create.content.kinetics.crafter;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import org.apache.commons.lang3.tuple.Pair;

import java.util.HashMap;
import java.util.Map;

public class RecipeGridHandler {
    /** The items on a grid of crafters, by (x, y) with y counting up; calcStats finds the bounds. */
    public static class GroupedItems {
        Map<Pair<Integer, Integer>, ItemStack> grid = new HashMap<>();
        int minX, minY, maxX, maxY, width, height;
        boolean statsReady;

        public void calcStats() {
            if (statsReady) return;
            minX = minY = Integer.MAX_VALUE; maxX = maxY = Integer.MIN_VALUE;
            for (Pair<Integer, Integer> p : grid.keySet()) {
                minX = Math.min(minX, p.getLeft()); minY = Math.min(minY, p.getRight());
                maxX = Math.max(maxX, p.getLeft()); maxY = Math.max(maxY, p.getRight());
            }
            width = grid.isEmpty() ? 0 : maxX - minX + 1;
            height = grid.isEmpty() ? 0 : maxY - minY + 1;
            statsReady = true;
        }

        public static GroupedItems read(CompoundTag tag, HolderLookup.Provider registries) {
            GroupedItems items = new GroupedItems();
            for (Tag t : tag.getList("Grid", Tag.TAG_COMPOUND)) {
                CompoundTag cell = (CompoundTag) t;
                items.grid.put(Pair.of(cell.getInt("x"), cell.getInt("y")), ItemStack.parseOptional(registries, cell.getCompound("item")));
            }
            return items;
        }
    }

    /** The result of the mechanical crafting recipe the grid matches, or null. */
    public static ItemStack tryToApplyRecipe(Level level, GroupedItems items) {
        items.calcStats();
        MechanicalCraftingInput input = MechanicalCraftingInput.of(items);
        for (MechanicalCraftingRecipe recipe : MechanicalCraftingRecipe.known(level))
            if (recipe.matches(input, level)) return recipe.assemble(input, level.registryAccess());
        return null;
    }
}
