// Plain stand-in for the host mod net.createmod.ponder.foundation.ui.PonderUI: only what this project calls.
package net.createmod.ponder.foundation.ui;

import com.mojang.blaze3d.vertex.PoseStack;
import net.createmod.ponder.foundation.PonderScene;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import java.util.List;

/** The screen that plays scenes. */
public class PonderUI extends Screen {
    private final List<PonderScene> scenes;
    private int index;
    private boolean comfyReading = true;

    public PonderUI(List<PonderScene> scenes) { super(Component.literal("Ponder")); this.scenes = scenes; }

    public PonderScene getActiveScene() { return scenes.get(index); }
    /** Plays the active scene from its start up to the given tick. */
    public void seekToTime(int time) {
        // This only plays forward from the current tick; Ponder's seek restarts the scene first.
        PonderScene current = getActiveScene();
        while (current.getCurrentTime() < time && !current.isFinished()) current.tick();
    }
    public void setComfyReadingEnabled(boolean enabled) { comfyReading = enabled; }

    /** Draws the active scene under its transform, fitted to this screen; the scene's world draws nothing here. */
    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
        PonderScene.SceneTransform transform = getActiveScene().getTransform();
        transform.updateScreenParams(width, height);
        PoseStack ms = graphics.pose();
        ms.pushPose();
        transform.apply(ms, partialTick);
        ms.popPose();
    }
}
