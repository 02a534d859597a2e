// Plain stand-in for Minecraft's net.minecraft.core.NonNullList: only what this project calls.
package net.minecraft.core;

public class NonNullList<T> {
}
