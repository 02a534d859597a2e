// Plain stand-in for Minecraft's net.minecraft.server.packs.resources.ResourceManager: only what this project calls.
package net.minecraft.server.packs.resources;

public class ResourceManager {
}
