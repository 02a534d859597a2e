// Plain stand-in for Minecraft's net.minecraft.world.phys.shapes.CollisionContext: only what this project calls.
package net.minecraft.world.phys.shapes;

public class CollisionContext {
}
