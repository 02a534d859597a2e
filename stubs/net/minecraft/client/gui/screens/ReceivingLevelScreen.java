// Plain stand-in for Minecraft's net.minecraft.client.gui.screens.ReceivingLevelScreen: only what this project calls.
package net.minecraft.client.gui.screens;

public class ReceivingLevelScreen {
    public static class Reason {}
}
