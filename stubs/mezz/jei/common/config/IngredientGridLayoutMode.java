// Plain stand-in for the host mod mezz.jei.common.config.IngredientGridLayoutMode: only what this project calls.
package mezz.jei.common.config;

public enum IngredientGridLayoutMode {
    MAXIMIZE_AVAILABLE_SPACE, RECTANGULAR
}
