// Plain stand-in for the host mod mezz.jei.api.recipe.RecipeType: only what this project calls.
package mezz.jei.api.recipe;

import net.minecraft.resources.ResourceLocation;

/** A kind of recipe JEI shows, by id, for recipes of a class. */
public record RecipeType<T>(ResourceLocation uid, Class<? extends T> recipeClass) {
}
