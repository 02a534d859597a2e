// Plain stand-in for Minecraft's net.minecraft.world.entity.EntityType: only what this project calls.
package net.minecraft.world.entity;

public class EntityType<T> {
    public static class Builder<T, U> {}
    public static class PIG {}
    public static class ZOMBIE {}
}
