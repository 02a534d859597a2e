// Plain stand-in for Minecraft's net.minecraft.client.gui.screens.ReceivingLevelScreen: only what this project calls.
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.GuiGraphics;
import java.util.function.BooleanSupplier;
import net.minecraft.network.chat.Component;

/** Stays open until the level is ready, then closes on its tick. */
public class ReceivingLevelScreen extends Screen {
    private final BooleanSupplier levelReceived;
    private final Reason reason;

    public ReceivingLevelScreen(BooleanSupplier levelReceived, Reason reason) { super(Component.translatable("connect.joining")); this.levelReceived = levelReceived; this.reason = reason; }

    @Override
    public void tick() { if (levelReceived.getAsBoolean()) onClose(); }

    @Override
    public void onClose() { minecraft.setScreen(null); }

    @Override
    public boolean isPauseScreen() { return false; }

    public enum Reason { NETHER_PORTAL, END_PORTAL, OTHER }
    @Override public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {}
}
