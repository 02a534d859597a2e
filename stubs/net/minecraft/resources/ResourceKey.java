// Plain stand-in for Minecraft's net.minecraft.resources.ResourceKey: only what this project calls.
package net.minecraft.resources;

public class ResourceKey<T> {
}
