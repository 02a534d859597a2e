// Plain stand-in for the host mod mezz.jei.api.recipe.category.IRecipeCategory: only what this project calls.
package mezz.jei.api.recipe.category;

/** A page kind of JEI's recipe screen. */
public interface IRecipeCategory<T> {
    int getWidth();
}
