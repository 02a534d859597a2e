// Plain stand-in for Minecraft's net.minecraft.client.gui.components.DebugScreenOverlay: only what this project calls.
package net.minecraft.client.gui.components;

public class DebugScreenOverlay {
    /**
     * Nothing sets this, so showDebugScreen is always false; Minecraft toggles it with F3.
     */
    private boolean renderDebug;

    public boolean showDebugScreen() { return renderDebug; }
}
