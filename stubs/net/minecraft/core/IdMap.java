// Plain stand-in for Minecraft's net.minecraft.core.IdMap: only what this project calls.
package net.minecraft.core;

public class IdMap<T> {
}
