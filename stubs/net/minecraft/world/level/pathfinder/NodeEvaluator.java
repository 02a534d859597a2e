// Plain stand-in for Minecraft's net.minecraft.world.level.pathfinder.NodeEvaluator: only what this project calls.
package net.minecraft.world.level.pathfinder;

public class NodeEvaluator {
}
