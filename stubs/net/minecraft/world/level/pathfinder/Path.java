// Plain stand-in for Minecraft's net.minecraft.world.level.pathfinder.Path: only what this project calls.
package net.minecraft.world.level.pathfinder;

public class Path {
}
