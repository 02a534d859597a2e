// Plain stand-in for Minecraft's net.minecraft.world.inventory.AbstractContainerMenu: only what this project calls.
package net.minecraft.world.inventory;

public class AbstractContainerMenu {
}
