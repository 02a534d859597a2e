/*
 * Hooks research locks into JEI by giving it the inventory shortcut areas to keep clear and by
 * decorating every recipe type so that recipes with a locked output get a badge and extra tooltip
 * lines. The runtime, the registered flag and the draw counter are static so that the validation
 * code can open JEI screens and check that a badge was really drawn.
 */
package com.obrolio.stellarascent.client.compat;

import com.obrolio.stellarascent.client.InventoryMenuButtons;
import com.obrolio.stellarascent.client.ResearchClient;
import com.obrolio.stellarascent.world.research.ResearchCatalog;

import java.util.Collection;
import java.util.Objects;

import mezz.jei.api.IModPlugin;
import mezz.jei.api.JeiPlugin;
import mezz.jei.api.gui.builder.ITooltipBuilder;
import mezz.jei.api.gui.handlers.IGlobalGuiHandler;
import mezz.jei.api.gui.ingredient.IRecipeSlotsView;
import mezz.jei.api.recipe.RecipeIngredientRole;
import mezz.jei.api.recipe.RecipeType;
import mezz.jei.api.recipe.category.IRecipeCategory;
import mezz.jei.api.recipe.category.extensions.IRecipeCategoryDecorator;
import mezz.jei.api.registration.IAdvancedRegistration;
import mezz.jei.api.registration.IGuiHandlerRegistration;
import mezz.jei.api.runtime.IJeiRuntime;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.Rect2i;
import net.minecraft.resources.ResourceLocation;

@JeiPlugin
public final class ResearchJeiPlugin implements IModPlugin {
	/**
	 * Set only after every recipe type has its decorator; the validation's show refuses to run
	 * while it is false.
	 */
	public static boolean registered;
	/**
	 * Counts badge draws across all recipe types; validation compares it before and after opening
	 * a recipe screen.
	 */
	public static int lockedDraws;
	/**
	 * Null until JEI provides its runtime and again after JEI withdraws it, so callers must check
	 * it first.
	 */
	public static IJeiRuntime runtime;

	@Override
	public void onRuntimeAvailable(IJeiRuntime jeiRuntime) { runtime = jeiRuntime; }

	@Override
	public void onRuntimeUnavailable() { runtime = null; }

	@Override
	public ResourceLocation getPluginUid() {
		return ResourceLocation.fromNamespaceAndPath("stellarascent", "research");
	}

	@Override
	public void registerGuiHandlers(IGuiHandlerRegistration registration) {
		registration.addGlobalGuiHandler(new IGlobalGuiHandler() {
			@Override public Collection<Rect2i> getGuiExtraAreas() {
				// JEI queries this for whatever screen is open, so the reserved areas follow the
				// current screen instead of being fixed at registration.
				return InventoryMenuButtons.exclusions(Minecraft.getInstance().screen);
			}
		});
	}

	@Override
	public void registerAdvanced(IAdvancedRegistration registration) {
		registration.getJeiHelpers().getAllRecipeTypes().forEach(type -> decorate(registration, type));
		registered = true;
	}

	private static ResearchCatalog.Node locked(IRecipeSlotsView slots) {
		// Scans only output slots and returns the first lock found among their stacks, or null, so
		// a single locked output marks the whole recipe.
		return slots.getSlotViews(RecipeIngredientRole.OUTPUT).stream()
			.flatMap(s -> s.getItemStacks())
			.map(ResearchClient::locked).filter(Objects::nonNull).findFirst().orElse(null);
	}

	private static <T> void decorate(IAdvancedRegistration registration, RecipeType<T> type) {
		registration.addRecipeCategoryDecorator(type, new IRecipeCategoryDecorator<>() {
			@Override public void draw(T recipe, IRecipeCategory<T> category, IRecipeSlotsView slots,
				GuiGraphics graphics, double mouseX, double mouseY) {
				if (locked(slots) == null) return;
				lockedDraws++;
				Font font = Minecraft.getInstance().font;
				// Right-aligns a 38-pixel badge: a 116-wide category puts it at x 78 to 116, and a
				// category narrower than 38 clamps it to x 0.
				int right = Math.max(0, category.getWidth() - 38);
				graphics.fill(right, 0, right + 38, 11, 0xEE28313A);
				graphics.drawString(font, "LOCKED", right + 2, 1, 0xFFFFBD68, false);
			}

			@Override public void decorateTooltips(ITooltipBuilder tooltip, T recipe,
				IRecipeCategory<T> category, IRecipeSlotsView slots, double mouseX, double mouseY) {
				// Adds the lock lines only for the same recipes that get the badge.
				var node = locked(slots);
				if (node != null) tooltip.addAll(ResearchClient.lockLines(node));
			}
		});
	}

}
