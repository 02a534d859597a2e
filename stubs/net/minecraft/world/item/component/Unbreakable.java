// Plain stand-in for Minecraft's net.minecraft.world.item.component.Unbreakable: only what this project calls.
package net.minecraft.world.item.component;

public record Unbreakable(boolean showInTooltip) {}
