// Plain stand-in for the host mod mezz.jei.api.ingredients.ITypedIngredient: only what this project calls.
package mezz.jei.api.ingredients;

public class ITypedIngredient<T> {
}
