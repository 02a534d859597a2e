// Plain stand-in for the host mod mezz.jei.api.gui.ingredient.IRecipeSlotsView: only what this project calls.
package mezz.jei.api.gui.ingredient;

import mezz.jei.api.recipe.RecipeIngredientRole;

import java.util.List;

/** The slots of a laid-out recipe. */
public interface IRecipeSlotsView {
    List<IRecipeSlotView> getSlotViews(RecipeIngredientRole role);
}
