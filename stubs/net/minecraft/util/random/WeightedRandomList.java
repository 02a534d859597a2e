// Plain stand-in for Minecraft's net.minecraft.util.random.WeightedRandomList: only what this project calls.
package net.minecraft.util.random;

public class WeightedRandomList<T> {
}
