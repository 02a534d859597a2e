/*
 * Checks that the equipment blocks and items have baked art from the stellarascent namespace, then
 * shows them in a gallery screen and grabs a screenshot. tick is called repeatedly and keeps its
 * progress in the static ticks and checked fields. It waits through 50 qualifying calls, runs
 * every model check once, and throws IllegalStateException through require on the first failure.
 * It then counts a second run of calls for the screenshot and for completion. Gallery draws its
 * eight cells from items(), so its label arrays follow that list's order.
 */
package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.StellarAscent;
import com.obrolio.stellarascent.world.ModBlocks;
import com.obrolio.stellarascent.world.ModItems;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/** Real client renderer and item proof for the first-party equipment art/models. */
final class HardwareArtValidation {
    /**
     * Counts qualifying calls. It is reset to 0 when the checks pass, so the same counter first
     * delays the checks and then times the screenshot and the finish.
     */
    private static int ticks;
    /**
     * Set once every block and item check has passed; after that, only the gallery phase runs.
     */
    private static boolean checked;

    /**
     * Returns true once the gallery phase is over. Calls that return at the first test do not
     * advance the counter.
     */
    static boolean tick(Minecraft mc) {
        if (mc.player == null || !ClientHugeWorld.local() || ClientUniverse.entering()) {
            return false;
        }
        // Keeps the game from pausing when the window loses focus, so ticks keep arriving while
        // nobody is at the window.
        mc.options.pauseOnLostFocus = false;
        if (!checked) {
            // Checks start on the 50th qualifying call; calls 1 to 49 only count.
            if (++ticks < 50) return false;
            int states = 0, quads = 0;
            // Check the baked block model geometry of every state.
            for (Block block : List.of(ModBlocks.STELLAR_PORTAL.get(), ModBlocks.STELLAR_BEACON.get(), ModBlocks.ADVANCED_CAMERA.get(), ModBlocks.ASTEROID_SURVEYOR.get(), ModBlocks.SATELLITE.get(), ModBlocks.FLIGHT_BRAKE.get(), ModBlocks.ASTRAL_FLIGHT_ASSIST.get())) {
                for (BlockState state : block.getStateDefinition().getPossibleStates()) {
                    BakedModel model = mc.getBlockRenderer().getBlockModel(state);
                    require(model != mc.getModelManager().getMissingModel(), "Missing model: " + state);
                    int count = 0;
                    // cull -1 asks for the quads with no cull face (null), then 0 to 5 index
                    // Direction.values(), so each state is sampled across seven buckets.
                    for (int cull = -1; cull < 6; cull++) {
                        // A fixed seed makes models that vary by random return the same quads on
                        // every run.
                        List<BakedQuad> faceQuads = model.getQuads(state, cull < 0 ? null : Direction.values()[cull], RandomSource.create(31L));
                        for (BakedQuad quad : faceQuads) {
                            require(quad.getSprite().contents().name().getNamespace().equals("stellarascent"), "Unexpected texture: " + quad.getSprite().contents().name());
                            ++count;
                        }
                    }
                    // A state needs at least six quads across all buckets, the count of a plain
                    // cube, or it is reported as empty.
                    require(count >= 6, "Empty baked geometry: " + state);
                    quads += count;
                    ++states;
                    // Only these two blocks must be full cubes. Their outline and collision shapes
                    // are taken with an empty getter at the origin, so no neighbour can change
                    // them.
                    if (block == ModBlocks.FLIGHT_BRAKE.get() || block == ModBlocks.ASTRAL_FLIGHT_ASSIST.get()) {
                        require(Block.isShapeFullBlock(state.getShape(EmptyBlockGetter.INSTANCE, BlockPos.ZERO)), "Incomplete outline: " + state);
                        require(Block.isShapeFullBlock(state.getCollisionShape(EmptyBlockGetter.INSTANCE, BlockPos.ZERO)), "Incomplete collision: " + state);
                        require(state.canOcclude(), "Full block does not occlude: " + state);
                    }
                }
            }
            for (Item item : items()) {
                ItemStack stack = new ItemStack(item);
                // The item model is resolved against the current level and player, so overrides
                // that depend on them are applied.
                BakedModel model = mc.getItemRenderer().getModel(stack, mc.level, mc.player, 0);
                require(model != mc.getModelManager().getMissingModel(), "Missing item model: " + item);
                // The particle icon is the texture checked here, and it must come from the
                // stellarascent namespace.
                require(model.getParticleIcon().contents().name().getNamespace().equals("stellarascent"), "Item uses missing/vanilla texture: " + item);
            }
            StellarAscent.LOGGER.info("HARDWARE ART: {} block states, {} baked quads, eight items and full-block collision passed", states, quads);
            // GUI scale 2 followed by resizeDisplay fixes the layout scale before the gallery
            // opens.
            mc.options.guiScale().set(2);
            mc.resizeDisplay();
            mc.setScreen(new Gallery());
            // Resetting ticks here means this same call increments it to 1 below. The screenshot
            // therefore fires 29 calls later, and true comes back on the call where ticks reaches
            // 51.
            checked = true;
            ticks = 0;
        }
        if (++ticks == 30) {
            // The callback ignores the result message; the file is written under the game
            // directory.
            Screenshot.grab(mc.gameDirectory, "dev242-hardware.png", mc.getMainRenderTarget(), message -> {});
        }
        return ticks > 50;
    }

    /**
     * Eight items, in the order that the gallery's names and details arrays follow; index i in
     * those arrays describes get(i).
     */
    private static List<Item> items() {
        return List.of(ModItems.STELLAR_PORTAL.get(), ModItems.STELLAR_BEACON.get(), ModItems.ASTEROID_SURVEYOR.get(), ModItems.DRAGON_COMPASS.get(), ModItems.ADVANCED_CAMERA.get(), ModItems.SATELLITE.get(), ModItems.FLIGHT_BRAKE.get(), ModItems.ASTRAL_FLIGHT_ASSIST.get());
    }

    private static void require(boolean condition, String message) {
        if (!condition) throw new IllegalStateException(message);
    }

    /**
     * Non-pausing screen that lays the eight items out in a 4 by 2 grid, with a name and a smaller
     * detail line under each item.
     */
    private static final class Gallery extends Screen {
        Gallery() { super(Component.literal("STELLAR ASCENT / EQUIPMENT")); }
        @Override public boolean isPauseScreen() { return false; }

        @Override
        public void render(GuiGraphics g, int mx, int my, float partial) {
            g.fill(0, 0, width, height, 0xFF080F1C);
            g.drawCenteredString(font, title, width / 2, 15, 0xFF7AEEEE);
            String[] names = {"Portal projector", "Beacon controls", "Asteroid surveyor", "Dragon compass", "Advanced camera", "Signal satellite", "Inertial brake", "Astral flight assist"};
            String[] details = {"Violet projection lens", "Compact destination display", "Satellite data console", "Live directional needle", "Optics + rear display", "Dish + animated receiver", "Full block / amber", "Full block / cyan"};
            // The width minus 32px of side margins is split into four columns, and the height
            // minus 65px is split into two rows. For example, a 480x270 screen gives cellW 112 and
            // cellH 102.
            int cellW = (width - 32) / 4, cellH = (height - 65) / 2;
            for (int i = 0; i < 8; i++) {
                // i % 4 picks the column and i / 4 picks the row, so items 0 to 3 fill the top
                // row.
                int x = 16 + i % 4 * cellW, y = 38 + i / 4 * cellH, cx = x + cellW / 2;
                g.fill(x + 3, y + 2, x + cellW - 3, y + cellH - 4, 0xFF152334);
                // Top stripe colour is amber for item 6, violet for items 0 and 3, and cyan for
                // the rest.
                g.fill(x + 3, y + 2, x + cellW - 3, y + 4, i == 6 ? 0xFFDFA54C : i == 0 || i == 3 ? 0xFF9862D8 : 0xFF45C3CE);
                // Scale the 16px item model up to fill the cell.
                float scale = Math.min((cellW - 25) / 16f, (cellH - 42) / 16f);
                g.pose().pushPose();
                // Shifting left by half the scaled 16px width centres the item on cx. In the
                // 480x270 example, scale is min(87/16, 60/16) = 3.75, so the shift is 30px.
                g.pose().translate(cx - 8f * scale, y + 12, 0f);
                g.pose().scale(scale, scale, scale);
                g.renderItem(new ItemStack(items().get(i)), 0, 0);
                g.pose().popPose();
                g.drawCenteredString(font, names[i], cx, y + cellH - 28, 0xFFE2EFF8);
                g.pose().pushPose();
                g.pose().translate(cx, y + cellH - 15, 0f);
                // The detail text is scaled about its own translated origin, so it stays centred
                // on cx while only its glyphs shrink.
                g.pose().scale(.75f, .75f, .75f);
                g.drawCenteredString(font, details[i], 0, 0, 0xFF90A7BF);
                g.pose().popPose();
            }
            g.drawCenteredString(font, "Simple 32px materials / distinct silhouettes and colours", width / 2, height - 14, 0xFF90A7BF);
        }
    }
}
