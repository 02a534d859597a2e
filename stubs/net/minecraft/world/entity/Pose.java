// Plain stand-in for Minecraft's net.minecraft.world.entity.Pose: only what this project calls.
package net.minecraft.world.entity;

public class Pose {
    public static class STANDING {}
}
