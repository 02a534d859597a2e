// Plain stand-in for Minecraft's net.minecraft.world.phys.HitResult: only what this project calls.
package net.minecraft.world.phys;

public class HitResult {
    public static class Type<T> {
        public static class BLOCK {}
    }
}
