// Plain stand-in for Minecraft's net.minecraft.core.QuartPos: only what this project calls.
package net.minecraft.core;

public class QuartPos {
}
