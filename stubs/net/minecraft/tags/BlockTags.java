// Plain stand-in for Minecraft's net.minecraft.tags.BlockTags: only what this project calls.
package net.minecraft.tags;

public class BlockTags {
    public static class LEAVES {}
    public static class LOGS {}
}
