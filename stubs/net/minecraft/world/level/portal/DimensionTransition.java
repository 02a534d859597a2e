// Plain stand-in for Minecraft's net.minecraft.world.level.portal.DimensionTransition: only what this project calls.
package net.minecraft.world.level.portal;

public class DimensionTransition {
}
