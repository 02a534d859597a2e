// Plain stand-in for Minecraft's net.minecraft.world.Difficulty: only what this project calls.
package net.minecraft.world;

public enum Difficulty {
    PEACEFUL, EASY, NORMAL, HARD;

    public int getId() { return ordinal(); }
}
