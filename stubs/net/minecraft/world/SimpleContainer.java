// Plain stand-in for Minecraft's net.minecraft.world.SimpleContainer: only what this project calls.
package net.minecraft.world;

public class SimpleContainer {
}
