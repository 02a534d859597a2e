/*
 * Runs two in-game JEI checks from repeated client calls. The first call of inventoryTick saves
 * the GUI scale, game mode and bookmark grid settings, adds 160 bookmarks and opens the first
 * inventory. Each later call waits 12 ticks, then checks the exclusion areas, widget overlap, the
 * bookmark panel and the page arrows, saves a screenshot and moves on through 30 configurations,
 * restoring the saved state and returning true at the end. show, drawn and passed make up the
 * recipe-badge check, and JEI internals are reached by reflection on private fields and methods.
 */
package com.obrolio.stellarascent.client.compat;

import com.obrolio.stellarascent.StellarAscent;
import com.obrolio.stellarascent.client.InventoryMenuButtons;
import com.obrolio.stellarascent.world.oxygen.OxygenContent;
import com.mojang.blaze3d.platform.NativeImage;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;

import mezz.jei.api.constants.RecipeTypes;
import mezz.jei.api.constants.VanillaTypes;
import mezz.jei.api.gui.IRecipeLayoutDrawable;
import mezz.jei.api.ingredients.ITypedIngredient;
import mezz.jei.api.recipe.RecipeIngredientRole;
import mezz.jei.api.recipe.category.IRecipeCategory;
import mezz.jei.api.runtime.IBookmarkOverlay;
import mezz.jei.api.runtime.IJeiRuntime;
import mezz.jei.common.config.IngredientGridLayoutMode;
import mezz.jei.common.config.IngredientGridNavigationMode;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.CreativeModeInventoryScreen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.renderer.Rect2i;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.ItemLike;

public final class ResearchJeiValidation {
	/**
	 * 0 before setup; afterwards 1 to 30, one more than the index of the configuration currently
	 * open.
	 */
	private static int inventoryStage;
	/**
	 * Calls since the current inventory opened; reset before each measurement.
	 */
	private static int inventoryWait;
	private static int oldScale;
	/**
	 * Page-arrow areas of nonzero size that were tested; at least 4 are required at the end.
	 */
	private static int checkedArrows;
	/**
	 * Configurations in which the bookmark panel was displayed and passed the header check; it
	 * must reach exactly 30.
	 */
	private static int checkedLeftPanels;
	/**
	 * JEI's bookmark grid configuration, found in stage 0; config fails if this is still null.
	 */
	private static Object bookmarkConfig;
	private static IngredientGridNavigationMode oldNavigation;
	private static IngredientGridLayoutMode oldLayout;
	private static GameType oldMode;

	/**
	 * Opens JEI's recipe screen focused on the given item id as an output; throws before touching
	 * JEI when the runtime is absent.
	 */
	public static void showItem(Minecraft mc, String id) {
		var r = ResearchJeiPlugin.runtime;
		if (r == null) throw new IllegalStateException("JEI runtime unavailable");
		var stack = new ItemStack(BuiltInRegistries.ITEM.get(ResourceLocation.parse(id)));
		r.getRecipesGui().show(r.getJeiHelpers().getFocusFactory()
			.createFocus(RecipeIngredientRole.OUTPUT, VanillaTypes.ITEM_STACK, stack));
	}

	public static boolean inventoryTick(Minecraft mc) throws Exception {
		var r = ResearchJeiPlugin.runtime;
		if (r == null) throw new IllegalStateException("JEI runtime unavailable");
		if (inventoryStage == 0) {
			// Remember the current settings and fill the bookmark list through JEI internals.
			oldScale = mc.options.guiScale().get();
			oldMode = mc.gameMode.getPlayerMode();
			var bookmarks = r.getBookmarkOverlay();
			var list = field(bookmarks, "bookmarkList");
			// Takes the list's one-argument add method; if its parameter is not a typed
			// ingredient, each ingredient is first wrapped by the list's bookmarkFactory.
			var add = Arrays.stream(list.getClass().getMethods())
				.filter(m -> (m.getName().equals("addIngredientBookmark") || m.getName().equals("add"))
					&& m.getParameterCount() == 1).findFirst().orElseThrow();
			var factory = add.getParameterTypes()[0] == ITypedIngredient.class ? null : field(list, "bookmarkFactory");
			// Bookmarks the first 160 non-air items in registry order so that the bookmark panel
			// has content while it and its arrows are checked.
			for (var item : BuiltInRegistries.ITEM.stream().filter(i -> i != Items.AIR).limit(160).toList()) {
				ITypedIngredient<ItemStack> ingredient = r.getIngredientManager()
					.createTypedIngredient(VanillaTypes.ITEM_STACK, new ItemStack(item)).orElseThrow();
				add.invoke(list, factory == null ? ingredient
					: factory.getClass().getMethod("create", ITypedIngredient.class).invoke(factory, ingredient));
			}
			bookmarkConfig = field(field(bookmarks, "contents"), "gridConfig");
			oldNavigation = (IngredientGridNavigationMode) config("navigationMode", null);
			oldLayout = (IngredientGridLayoutMode) config("layoutMode", null);
			// Opens configuration 0; the stage counter then points one past it.
			openInventory(mc, 0);
			inventoryStage = 1;
			return false;
		}
		// Measures only on the 12th call after a screen opens, which gives JEI's overlays time to
		// lay out.
		if (++inventoryWait < 12) return false;
		inventoryWait = 0;
		var expected = InventoryMenuButtons.exclusions(mc.screen);
		var actual = r.getScreenHelper().getGuiExclusionAreas(mc.screen).toList();
		// Requires exactly two shortcut areas, each found unchanged among JEI's exclusion areas,
		// which shows that the global handler reached JEI.
		if (expected.size() != 2 || expected.stream().anyMatch(a -> actual.stream().noneMatch(b -> same(a, b))))
			throw new IllegalStateException("JEI did not reserve both inventory buttons");
		for (var child : mc.screen.children()) if (child instanceof AbstractWidget widget && widget.visible) {
			var area = new Rect2i(widget.getX(), widget.getY(), widget.getWidth(), widget.getHeight());
			// A widget inset 2 pixels on every side of an exclusion area is the shortcut itself
			// and is exempt: an area at (100,20,24,24) matches a widget at (102,22,20,20).
			boolean shortcut = expected.stream().anyMatch(a -> a.getX() + 2 == area.getX() && a.getY() + 2 == area.getY()
				&& a.getWidth() - 4 == area.getWidth() && a.getHeight() - 4 == area.getHeight());
			if (!shortcut && expected.stream().anyMatch(a -> overlap(a, area)))
				throw new IllegalStateException("Inventory control overlaps Astral shortcut: " + widget.getMessage().getString());
		}
		for (var overlay : new Object[] { r.getIngredientListOverlay(), r.getBookmarkOverlay() }) {
			// Overlays that are not showing their list are skipped, so a hidden bookmark panel
			// leaves checkedLeftPanels short and fails the final check.
			if (!(boolean) overlay.getClass().getMethod("isListDisplayed").invoke(overlay)) continue;
			if (overlay == r.getBookmarkOverlay()) {
				// Both the panel background and its slot background must start at or below this y;
				// areas with no size are ignored.
				int top = InventoryMenuButtons.jeiLeftTop(mc.screen);
				var grid = field(overlay, "contents");
				for (String method : new String[] { "getBackgroundArea", "getSlotBackgroundArea" }) {
					var bounds = grid.getClass().getMethod(method).invoke(grid);
					var area = (Rect2i) bounds.getClass().getMethod("toMutable").invoke(bounds);
					if (area.getWidth() > 0 && area.getHeight() > 0 && area.getY() < top)
						throw new IllegalStateException("JEI left panel starts above shortcut header: "
							+ method + " at " + area.getY() + " < " + top);
				}
				checkedLeftPanels++;
			}
			var grid = field(overlay, "contents");
			for (String method : new String[] { "getNextPageButtonArea", "getBackButtonArea" }) {
				var bounds = grid.getClass().getMethod(method).invoke(grid);
				var area = (Rect2i) bounds.getClass().getMethod("toMutable").invoke(bounds);
				// Arrow areas with no size are not shown, so they are neither counted nor tested.
				if (area.getWidth() == 0 || area.getHeight() == 0) continue;
				checkedArrows++;
				if (expected.stream().anyMatch(a -> overlap(a, area)))
					throw new IllegalStateException("JEI navigation overlaps Astral buttons at scale "
						+ mc.options.guiScale().get() + ": " + method);
			}
		}
		try (var shot = Screenshot.takeScreenshot(mc.getMainRenderTarget())) {
			// The name comes from i = inventoryStage - 1: i / 10 is the layout group, i % 10 picks
			// survival or creative and i % 5 the scale, so i = 12 gives
			// jei-inventory-1-survival-2.png.
			shot.writeToFile(mc.gameDirectory.toPath().resolve("jei-inventory-" + ((inventoryStage - 1) / 10)
				+ "-" + (((inventoryStage - 1) % 10) < 5 ? "survival-" : "creative-") + ((inventoryStage - 1) % 5) + ".png"));
		}
		// Post-increment: after checking stage s below 30, this opens configuration s, so indices
		// 0 to 29 are each checked once and stage 30 ends the loop.
		if (inventoryStage++ < 30) {
			openInventory(mc, inventoryStage - 1);
			return false;
		}
		// The bookmark panel must have been shown in all 30 configurations.
		if (checkedArrows < 4 || checkedLeftPanels != 30)
			throw new IllegalStateException("JEI left panel was not displayed throughout overlap check: "
				+ checkedLeftPanels);
		// Restores the state saved in stage 0, ending with resizeDisplay so that the old scale
		// takes effect.
		config("navigationMode", oldNavigation);
		config("layoutMode", oldLayout);
		mc.setScreen(null);
		mc.gameMode.setLocalMode(oldMode);
		mc.options.guiScale().set(oldScale);
		mc.resizeDisplay();
		StellarAscent.LOGGER.info("JEI INVENTORY EXCLUSIONS PASSED: {} complete left panels below both shortcuts; survival/creative at Auto/1/2/3/4, paged maximize/rectangular and scrolling layouts, 160 bookmarks, {} displayed page arrows clear", checkedLeftPanels, checkedArrows);
		return true;
	}

	/**
	 * Index 0-9 is paged with maximized layout, 10-19 paged rectangular and 20-29 scrolling
	 * rectangular; within each ten, 0-4 are survival and 5-9 creative, and index % 5 is the GUI
	 * scale. The screen is closed first and rebuilt after resizeDisplay so that it opens at the
	 * new scale.
	 */
	private static void openInventory(Minecraft mc, int index) throws Exception {
		mc.setScreen(null);
		config("navigationMode", index < 20 ? IngredientGridNavigationMode.PAGED : IngredientGridNavigationMode.SCROLLING);
		config("layoutMode", index < 10 ? IngredientGridLayoutMode.MAXIMIZE_AVAILABLE_SPACE : IngredientGridLayoutMode.RECTANGULAR);
		boolean survival = index % 10 < 5;
		mc.gameMode.setLocalMode(survival ? GameType.SURVIVAL : GameType.CREATIVE);
		mc.options.guiScale().set(index % 5);
		mc.resizeDisplay();
		mc.setScreen(survival ? new InventoryScreen(mc.player)
			: new CreativeModeInventoryScreen(mc.player, mc.player.connection.enabledFeatures(), false));
	}

	// Reads the named grid setting when value is null, otherwise writes it.
	private static Object config(String name, Object value) throws Exception {
		// Calls the accessor called name on the grid config; reading accepts either get or
		// getValue, and writing uses set(Object).
		var accessor = bookmarkConfig.getClass().getMethod(name);
		accessor.setAccessible(true);
		var setting = accessor.invoke(bookmarkConfig);
		var method = value == null
			? Arrays.stream(setting.getClass().getMethods())
				.filter(m -> (m.getName().equals("get") || m.getName().equals("getValue")) && m.getParameterCount() == 0)
				.findFirst().orElseThrow()
			: setting.getClass().getMethod("set", Object.class);
		method.setAccessible(true);
		return value == null ? method.invoke(setting) : method.invoke(setting, value);
	}

	private static Object field(Object object, String name) throws Exception {
		// getDeclaredField looks only at the object's runtime class and not its superclasses;
		// setAccessible lets private fields be read.
		var reflected = object.getClass().getDeclaredField(name);
		reflected.setAccessible(true);
		return reflected.get(object);
	}

	private static boolean same(Rect2i a, Rect2i b) {
		return a.getX() == b.getX() && a.getY() == b.getY()
			&& a.getWidth() == b.getWidth() && a.getHeight() == b.getHeight();
	}

	/**
	 * Uses strict comparisons, so rectangles that only share an edge, such as x 0 width 10 and x
	 * 10, do not overlap.
	 */
	private static boolean overlap(Rect2i a, Rect2i b) {
		return a.getX() < b.getX() + b.getWidth() && a.getX() + a.getWidth() > b.getX()
			&& a.getY() < b.getY() + b.getHeight() && a.getY() + a.getHeight() > b.getY();
	}

	/**
	 * Checks that the plugin registered, then builds JEI's layout for the first crafting recipe
	 * that makes the oxygen helmet and confirms that at least 8 inputs and an output remain. It
	 * then opens the helmet's recipes and returns the counter from just before, for drawn to
	 * compare.
	 */
	public static int show(Minecraft mc) {
		var r = ResearchJeiPlugin.runtime;
		if (r == null || !ResearchJeiPlugin.registered)
			throw new IllegalStateException("Optional research plugin did not register with JEI");
		var stack = new ItemStack(OxygenContent.HELMET.get());
		var recipe = mc.level.getRecipeManager().getAllRecipesFor(RecipeType.CRAFTING).stream()
			.filter(h -> h.value().getResultItem(mc.level.registryAccess()).is(OxygenContent.HELMET.get()))
			.findFirst().orElseThrow();
		var category = r.getRecipeManager().getRecipeCategory(RecipeTypes.CRAFTING);
		var layout = r.getRecipeManager().createRecipeLayoutDrawable(category, recipe,
			r.getJeiHelpers().getFocusFactory().getEmptyFocusGroup()).orElseThrow();
		if (layout.getRecipeSlotsView().getSlotViews(RecipeIngredientRole.INPUT).size() < 8
			|| layout.getRecipeSlotsView().getSlotViews(RecipeIngredientRole.OUTPUT).isEmpty())
			throw new IllegalStateException("JEI research integration altered recipe ingredients/layout");
		int before = ResearchJeiPlugin.lockedDraws;
		r.getRecipesGui().show(r.getJeiHelpers().getFocusFactory()
			.createFocus(RecipeIngredientRole.OUTPUT, VanillaTypes.ITEM_STACK, stack));
		return before;
	}

	/**
	 * True once at least one locked badge has been drawn since show recorded before; drawing
	 * happens on later frames, so callers poll this.
	 */
	public static boolean drawn(int before) { return ResearchJeiPlugin.lockedDraws > before; }

	public static void passed() {
		StellarAscent.LOGGER.info("OPTIONAL JEI RESEARCH PASSED: public recipe decorator displays a locked badge on the real recipe GUI; original input/output slots remain present");
	}

	private ResearchJeiValidation() {
	}
}
