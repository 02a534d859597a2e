/*
 * The block item for frozen specimens, named "Frozen <genome name>" when it carries a valid
 * genome. Its tooltip adds handling hints and the adult body scale.
 */
package com.obrolio.stellarascent.world.genetics;

import java.util.List;
import java.util.Locale;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;

public final class FrozenItem extends BlockItem {
    /**
     * This looks up the frozen specimen block when the item is constructed, so the block must
     * already be registered.
     */
    public FrozenItem() { super(GeneticsContent.FROZEN.get(), new Properties()); }
    @Override public Component getName(ItemStack stack) { var dna = DnaItem.data(stack); return Genomes.valid(dna) ? Component.literal("Frozen "+Genomes.name(dna)) : super.getName(stack); }
    @Override public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> lines, TooltipFlag flag) {
        super.appendHoverText(stack, context, lines, flag);
        lines.add(Component.literal("Silk Touch preserves the specimen"));
        lines.add(Component.literal("Thawing Block: recover DNA in 2 minutes"));
        var dna = DnaItem.data(stack);
        // Locale.ROOT keeps a dot as the decimal separator; a BodyScale of 2 prints "Adult size:
        // 2.0x".
        if (Genomes.valid(dna)) lines.add(Component.literal(String.format(Locale.ROOT, "Adult size: %.1fx", dna.getFloat("BodyScale"))));
    }
}
