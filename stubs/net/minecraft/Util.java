// Plain stand-in for Minecraft's net.minecraft.Util: only what this project calls.
package net.minecraft;

public class Util {
}
