// Plain stand-in for Minecraft's net.minecraft.client.gui.screens.PauseScreen: only what this project calls.
package net.minecraft.client.gui.screens;

import net.minecraft.network.chat.Component;

public class PauseScreen extends Screen {
    /**
     * showPauseMenu is ignored; Minecraft adds the menu buttons only when it is true.
     */
    public PauseScreen(boolean showPauseMenu) { super(Component.translatable("menu.game")); }
}
