// Plain stand-in for Minecraft's net.minecraft.client.gui.screens.worldselection.WorldOpenFlows: only what this project calls.
package net.minecraft.client.gui.screens.worldselection;

import net.minecraft.client.Minecraft;

/** No saves exist in this stand-in: opening a world fails and runs the failure callback. */
public class WorldOpenFlows {
    private final Minecraft minecraft;

    public WorldOpenFlows(Minecraft minecraft) { this.minecraft = minecraft; }

    public void openWorld(String worldName, Runnable onFail) { onFail.run(); }
}
