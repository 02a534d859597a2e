// Plain stand-in for Minecraft's net.minecraft.world.ItemInteractionResult: only what this project calls.
package net.minecraft.world;

public class ItemInteractionResult {
}
