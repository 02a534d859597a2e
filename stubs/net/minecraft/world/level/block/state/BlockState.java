// Plain stand-in for Minecraft's net.minecraft.world.level.block.state.BlockState: only what this project calls.
package net.minecraft.world.level.block.state;

public class BlockState {
}
