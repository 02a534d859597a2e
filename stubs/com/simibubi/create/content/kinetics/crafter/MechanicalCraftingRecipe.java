// Plain stand-in for the host mod com.simibubi.create.content.kinetics.crafter.MechanicalCraftingRecipe: only what this project calls.
package com.simibubi.create.content.kinetics.crafter;

import net.minecraft.core.NonNullList;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.item.crafting.ShapedRecipe;
import net.minecraft.world.level.Level;

import java.util.ArrayList;
import java.util.List;

/** A shaped recipe for crafter grids of any size: the grid must have exactly the pattern's size. */
public class MechanicalCraftingRecipe extends ShapedRecipe {
    public static final RecipeType<MechanicalCraftingRecipe> TYPE = RecipeType.simple("create:mechanical_crafting");

    public MechanicalCraftingRecipe(int width, int height, NonNullList<Ingredient> pattern, ItemStack result) { super(width, height, pattern, result); }

    /** The mechanical recipes the level's recipe manager holds. */
    static List<MechanicalCraftingRecipe> known(Level level) {
        // Always empty here, so no grid ever matches; Create looks recipes up by this type.
        List<MechanicalCraftingRecipe> out = new ArrayList<>();
        //LATER (Level.getRecipeManager): level.getRecipeManager().getAllRecipesFor(TYPE).forEach(h -> out.add(h.value()));
        return out;
    }

    @Override public boolean matches(CraftingInput input, Level level) {
        return input.width() == getWidth() && input.height() == getHeight() && super.matches(input, level);
    }
    public boolean canCraftInDimensions(int w, int h) { return getWidth() <= w && getHeight() <= h; }
    @Override public RecipeType<?> getType() { return TYPE; }
}
