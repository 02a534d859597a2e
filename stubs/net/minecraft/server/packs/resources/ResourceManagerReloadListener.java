// Plain stand-in for Minecraft's net.minecraft.server.packs.resources.ResourceManagerReloadListener: only what this project calls.
package net.minecraft.server.packs.resources;

/** Told when the resources have been (re)loaded. */
@FunctionalInterface
public interface ResourceManagerReloadListener {
    void onResourceManagerReload(ResourceManager manager);
}
