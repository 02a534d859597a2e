// Plain stand-in for Minecraft's net.minecraft.world.level.pathfinder.Node: only what this project calls.
package net.minecraft.world.level.pathfinder;

public class Node {
}
