// Plain stand-in for Minecraft's net.minecraft.client.KeyboardHandler: only what this project calls.
package net.minecraft.client;

/** The clipboard kept in memory. */
public class KeyboardHandler {
    /**
     * Kept in memory only; the game reads and writes the system clipboard.
     */
    private String clipboard = "";

    public String getClipboard() { return clipboard; }
    public void setClipboard(String text) { clipboard = text; }
}
