// Plain stand-in for Minecraft's net.minecraft.world.level.block.state.properties.IntegerProperty: only what this project calls.
package net.minecraft.world.level.block.state.properties;

public class IntegerProperty {
}
