// Plain stand-in for Minecraft's net.minecraft.world.level.material.Fluids: only what this project calls.
package net.minecraft.world.level.material;

public class Fluids {
    public static class WATER {}
}
