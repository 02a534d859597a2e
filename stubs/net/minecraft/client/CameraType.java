// Plain stand-in for Minecraft's net.minecraft.client.CameraType: only what this project calls.
package net.minecraft.client;

public class CameraType {
}
