/*
 * Shows a screen that either hands drawing to EquipmentShowcase for a mode above 0 or, otherwise,
 * lays out the mod's equipment items in a four-column grid with their names. Mode 0 also runs
 * EquipmentVisualValidation.check when constructed, and the screen reports itself as non-pausing.
 */
package com.obrolio.stellarascent.client;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

public final class EquipmentGallery extends Screen {
    private final String[] names = {
            "oxygenator", "gas_tank", "creative_gas_tank", "gas_pipe", "pressure_pump",
            "pcr_machine", "hybridiser", "lab_worktop", "thawing_block", "frozen_specimen",
            "space_helmet", "space_jetpack", "dna_extractor", "dna_sample", "dna_egg",
            "dna_seed", "microscope", "space_speedometer", "creative_space_jetpack"
    };

    /**
     * A value above 0 is passed to EquipmentShowcase.draw; 0 or below draws the item grid.
     */
    private final int mode;

    public EquipmentGallery() {
        this(0);
    }

    public EquipmentGallery(int mode) {
        super(Component.literal("Stellar equipment"));
        this.mode = mode;
        if (mode == 0) EquipmentVisualValidation.check();
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public void render(GuiGraphics g, int mx, int my, float partial) {
        if (mode > 0) {
            EquipmentShowcase.draw(g, width, height, mode);
            return;
        }
        g.fill(0, 0, width, height, 0xFF0B1928);
        g.drawCenteredString(font, "Stellar equipment - original materials", width / 2, 5, 0xFF66EEEE);
        float cw = width / 4.0f;
        // Rows = ceil(19 / 4) = 5 through (n + 3) / 4; the height below the 25-pixel title band is
        // split among them.
        float ch = (height - 25) / (float) ((names.length + 3) / 4);
        for (int i = 0; i < names.length; i++) {
            int x = (int) ((i % 4 + 0.5) * cw);
            int y = (int) (25 + (i / 4 + 0.43) * ch);
            ItemStack stack = new ItemStack(BuiltInRegistries.ITEM.get(
                    ResourceLocation.fromNamespaceAndPath("stellarascent", names[i])));
            // Items are 16 pixels, so scale grows the icon with its cell and the -8 * scale shift
            // centres it on x, y; cells of 100 by 48 give a scale of 1.824.
            float scale = Math.min(cw, ch) * 0.038f;
            g.pose().pushPose();
            g.pose().translate(x - 8 * scale, y - 8 * scale, 0);
            g.pose().scale(scale, scale, scale);
            g.renderItem(stack, 0, 0);
            g.pose().popPose();
            g.drawCenteredString(font, stack.getHoverName(), x, (int) (y + ch * 0.35), 0xFFBCDDE8);
        }
        g.flush();
    }
}
