// Plain stand-in for the host mod mezz.jei.api.helpers.IJeiHelpers: only what this project calls.
package mezz.jei.api.helpers;

import mezz.jei.api.recipe.IFocusFactory;
import mezz.jei.api.recipe.RecipeType;

import java.util.stream.Stream;

/** JEI's helpers. */
public interface IJeiHelpers {
    IFocusFactory getFocusFactory();
    Stream<RecipeType<?>> getAllRecipeTypes();
}
