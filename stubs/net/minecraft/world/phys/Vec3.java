// Plain stand-in for Minecraft's net.minecraft.world.phys.Vec3: only what this project calls.
package net.minecraft.world.phys;

public class Vec3 {
    public static class ZERO {}
}
