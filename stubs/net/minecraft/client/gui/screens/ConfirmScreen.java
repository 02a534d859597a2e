// Plain stand-in for Minecraft's net.minecraft.client.gui.screens.ConfirmScreen: only what this project calls.
package net.minecraft.client.gui.screens;

import it.unimi.dsi.fastutil.booleans.BooleanConsumer;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

public class ConfirmScreen extends Screen {
    protected final BooleanConsumer callback;
    /**
     * Kept but never drawn, while Minecraft shows it as wrapped text under the title.
     */
    private final Component message;

    public ConfirmScreen(BooleanConsumer callback, Component title, Component message) { super(title); this.callback = callback; this.message = message; }

    @Override
    protected void init() {
        addRenderableWidget(Button.builder(Component.translatable("gui.yes"), b -> callback.accept(true)).bounds(width / 2 - 155, height / 6 + 96, 150, 20).build());
        addRenderableWidget(Button.builder(Component.translatable("gui.no"), b -> callback.accept(false)).bounds(width / 2 + 5, height / 6 + 96, 150, 20).build());
    }

    @Override
    public void onClose() { callback.accept(false); }
}
