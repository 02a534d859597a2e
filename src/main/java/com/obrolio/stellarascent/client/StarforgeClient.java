/*
 * Registers the client-side parts of the starforge content on the mod event bus: the menu screen,
 * a custom renderer for the dark matter item, and textures for the dark fluid type. The screen
 * draws its 250×204 panel entirely with flat fills and text, with no background texture. It shows
 * progress and star status read from the menu.
 */
package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.world.starforge.StarforgeContent;
import com.obrolio.stellarascent.world.starforge.StarforgeMenu;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.client.extensions.common.IClientFluidTypeExtensions;
import net.neoforged.neoforge.client.extensions.common.IClientItemExtensions;
import net.neoforged.neoforge.client.extensions.common.RegisterClientExtensionsEvent;

@EventBusSubscriber(modid = "stellarascent", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
public final class StarforgeClient {
    private StarforgeClient() {}

    @SubscribeEvent
    public static void screens(RegisterMenuScreensEvent event) {
        event.register(StarforgeContent.MENU.get(), StarforgeScreen::new);
    }

    @SubscribeEvent
    public static void items(RegisterClientExtensionsEvent event) {
        // The renderer is built on the first request and kept in this anonymous instance, so every
        // later call returns the same object.
        event.registerItem(new IClientItemExtensions() {
            private BlockEntityWithoutLevelRenderer renderer;

            @Override
            public BlockEntityWithoutLevelRenderer getCustomRenderer() {
                if (renderer == null) {
                    Minecraft minecraft = Minecraft.getInstance();
                    renderer = new DarkMatterRenderer(minecraft.getBlockEntityRenderDispatcher(), minecraft.getEntityModels());
                }
                return renderer;
            }
        }, StarforgeContent.DARK_MATTER_ITEM.get());
    }

    @SubscribeEvent
    public static void fluids(RegisterClientExtensionsEvent event) {
        event.registerFluidType(new IClientFluidTypeExtensions() {
            @Override
            public net.minecraft.resources.ResourceLocation getStillTexture() {
                // Still and flowing states share one sprite; `StarforgeClientValidation` checks
                // that this sprite was stitched into the block atlas.
                return net.minecraft.resources.ResourceLocation.parse("stellarascent:block/dark_matter");
            }

            @Override
            public net.minecraft.resources.ResourceLocation getFlowingTexture() {
                return getStillTexture();
            }
        }, StarforgeContent.DARK_TYPE.get());
    }

    public static final class StarforgeScreen extends AbstractContainerScreen<StarforgeMenu> {
        public StarforgeScreen(StarforgeMenu menu, Inventory inventory, Component title) {
            super(menu, inventory, title);
            // Panel size; the label positions below are relative to the panel's top-left corner.
            imageWidth = 250;
            imageHeight = 204;
            titleLabelX = 12;
            titleLabelY = 10;
            inventoryLabelX = 44;
            inventoryLabelY = 104;
        }

        @Override
        protected void renderBg(GuiGraphics g, float partialTick, int mouseX, int mouseY) {
            int left = leftPos;
            int top = topPos;
            // Draws a 1-pixel outline by filling one pixel beyond each side, then the body over
            // it, then a 4-pixel strip on the left edge.
            g.fill(left - 1, top - 1, left + 251, top + 205, 0xffb887f0);
            g.fill(left, top, left + 250, top + 204, 0xff101829);
            g.fill(left, top, left + 4, top + 204, 0xffe6a64b);
            g.drawString(font, "ANTIMATTER", left + 30, top + 32, 0xffb9c8df, false);
            g.drawString(font, "DARK MATTER", left + 153, top + 32, 0xffd2b2f4, false);
            // Each slot gets an 18×18 border around a 16×16 well, using the slot's panel-relative
            // coordinates.
            for (Slot slot : menu.slots) {
                g.fill(left + slot.x - 1, top + slot.y - 1, left + slot.x + 17, top + slot.y + 17, 0xff63708c);
                g.fill(left + slot.x, top + slot.y, left + slot.x + 16, top + slot.y + 16, 0xff080f1c);
            }
            // The progress track is 68 pixels wide (from 85 to 153) and 6 pixels high.
            g.fill(left + 85, top + 56, left + 153, top + 62, 0xff35405b);
            // Maps progress 0–400 onto 0–68 pixels; for example, 200 gives 34 pixels. Values above
            // 400 stay full and negative values draw nothing.
            int fill = Math.clamp(menu.progress() * 68 / 400, 0, 68);
            g.fill(left + 85, top + 56, left + 85 + fill, top + 62, 0xffb784ef);
            // The status text comes from the stellar and working flags; it is green when stellar
            // power is present and orange otherwise.
            String state = menu.stellar()
                    ? (menu.working() ? "Refining with stellar power" : "Stellar power available")
                    : "Place on a star's outer surface";
            g.drawCenteredString(font, state, left + 125, top + 80,
                    menu.stellar() ? 0xff8ceac8 : 0xffffbf81);
            g.drawCenteredString(font, "No fuel needed  ·  1 : 1  ·  20 seconds", left + 125, top + 92, 0xff9cacc4);
        }

        @Override
        protected void renderLabels(GuiGraphics g, int mouseX, int mouseY) {
            g.drawString(font, title, titleLabelX, titleLabelY, 0xfff4d5a4, false);
            g.drawString(font, playerInventoryTitle, inventoryLabelX, inventoryLabelY, 0xffa9b9cf, false);
        }

        @Override
        public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
            // The tooltip is rendered after `super.render` so that hovered-slot tooltips appear
            // above the slots.
            super.render(g, mouseX, mouseY, partialTick);
            renderTooltip(g, mouseX, mouseY);
        }
    }
}
