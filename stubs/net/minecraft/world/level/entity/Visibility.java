// Plain stand-in for Minecraft's net.minecraft.world.level.entity.Visibility: only what this project calls.
package net.minecraft.world.level.entity;

public class Visibility {
}
