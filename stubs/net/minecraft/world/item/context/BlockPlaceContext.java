// Plain stand-in for Minecraft's net.minecraft.world.item.context.BlockPlaceContext: only what this project calls.
package net.minecraft.world.item.context;

public class BlockPlaceContext {
}
