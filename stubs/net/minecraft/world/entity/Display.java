// Plain stand-in for Minecraft's net.minecraft.world.entity.Display: only what this project calls.
package net.minecraft.world.entity;

public class Display {
    public static class ItemDisplay {}
}
