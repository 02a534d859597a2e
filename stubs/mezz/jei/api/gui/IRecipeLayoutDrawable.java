// Plain stand-in for the host mod mezz.jei.api.gui.IRecipeLayoutDrawable: only what this project calls.
package mezz.jei.api.gui;

import mezz.jei.api.gui.ingredient.IRecipeSlotsView;

/** A laid-out recipe. */
public interface IRecipeLayoutDrawable<T> {
    IRecipeSlotsView getRecipeSlotsView();
}
