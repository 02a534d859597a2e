// Plain stand-in for Minecraft's net.minecraft.world.item.component.ItemContainerContents: only what this project calls.
package net.minecraft.world.item.component;

public class ItemContainerContents {
}
