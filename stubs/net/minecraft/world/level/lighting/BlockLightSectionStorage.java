// Plain stand-in for Minecraft's net.minecraft.world.level.lighting.BlockLightSectionStorage: only what this project calls.
package net.minecraft.world.level.lighting;

public class BlockLightSectionStorage {
}
