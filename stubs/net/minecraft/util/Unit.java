// Plain stand-in for Minecraft's net.minecraft.util.Unit: only what this project calls.
package net.minecraft.util;

public enum Unit { INSTANCE }
