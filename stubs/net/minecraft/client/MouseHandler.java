// Plain stand-in for Minecraft's net.minecraft.client.MouseHandler: only what this project calls.
package net.minecraft.client;

public class MouseHandler {
}
