// Plain stand-in for the host mod mezz.jei.api.ingredients.IIngredientType: only what this project calls.
package mezz.jei.api.ingredients;

/** A kind of ingredient, by its class. */
public interface IIngredientType<T> {
    Class<? extends T> getIngredientClass();
}
