// Plain stand-in for the host mod mezz.jei.api.gui.IRecipeLayoutDrawable: only what this project calls.
package mezz.jei.api.gui;

public class IRecipeLayoutDrawable {
}
