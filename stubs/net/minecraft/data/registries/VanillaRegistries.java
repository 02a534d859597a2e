// Plain stand-in for Minecraft's net.minecraft.data.registries.VanillaRegistries: only what this project calls.
package net.minecraft.data.registries;

public class VanillaRegistries {
}
