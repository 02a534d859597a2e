// Plain stand-in for the host mod mezz.jei.api.registration.IAdvancedRegistration: only what this project calls.
package mezz.jei.api.registration;

import mezz.jei.api.helpers.IJeiHelpers;
import mezz.jei.api.recipe.RecipeType;
import mezz.jei.api.recipe.category.extensions.IRecipeCategoryDecorator;

public interface IAdvancedRegistration {
    IJeiHelpers getJeiHelpers();
    <T> void addRecipeCategoryDecorator(RecipeType<T> type, IRecipeCategoryDecorator<T> decorator);
}
