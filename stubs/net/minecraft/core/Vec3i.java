// Plain stand-in for Minecraft's net.minecraft.core.Vec3i: only what this project calls.
package net.minecraft.core;

public class Vec3i {
}
