// Plain stand-in for Minecraft's net.minecraft.world.item.component.DyedItemColor: only what this project calls.
package net.minecraft.world.item.component;

import java.util.List;
import net.minecraft.core.component.DataComponents;
import net.minecraft.world.item.DyeItem;
import net.minecraft.world.item.ItemStack;

public record DyedItemColor(int rgb, boolean showInTooltip) {
    public static int getOrDefault(ItemStack stack, int fallback) { DyedItemColor c = stack.get(DataComponents.DYED_COLOR); return c != null ? 0xFF000000 | c.rgb : fallback; }
    /**
     * Minecraft returns a plain copy for items not tagged dyeable; this stub dyes any stack.
     */
    public static ItemStack applyDyes(ItemStack stack, List<DyeItem> dyes) {
        ItemStack out = stack.copyWithCount(1);
        int r = 0, g = 0, b = 0, max = 0, n = 0;
        DyedItemColor old = stack.get(DataComponents.DYED_COLOR);
        if (old != null) { int c = old.rgb; r += c >> 16 & 255; g += c >> 8 & 255; b += c & 255; max += Math.max(c >> 16 & 255, Math.max(c >> 8 & 255, c & 255)); n++; }
        for (DyeItem dye : dyes) { int c = dye.getDyeColor().getTextureDiffuseColor(); int cr = c >> 16 & 255, cg = c >> 8 & 255, cb = c & 255; max += Math.max(cr, Math.max(cg, cb)); r += cr; g += cg; b += cb; n++; }
        if (n == 0) return out;
        r /= n; g /= n; b /= n;
        float avg = (float) max / n, cur = Math.max(r, Math.max(g, b));
        r = (int) (r * avg / cur); g = (int) (g * avg / cur); b = (int) (b * avg / cur);
        out.set(DataComponents.DYED_COLOR, new DyedItemColor((r << 16) | (g << 8) | b, old == null || old.showInTooltip));
        return out;
    }
}
