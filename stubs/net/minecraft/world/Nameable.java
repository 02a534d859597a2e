// Plain stand-in for Minecraft's net.minecraft.world.Nameable: only what this project calls.
package net.minecraft.world;

public class Nameable {
}
