// Plain stand-in for Minecraft's net.minecraft.client.gui.components.Button: only what this project calls.
package net.minecraft.client.gui.components;

public class Button {
    public static class OnPress {}
}
