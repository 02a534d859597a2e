// Plain stand-in for Minecraft's net.minecraft.server.packs.resources.ResourceProvider: only what this project calls.
package net.minecraft.server.packs.resources;

/** Where shader and other resource files are read from. */
public interface ResourceProvider {
}
