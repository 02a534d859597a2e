// Plain stand-in for Minecraft's net.minecraft.world.InteractionResultHolder: only what this project calls.
package net.minecraft.world;

public class InteractionResultHolder<T> {
}
