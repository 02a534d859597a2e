// Plain stand-in for Minecraft's net.minecraft.world.level.gameevent.GameEvent: only what this project calls.
package net.minecraft.world.level.gameevent;

public class GameEvent {
    public static class Context {}
}
