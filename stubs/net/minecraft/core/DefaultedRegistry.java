// Plain stand-in for Minecraft's net.minecraft.core.DefaultedRegistry: only what this project calls.
package net.minecraft.core;

public class DefaultedRegistry<T> {
}
