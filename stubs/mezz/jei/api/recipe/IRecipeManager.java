// Plain stand-in for the host mod mezz.jei.api.recipe.IRecipeManager: only what this project calls.
package mezz.jei.api.recipe;

import mezz.jei.api.gui.IRecipeLayoutDrawable;
import mezz.jei.api.recipe.category.IRecipeCategory;

import java.util.Optional;

/** JEI's recipes and their categories. */
public interface IRecipeManager {
    <T> IRecipeCategory<T> getRecipeCategory(RecipeType<T> type);
    <T> Optional<IRecipeLayoutDrawable<T>> createRecipeLayoutDrawable(IRecipeCategory<T> category, T recipe, IFocusGroup focusGroup);
}
