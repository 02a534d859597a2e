// Plain stand-in for Minecraft's net.minecraft.world.level.block.state.properties.AttachFace: only what this project calls.
package net.minecraft.world.level.block.state.properties;

public enum AttachFace {
    FLOOR, WALL, CEILING
}
