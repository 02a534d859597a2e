// Plain stand-in for Minecraft's net.minecraft.resources.ResourceLocation: only what this project calls.
package net.minecraft.resources;

public class ResourceLocation {
}
