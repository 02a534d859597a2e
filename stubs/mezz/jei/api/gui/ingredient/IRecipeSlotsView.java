// Plain stand-in for the host mod mezz.jei.api.gui.ingredient.IRecipeSlotsView: only what this project calls.
package mezz.jei.api.gui.ingredient;

public class IRecipeSlotsView {
}
