// Plain stand-in for Minecraft's net.minecraft.client.gui.narration.NarratedElementType: only what this project calls.
package net.minecraft.client.gui.narration;

public enum NarratedElementType { TITLE, POSITION, HINT, USAGE }
