// Plain stand-in for Minecraft's net.minecraft.world.level.block.state.properties.BedPart: only what this project calls.
package net.minecraft.world.level.block.state.properties;

public enum BedPart {
    HEAD, FOOT
}
