// Plain stand-in for Minecraft's net.minecraft.core.RegistryAccess: only what this project calls.
package net.minecraft.core;

public class RegistryAccess {
}
