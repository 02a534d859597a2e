// Plain stand-in for Minecraft's net.minecraft.world.entity.Entity: only what this project calls.
package net.minecraft.world.entity;

public class Entity {
    public static class MoveFunction {}
    public static class RemovalReason {}
}
