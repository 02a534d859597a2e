// Plain stand-in for the host mod mezz.jei.api.constants.RecipeTypes: only what this project calls.
package mezz.jei.api.constants;

import mezz.jei.api.recipe.RecipeType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.RecipeHolder;

public class RecipeTypes {
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static final RecipeType<RecipeHolder<CraftingRecipe>> CRAFTING = new RecipeType(ResourceLocation.fromNamespaceAndPath("minecraft", "crafting"), RecipeHolder.class);
}
