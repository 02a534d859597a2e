// Plain stand-in for Minecraft's net.minecraft.world.entity.MobCategory: only what this project calls.
package net.minecraft.world.entity;

public class MobCategory {
    public static class MONSTER {}
}
