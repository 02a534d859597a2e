// Plain stand-in for Minecraft's net.minecraft.world.level.levelgen.PositionalRandomFactory: only what this project calls.
package net.minecraft.world.level.levelgen;

/** Makes a random source for a position; seeded from the level's seed. */
public interface PositionalRandomFactory {
    LegacyRandomSource at(int x, int y, int z);
}
