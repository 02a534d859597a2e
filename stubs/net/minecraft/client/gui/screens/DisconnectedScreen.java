// Plain stand-in for Minecraft's net.minecraft.client.gui.screens.DisconnectedScreen: only what this project calls.
package net.minecraft.client.gui.screens;

import net.minecraft.network.chat.Component;

public class DisconnectedScreen extends Screen {
    private final Screen parent;

    /**
     * The reason is dropped and no button added; Minecraft shows it with a back button.
     */
    public DisconnectedScreen(Screen parent, Component title, Component reason) { super(title); this.parent = parent; }
}
