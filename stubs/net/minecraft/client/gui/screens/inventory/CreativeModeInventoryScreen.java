// Plain stand-in for Minecraft's net.minecraft.client.gui.screens.inventory.CreativeModeInventoryScreen: only what this project calls.
package net.minecraft.client.gui.screens.inventory;

public class CreativeModeInventoryScreen {
}
