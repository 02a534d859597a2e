// Plain stand-in for Minecraft's net.minecraft.world.entity.vehicle.Boat: only what this project calls.
package net.minecraft.world.entity.vehicle;

public class Boat {
    public static class Status {}
}
