// Plain stand-in for Minecraft's net.minecraft.world.item.SpyglassItem: only what this project calls.
package net.minecraft.world.item;

/**
 * Unlike Minecraft's spyglass, no use behaviour is overridden here.
 */
public class SpyglassItem extends Item {
    public SpyglassItem(Item.Properties properties) { super(properties); }
}
