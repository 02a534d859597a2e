// Plain stand-in for the host mod mezz.jei.api.recipe.category.extensions.IRecipeCategoryDecorator: only what this project calls.
package mezz.jei.api.recipe.category.extensions;

public class IRecipeCategoryDecorator {
}
