// Plain stand-in for the host mod mezz.jei.api.recipe.RecipeIngredientRole: only what this project calls.
package mezz.jei.api.recipe;

public enum RecipeIngredientRole {
    INPUT, OUTPUT, CATALYST, RENDER_ONLY
}
