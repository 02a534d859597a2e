// Plain stand-in for the host mod mezz.jei.common.config.IngredientGridNavigationMode: only what this project calls.
package mezz.jei.common.config;

public enum IngredientGridNavigationMode {
    PAGED, SCROLLING
}
