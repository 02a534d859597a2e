// Plain stand-in for Minecraft's net.minecraft.core.IdMapper: only what this project calls.
package net.minecraft.core;

public class IdMapper<T> {
}
