// Plain stand-in for Minecraft's net.minecraft.world.level.block.state.properties.Half: only what this project calls.
package net.minecraft.world.level.block.state.properties;

public enum Half {
    TOP, BOTTOM
}
