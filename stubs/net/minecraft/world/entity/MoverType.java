// Plain stand-in for Minecraft's net.minecraft.world.entity.MoverType: only what this project calls.
package net.minecraft.world.entity;

public class MoverType {
    public static class SELF {}
}
