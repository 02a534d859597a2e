// Plain stand-in for Minecraft's net.minecraft.world.level.block.state.properties.StairsShape: only what this project calls.
package net.minecraft.world.level.block.state.properties;

public enum StairsShape {
    STRAIGHT, INNER_LEFT, INNER_RIGHT, OUTER_LEFT, OUTER_RIGHT
}
