// Plain stand-in for Minecraft's net.minecraft.world.level.entity.EntityTypeTest: only what this project calls.
package net.minecraft.world.level.entity;

public interface EntityTypeTest<B, T extends B> {
    T tryCast(B entity);
}
