// Plain stand-in for the host mod mezz.jei.api.recipe.RecipeType: only what this project calls.
package mezz.jei.api.recipe;

public class RecipeType<T> {
}
