// Plain stand-in for the host mod com.simibubi.create.content.kinetics.crafter.MechanicalCraftingRecipe: only what this project calls.
package com.simibubi.create.content.kinetics.crafter;

import net.minecraft.core.HolderLookup;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.Level;

import java.util.ArrayList;
import java.util.List;

/** A shaped recipe for crafter grids of any size: the grid must have exactly the pattern's size. */
public class MechanicalCraftingRecipe implements Recipe<MechanicalCraftingInput> {
    public static final RecipeType<MechanicalCraftingRecipe> TYPE = RecipeType.simple("create:mechanical_crafting");
    private final int width, height;
    private final List<Ingredient> pattern;
    private final ItemStack result;

    public MechanicalCraftingRecipe(int width, int height, List<Ingredient> pattern, ItemStack result) {
        this.width = width; this.height = height; this.pattern = List.copyOf(pattern); this.result = result;
    }

    /** The mechanical recipes the level's recipe manager holds. */
    static List<MechanicalCraftingRecipe> known(Level level) {
        List<MechanicalCraftingRecipe> out = new ArrayList<>();
        //LATER (Level.getRecipeManager): level.getRecipeManager().getAllRecipesFor(TYPE).forEach(h -> out.add(h.value()));
        return out;
    }

    @Override public boolean matches(MechanicalCraftingInput input, Level level) {
        if (input.width() != width || input.height() != height) return false;
        for (int i = 0; i < pattern.size(); i++) if (!pattern.get(i).test(input.getItem(i))) return false;
        return true;
    }
    public boolean canCraftInDimensions(int w, int h) { return width <= w && height <= h; }
    @Override public ItemStack assemble(MechanicalCraftingInput input, HolderLookup.Provider registries) { return result.copy(); }
    @Override public ItemStack getResultItem(HolderLookup.Provider registries) { return result; }
    @Override public RecipeType<?> getType() { return TYPE; }
}
