// Plain stand-in for Minecraft's net.minecraft.core.HolderSet: only what this project calls.
package net.minecraft.core;

public class HolderSet<T> {
    public static class Named<T> {}
}
