// Plain stand-in for Minecraft's net.minecraft.client.sounds.AudioStream: only what this project calls.
package net.minecraft.client.sounds;

public interface AudioStream {
}
