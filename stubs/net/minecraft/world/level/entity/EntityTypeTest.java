// Plain stand-in for Minecraft's net.minecraft.world.level.entity.EntityTypeTest: only what this project calls.
package net.minecraft.world.level.entity;

public class EntityTypeTest<T, U> {
}
