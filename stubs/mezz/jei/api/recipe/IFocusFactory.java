// Plain stand-in for the host mod mezz.jei.api.recipe.IFocusFactory: only what this project calls.
package mezz.jei.api.recipe;

import mezz.jei.api.ingredients.IIngredientType;

/** Makes foci. */
public interface IFocusFactory {
    <V> IFocus<V> createFocus(RecipeIngredientRole role, IIngredientType<V> type, V ingredient);
    IFocusGroup getEmptyFocusGroup();
}
