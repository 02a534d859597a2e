// Plain stand-in for Minecraft's net.minecraft.world.item.CompassItem: only what this project calls.
package net.minecraft.world.item;

public class CompassItem extends Item {
    public CompassItem(Properties properties) { super(properties); }
}
