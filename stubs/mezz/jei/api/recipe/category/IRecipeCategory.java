// Plain stand-in for the host mod mezz.jei.api.recipe.category.IRecipeCategory: only what this project calls.
package mezz.jei.api.recipe.category;

public class IRecipeCategory<T> {
}
