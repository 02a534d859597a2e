// Plain stand-in for the host mod mezz.jei.api.recipe.IFocusGroup: only what this project calls.
package mezz.jei.api.recipe;

/** Several foci looked up together. */
public interface IFocusGroup {
}
