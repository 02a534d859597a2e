// Plain stand-in for the host mod mezz.jei.api.runtime.IJeiRuntime: only what this project calls.
package mezz.jei.api.runtime;

import mezz.jei.api.helpers.IJeiHelpers;
import mezz.jei.api.recipe.IRecipeManager;

/** JEI while it runs. */
public interface IJeiRuntime {
    IJeiHelpers getJeiHelpers();
    IRecipesGui getRecipesGui();
    IRecipeManager getRecipeManager();
    IIngredientManager getIngredientManager();
    IBookmarkOverlay getBookmarkOverlay();
    IIngredientListOverlay getIngredientListOverlay();
    IScreenHelper getScreenHelper();
}
