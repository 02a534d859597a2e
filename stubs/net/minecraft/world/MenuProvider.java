// Plain stand-in for Minecraft's net.minecraft.world.MenuProvider: only what this project calls.
package net.minecraft.world;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;

public interface MenuProvider {
    Component getDisplayName();
    AbstractContainerMenu createMenu(int containerId, Inventory playerInventory, Player player);
}
