// Plain stand-in for Minecraft's net.minecraft.world.item.context.DirectionalPlaceContext: only what this project calls.
package net.minecraft.world.item.context;

public class DirectionalPlaceContext {
}
