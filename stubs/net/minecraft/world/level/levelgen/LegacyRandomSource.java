// Plain stand-in for Minecraft's net.minecraft.world.level.levelgen.LegacyRandomSource: only what this project calls.
package net.minecraft.world.level.levelgen;

public class LegacyRandomSource {
}
