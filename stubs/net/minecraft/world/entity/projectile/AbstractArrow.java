// Plain stand-in for Minecraft's net.minecraft.world.entity.projectile.AbstractArrow: only what this project calls.
package net.minecraft.world.entity.projectile;

public class AbstractArrow {
    public static class Pickup {
        public static class DISALLOWED {}
    }
}
