// Plain stand-in for Minecraft's net.minecraft.client.Screenshot: only what this project calls.
package net.minecraft.client;

public class Screenshot {
}
