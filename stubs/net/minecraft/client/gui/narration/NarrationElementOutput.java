// Plain stand-in for Minecraft's net.minecraft.client.gui.narration.NarrationElementOutput: only what this project calls.
package net.minecraft.client.gui.narration;

public class NarrationElementOutput {
}
