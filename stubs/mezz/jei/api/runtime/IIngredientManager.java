// Plain stand-in for the host mod mezz.jei.api.runtime.IIngredientManager: only what this project calls.
package mezz.jei.api.runtime;

import mezz.jei.api.ingredients.IIngredientType;
import mezz.jei.api.ingredients.ITypedIngredient;

import java.util.Optional;

/** JEI's known ingredients. */
public interface IIngredientManager {
    <V> Optional<ITypedIngredient<V>> createTypedIngredient(IIngredientType<V> type, V ingredient);
}
