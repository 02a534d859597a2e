// Plain stand-in for the host mod mezz.jei.api.recipe.IFocus: only what this project calls.
package mezz.jei.api.recipe;

/** An ingredient looked up in a role. */
public interface IFocus<V> {
}
