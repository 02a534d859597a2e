// Plain stand-in for Minecraft's net.minecraft.world.MenuProvider: only what this project calls.
package net.minecraft.world;

public interface MenuProvider {
}
