// Plain stand-in for Minecraft's net.minecraft.util.FastColor: only what this project calls.
package net.minecraft.util;

public class FastColor {
}
