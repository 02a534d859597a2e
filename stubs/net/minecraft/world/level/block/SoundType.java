// Plain stand-in for Minecraft's net.minecraft.world.level.block.SoundType: only what this project calls.
package net.minecraft.world.level.block;

public class SoundType {
    public static class AZALEA {}
    public static class GLASS {}
    public static class METAL {}
}
