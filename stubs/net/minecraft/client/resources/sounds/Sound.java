// Plain stand-in for Minecraft's net.minecraft.client.resources.sounds.Sound: only what this project calls.
package net.minecraft.client.resources.sounds;

public class Sound {
    public static class Type<T> {}
}
