// Plain stand-in for the host mod mezz.jei.api.recipe.category.extensions.IRecipeCategoryDecorator: only what this project calls.
package mezz.jei.api.recipe.category.extensions;

import mezz.jei.api.gui.builder.ITooltipBuilder;
import mezz.jei.api.gui.ingredient.IRecipeSlotsView;
import mezz.jei.api.recipe.category.IRecipeCategory;
import net.minecraft.client.gui.GuiGraphics;

/** Draws over, and adds to the tooltips of, a category's recipes. */
public interface IRecipeCategoryDecorator<T> {
    default void draw(T recipe, IRecipeCategory<T> category, IRecipeSlotsView slots, GuiGraphics graphics, double mouseX, double mouseY) {}
    default void decorateTooltips(ITooltipBuilder tooltip, T recipe, IRecipeCategory<T> category, IRecipeSlotsView slots, double mouseX, double mouseY) {}
}
