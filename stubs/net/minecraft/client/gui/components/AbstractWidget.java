// Plain stand-in for Minecraft's net.minecraft.client.gui.components.AbstractWidget: only what this project calls.
package net.minecraft.client.gui.components;

public class AbstractWidget {
}
