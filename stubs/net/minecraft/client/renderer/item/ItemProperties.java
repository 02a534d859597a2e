// Plain stand-in for Minecraft's net.minecraft.client.renderer.item.ItemProperties: only what this project calls.
package net.minecraft.client.renderer.item;

public class ItemProperties {
}
