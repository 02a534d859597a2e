// Plain stand-in for Minecraft's net.minecraft.world.InteractionResult: only what this project calls.
package net.minecraft.world;

public class InteractionResult {
}
