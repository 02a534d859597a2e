// Plain stand-in for Minecraft's net.minecraft.client.Camera: only what this project calls.
package net.minecraft.client;

public class Camera {
}
