// Plain stand-in for Minecraft's net.minecraft.world.BossEvent: only what this project calls.
package net.minecraft.world;

public class BossEvent {
    public static class BossBarColor {}
    public static class BossBarOverlay {}
}
