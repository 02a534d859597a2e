// Plain stand-in for the host mod mezz.jei.api.runtime.IIngredientListOverlay: only what this project calls.
package mezz.jei.api.runtime;

/** The ingredient list beside screens. */
public interface IIngredientListOverlay {
}
