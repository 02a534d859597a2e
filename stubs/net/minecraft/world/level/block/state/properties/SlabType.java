// Plain stand-in for Minecraft's net.minecraft.world.level.block.state.properties.SlabType: only what this project calls.
package net.minecraft.world.level.block.state.properties;

public enum SlabType {
    TOP, BOTTOM, DOUBLE
}
