// Plain stand-in for Minecraft's net.minecraft.world.phys.shapes.BooleanOp: only what this project calls.
package net.minecraft.world.phys.shapes;

public class BooleanOp {
    public static class AND {}
}
