// Plain stand-in for the host mod mezz.jei.api.ingredients.ITypedIngredient: only what this project calls.
package mezz.jei.api.ingredients;

/** An ingredient with its type. */
public interface ITypedIngredient<T> {
    IIngredientType<T> getType();
    T getIngredient();
}
