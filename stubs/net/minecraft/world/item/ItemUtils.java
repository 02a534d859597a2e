// Plain stand-in for Minecraft's net.minecraft.world.item.ItemUtils: only what this project calls.
package net.minecraft.world.item;

import net.minecraft.world.entity.player.Player;

public class ItemUtils {
    public static ItemStack createFilledResult(ItemStack empty, Player player, ItemStack filled) {
        boolean infinite = player.hasInfiniteMaterials();
        if (infinite) { if (!player.getInventory().contains(filled)) player.getInventory().add(filled); return empty; }
        empty.consume(1, player);
        if (empty.isEmpty()) return filled;
        if (!player.getInventory().add(filled)) player.drop(filled, false);
        return empty;
    }
}
