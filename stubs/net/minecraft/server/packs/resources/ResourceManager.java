// Plain stand-in for Minecraft's net.minecraft.server.packs.resources.ResourceManager: only what this project calls.
package net.minecraft.server.packs.resources;

/** Finds resource files by id. */
@FunctionalInterface
public interface ResourceManager extends ResourceProvider {
}
