// Plain stand-in for Minecraft's net.minecraft.world.level.EmptyBlockGetter: only what this project calls.
package net.minecraft.world.level;

public class EmptyBlockGetter {
    public static class INSTANCE {}
}
