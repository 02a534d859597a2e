// Plain stand-in for the host mod com.simibubi.create.content.kinetics.crafter.MechanicalCraftingInput: only what this project calls.
package com.simibubi.create.content.kinetics.crafter;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingInput;
import org.apache.commons.lang3.tuple.Pair;

import java.util.List;

/** A crafter grid as a crafting input: width x height cells, top row first. */
public class MechanicalCraftingInput extends CraftingInput {
    protected MechanicalCraftingInput(int width, int height, List<ItemStack> items) { super(width, height, items); }

    public static MechanicalCraftingInput of(RecipeGridHandler.GroupedItems grouped) {
        grouped.calcStats();
        ItemStack[] cells = new ItemStack[grouped.width * grouped.height];
        for (int row = 0; row < grouped.height; row++)
            for (int x = 0; x < grouped.width; x++)
                cells[row * grouped.width + x] = grouped.grid.getOrDefault(Pair.of(grouped.minX + x, grouped.maxY - row), ItemStack.EMPTY);
        return new MechanicalCraftingInput(grouped.width, grouped.height, List.of(cells));
    }
}
