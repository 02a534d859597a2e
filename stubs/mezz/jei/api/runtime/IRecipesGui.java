// Plain stand-in for the host mod mezz.jei.api.runtime.IRecipesGui: only what this project calls.
package mezz.jei.api.runtime;

import mezz.jei.api.recipe.IFocus;

/** The recipe screen. */
public interface IRecipesGui {
    <V> void show(IFocus<V> focus);
}
