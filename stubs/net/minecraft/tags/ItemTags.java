// Plain stand-in for Minecraft's net.minecraft.tags.ItemTags: only what this project calls.
package net.minecraft.tags;

public class ItemTags {
}
