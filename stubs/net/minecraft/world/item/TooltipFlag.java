// Plain stand-in for Minecraft's net.minecraft.world.item.TooltipFlag: only what this project calls.
package net.minecraft.world.item;

public interface TooltipFlag {
    TooltipFlag NORMAL = () -> false;

    boolean isAdvanced();
}
