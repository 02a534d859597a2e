// Plain stand-in for Minecraft's net.minecraft.world.level.LightLayer: only what this project calls.
package net.minecraft.world.level;

public class LightLayer {
    public static class BLOCK {}
    public static class SKY {}
}
