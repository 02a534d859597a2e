// Plain stand-in for Minecraft's net.minecraft.world.level.material.FogType: only what this project calls.
package net.minecraft.world.level.material;

public enum FogType {
    LAVA, WATER, POWDER_SNOW, NONE
}
