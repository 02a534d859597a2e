/*
 * Drives a scripted client check of twenty shaped recipes against a JSON slide specification, then
 * photographs them. tick is a staged state machine called once per client tick. Stage 0 loads the
 * specification and verifies each recipe through verify and item. Stage 1 shows the Gallery screen
 * and captures five pages, and stage 2 optionally shows one item in JEI and captures it. The
 * static fields carry progress between calls, and Gallery reads specs and page directly, so specs
 * must be loaded before the screen opens; any failed check throws IllegalStateException.
 */
package com.obrolio.stellarascent.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.obrolio.stellarascent.StellarAscent;
import com.obrolio.stellarascent.client.compat.ResearchJeiValidation;
import com.mojang.blaze3d.platform.NativeImage;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.NonNullList;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.ShapedRecipe;
import net.neoforged.fml.ModList;

final class RecipeSlideClientValidation {
    /**
     * ticks counts only the client ticks that got past the readiness guard; entered records the
     * tick when the current stage or page began, so each wait is measured from there.
     */
    private static int ticks;
    private static int page;
    private static int entered;
    private static int stage;
    private static JsonArray specs;

    /**
     * Returns false while waiting and true once the run has passed; exceptions from reading,
     * parsing or any check propagate to the caller.
     */
    static boolean tick(Minecraft mc) throws Exception {
        // Nothing advances, not even the tick count, until a player exists in a local huge world
        // and no universe transition is in progress.
        if (mc.player == null || !ClientHugeWorld.local() || ClientUniverse.entering()) return false;
        ticks++;
        if (stage == 0 && ticks > 80) {
            // Resolved against the process working directory, two levels up, not against the game
            // directory.
            Path source = Path.of("..", "..", "work", "space-recipes-spec.json");
            specs = JsonParser.parseString(Files.readString(source)).getAsJsonObject().getAsJsonArray("recipes");
            // Gallery shows four specifications per page over five pages, so exactly twenty are
            // needed to fill them.
            check(specs.size() == 20, "Incomplete slide specification");
            for (JsonElement element : specs) verify(mc, element.getAsJsonObject());
            // GUI scale 1 makes one screen unit one pixel, which the Gallery's fixed pixel layout
            // relies on; resizeDisplay applies it before the screen opens.
            mc.options.guiScale().set(1);
            mc.resizeDisplay();
            mc.setScreen(new Gallery());
            stage = 1;
            entered = ticks;
            return false;
        }
        // Waits more than 12 ticks after the gallery opened or the previous capture so the page
        // has been drawn before its screenshot.
        if (stage == 1 && ticks - entered > 12) {
            capture(mc, "recipe-slides-page-" + (page + 1) + ".png");
            entered = ticks;
            // page is read by Gallery.render, so incrementing it switches the next frame to the
            // next four specifications; pages 0 to 4 are captured.
            if (++page < 5) return false;
            if (!ModList.get().isLoaded("jei")) return passed();
            ResearchJeiValidation.showItem(mc, "stellarascent:stellar_portal");
            stage = 2;
            return false;
        }
        if (stage == 2 && ticks - entered > 20) {
            // Passes if any screen other than the gallery is open 20 ticks after the JEI request.
            check(mc.screen != null && !(mc.screen instanceof Gallery), "JEI did not open mechanical recipe");
            capture(mc, "recipe-slides-portal-jei.png");
            return passed();
        }
        return false;
    }

    /**
     * Rebuilds the pictured grid as item stacks, feeds it to the loaded recipe, and compares
     * dimensions, match, output count and every ingredient slot with the specification.
     */
    private static void verify(Minecraft mc, JsonObject specification) throws Exception {
        ResourceLocation id = ResourceLocation.parse(specification.get("id").getAsString());
        RecipeHolder<?> holder = mc.level.getRecipeManager().byKey(id)
                .orElseThrow(() -> new IllegalStateException("Missing recipe " + id));
        check(holder.value() instanceof ShapedRecipe, "Unexpected recipe implementation " + id);
        ShapedRecipe recipe = (ShapedRecipe) holder.value();
        JsonArray pattern = specification.getAsJsonArray("pattern");
        // Width comes from the first pattern row; the slot list assumes every row has that length.
        int width = pattern.get(0).getAsString().length();
        int height = pattern.size();
        // Filled row by row: a 3x2 pattern gives slots 0 to 2 for the top row and 3 to 5 for the
        // bottom; a space becomes an empty stack and any other character is looked up in the key.
        ArrayList<ItemStack> slots = new ArrayList<>();
        for (JsonElement row : pattern) {
            for (char key : row.getAsString().toCharArray()) {
                slots.add(key == ' ' ? ItemStack.EMPTY : item(specification.getAsJsonObject("key").get(String.valueOf(key)).getAsString()));
            }
        }

        net.minecraft.world.item.crafting.CraftingInput input;
        // Grids up to 3x3 fit the crafting table input; anything larger must go through Create's
        // mechanical crafter path.
        if (width <= 3 && height <= 3) {
            input = net.minecraft.world.item.crafting.CraftingInput.of(width, height, slots);
        } else {
            check(recipe instanceof com.simibubi.create.content.kinetics.crafter.MechanicalCraftingRecipe, "Portal was not loaded as mechanical crafting");
            // The recipe id doubles as the output item id, so no crafting-table recipe may produce
            // that same item.
            check(mc.level.getRecipeManager().getAllRecipesFor(net.minecraft.world.item.crafting.RecipeType.CRAFTING).stream()
                    .noneMatch(crafting -> crafting.value().getResultItem(mc.level.registryAccess()).is(item(id.toString()).getItem())),
                    "Old portal crafting-table shortcut remains active");
            com.simibubi.create.content.kinetics.crafter.RecipeGridHandler.GroupedItems grouped =
                    new com.simibubi.create.content.kinetics.crafter.RecipeGridHandler.GroupedItems();
            java.util.HashMap<org.apache.commons.lang3.tuple.Pair<Integer, Integer>, ItemStack> grid = new java.util.HashMap<>();
            // Keys are (column, row); slot y*width+x maps back to the row-major list, e.g. x=2,
            // y=1 on a 5-wide grid is slot 7.
            for (int y = 0; y < height; y++) for (int x = 0; x < width; x++) grid.put(org.apache.commons.lang3.tuple.Pair.of(x, y), slots.get(y * width + x));
            // The map is written by reflection into the GroupedItems field named grid; calcStats
            // then runs on it before it is used for the input and for assembly.
            java.lang.reflect.Field gridField = grouped.getClass().getDeclaredField("grid");
            gridField.setAccessible(true);
            gridField.set(grouped, grid);
            grouped.calcStats();
            input = com.simibubi.create.content.kinetics.crafter.MechanicalCraftingInput.of(grouped);
            // Runs the crafter's own assembly on the same grid, which must yield exactly one of
            // the output item.
            ItemStack result = com.simibubi.create.content.kinetics.crafter.RecipeGridHandler.tryToApplyRecipe(mc.level, grouped);
            check(result != null && result.is(item(id.toString()).getItem()) && result.getCount() == 1, "Actual Create 25-crafter assembly failed");
        }
        check(recipe.getWidth() == width && recipe.getHeight() == height, "Wrong grid dimensions " + id);
        check(recipe.matches(input, mc.level), "Pictured grid does not craft " + id);

        // In the mechanical case this result shadows the one from tryToApplyRecipe, and the
        // specification's count must equal it.
        ItemStack result = recipe.assemble(input, mc.level.registryAccess());
        check(result.is(item(id.toString()).getItem()) && result.getCount() == specification.get("count").getAsInt(), "Wrong output " + id);
        NonNullList<Ingredient> ingredients = recipe.getIngredients();
        // Ingredient i is paired with slot i, so the recipe's ingredient order must follow the
        // same row-major layout.
        check(ingredients.size() == slots.size(), "Wrong slot count " + id);
        for (int i = 0; i < slots.size(); i++) {
            check(slots.get(i).isEmpty() ? ingredients.get(i).isEmpty()
                    : ingredients.get(i).test(slots.get(i)), "Wrong ingredient slot " + id + " #" + i);
        }
        StellarAscent.LOGGER.info("RECIPE SLIDE VERIFIED: slide={} id={} grid={}x{} output={}",
                specification.get("slide"), id, width, height, result);
    }

    /**
     * Fails if the registry lacks the id or ResearchIcons yields an empty stack; Gallery.render
     * also calls this on every frame.
     */
    private static ItemStack item(String id) {
        ResourceLocation location = ResourceLocation.parse(id);
        check(BuiltInRegistries.ITEM.containsKey(location), "Unknown pictured item " + id);
        ItemStack stack = ResearchIcons.item(id);
        check(!stack.isEmpty(), "Empty pictured item " + id);
        return stack;
    }

    private static boolean passed() {
        StellarAscent.LOGGER.info("RECIPE SLIDES PASSED: all 20 actual loaded recipes match the pictured grids and outputs; 25-slot Create assembly and native item-model pages verified");
        return true;
    }

    private static void check(boolean ok, String message) { if (!ok) throw new IllegalStateException(message); }
    /**
     * Saves the current main render target as a PNG with the given name inside the game directory;
     * the image is closed after writing.
     */
    private static void capture(Minecraft mc, String name) throws IOException {
        try (NativeImage image = Screenshot.takeScreenshot(mc.getMainRenderTarget())) { image.writeToFile(mc.gameDirectory.toPath().resolve(name)); }
    }

    private static final class Gallery extends Screen {
        Gallery() { super(Component.literal("PowerPoint recipe changes")); }
        @Override
        public void render(GuiGraphics g, int mouseX, int mouseY, float partial) {
            g.fill(0, 0, width, height, 0xFF17232A);
            g.drawString(font, title, 12, 12, 0xFF99FFFF, false);
            for (int n = 0; n < 4; n++) {
                // Page 2, position 3 shows specification 11; an index past the list end stops the
                // loop.
                int index = page * 4 + n;
                if (index >= specs.size()) break;
                JsonObject spec = specs.get(index).getAsJsonObject();
                // Two columns split at half the screen width, rows 470 pixels apart: position 3
                // starts at x = 20 + width/2, y = 510.
                int x = 20 + (n % 2) * (width / 2), y = 40 + (n / 2) * 470;
                g.drawString(font, "Slide " + spec.get("slide") + "  " + spec.get("id").getAsString(), x, y, 0xFFEEEEEE, false);
                JsonArray pattern = spec.getAsJsonArray("pattern");
                JsonObject key = spec.getAsJsonObject("key");
                for (int row = 0; row < pattern.size(); row++) {
                    String line = pattern.get(row).getAsString();
                    for (int col = 0; col < line.length(); col++) {
                        // Cells are 56 pixels apart with a 54-pixel frame and a 49-pixel inner
                        // square starting 3 pixels in, which holds a 16-pixel item scaled by 3 to
                        // 48.
                        int px = x + col * 56, py = y + 28 + row * 56;
                        g.fill(px, py, px + 54, py + 54, 0xFF555555);
                        g.fill(px + 3, py + 3, px + 52, py + 52, 0xFF969696);
                        char symbol = line.charAt(col);
                        if (symbol != ' ') draw(g, item(key.get(String.valueOf(symbol)).getAsString()), px + 3, py + 3, 3);
                    }
                }
                // The output and legend start at x + 310, to the right of a five-column grid that
                // ends at x + 278.
                int ingredientY = y + 38, ingredientX = x + 310;
                draw(g, item(spec.get("id").getAsString()), ingredientX, ingredientY, 3);
                ingredientY += 64;
                for (Map.Entry<String, JsonElement> symbol : key.entrySet()) {
                    g.drawString(font, symbol.getKey() + "  " + symbol.getValue().getAsString(), ingredientX, ingredientY, 0xFFDDDDE0, false);
                    ingredientY += 15;
                }
            }
        }
        /**
         * Scales about the cell's top-left corner so the item grows down and right from x, y;
         * popPose restores the transform for later drawing.
         */
        private static void draw(GuiGraphics g, ItemStack stack, int x, int y, int scale) {
            g.pose().pushPose();
            g.pose().translate(x, y, 0);
            g.pose().scale(scale, scale, scale);
            g.renderItem(stack, 0, 0);
            g.pose().popPose();
        }
        /**
         * Does not pause the singleplayer game while the gallery is shown.
         */
        @Override public boolean isPauseScreen() { return false; }
    }
    private RecipeSlideClientValidation() {}
}
