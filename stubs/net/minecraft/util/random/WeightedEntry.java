// Plain stand-in for Minecraft's net.minecraft.util.random.WeightedEntry: only what this project calls.
package net.minecraft.util.random;

/** An entry drawn from a weighted list in proportion to its weight. */
public interface WeightedEntry {
    int weight();
}
