// Plain stand-in for the host mod mezz.jei.api.gui.ingredient.IRecipeSlotView: only what this project calls.
package mezz.jei.api.gui.ingredient;

import net.minecraft.world.item.ItemStack;

import java.util.stream.Stream;

/** One slot of a laid-out recipe. */
public interface IRecipeSlotView {
    Stream<ItemStack> getItemStacks();
}
