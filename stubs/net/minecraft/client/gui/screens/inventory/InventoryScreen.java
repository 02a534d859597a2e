// Plain stand-in for Minecraft's net.minecraft.client.gui.screens.inventory.InventoryScreen: only what this project calls.
package net.minecraft.client.gui.screens.inventory;

public class InventoryScreen {
}
