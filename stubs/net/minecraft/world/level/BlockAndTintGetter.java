// Plain stand-in for Minecraft's net.minecraft.world.level.BlockAndTintGetter: only what this project calls.
package net.minecraft.world.level;

public class BlockAndTintGetter {
}
