/*
 * Shows a settings panel for one speedometer block, seeded from a server reply whose position and
 * tag data supply the mode flag and the background opacity. The toggle button and the nested
 * slider change only this screen's two fields. Done sends both back as a request and closes the
 * screen, while Cancel closes without sending, so nothing persists unless Done is pressed. Each
 * frame draws the panel and a preview that prefers the loaded client block entity's speed and
 * power over the values captured in the reply.
 */
package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.network.NavigationReply;
import com.obrolio.stellarascent.network.NavigationRequest;
import com.obrolio.stellarascent.world.SpaceSpeedometerBlockEntity;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.network.PacketDistributor;

/** Compact appearance editor for a space speedometer. */
public final class SpeedometerScreen extends Screen {
    /**
     * Kept for its block position, which Done and the preview lookup use, and for the tag values
     * the preview falls back to.
     */
    private final NavigationReply packet;
    private boolean advanced;
    private int opacity;
    private int left;
    private int top;

    public SpeedometerScreen(NavigationReply packet) {
        super(Component.translatable("speedometer.screen.title"));
        this.packet = packet;
        this.advanced = packet.data().getBoolean("Advanced");
        // Clamped so a stored value outside 0..100 cannot give the slider a start value below 0 or
        // above 1; 150 would otherwise start the slider at -0.5.
        this.opacity = Math.clamp(packet.data().getInt("BackgroundOpacity"), 0, 100);
    }

    @Override
    protected void init() {
        // Centers the 310 by 238 panel, and top never goes below 2: on a 200-pixel-high window
        // (200 - 238) / 2 = -19 becomes 2, so the title stays visible.
        left = (width - 310) / 2;
        top = Math.max(2, (height - 238) / 2);
        addRenderableWidget(Button.builder(advancedLabel(), button -> {
            advanced = !advanced;
            button.setMessage(advancedLabel());
        }).bounds(left + 12, top + 37, 286, 20).build());
        addRenderableWidget(new TransparencySlider(left + 12, top + 89));
        addRenderableWidget(Button.builder(Component.translatable("gui.done"), button -> {
            // Uses action code 13 with the mode word and the opacity; the validation fixture sends
            // the same code with bad values and expects the meter to ignore them.
            PacketDistributor.sendToServer(new NavigationRequest(
                    packet.pos(), 13,
                    advanced ? "advanced" : "basic", opacity));
            onClose();
        }).bounds(left + 12, top + 212, 137, 20).build());
        addRenderableWidget(Button.builder(Component.translatable("gui.cancel"), button -> onClose())
                .bounds(left + 161, top + 212, 137, 20).build());
    }

    private Component advancedLabel() {
        return Component.translatable(advanced
                ? "speedometer.screen.advanced_on" : "speedometer.screen.advanced_off");
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float delta) {
        renderBackground(graphics, mouseX, mouseY, delta);
        graphics.fill(left - 2, top - 2, left + 312, top + 240, 0xFF508D9C);
        graphics.fill(left, top, left + 310, top + 238, 0xFF091D2B);
        graphics.drawString(font, title, left + 12, top + 13, 0xFF93F4E8, false);
        graphics.drawString(font,
                Component.translatable("speedometer.screen.advanced_help"),
                left + 12, top + 65, 0xFF9FBAC3, false);
        graphics.drawString(font, Component.translatable(
                        "speedometer.screen.preview"),
                left + 12, top + 117, 0xFF9FBAC3, false);
        graphics.fill(left + 12, top + 130, left + 298, top + 179, 0xFF102634);
        // Maps percent to an 8-bit alpha: 75 gives 75 * 255 / 100f = 191.25, rounded to 191. At 0
        // the backdrop fill is skipped entirely.
        int alpha = Math.round(opacity * 255 / 100f);
        if (alpha > 0) graphics.fill(left + 22, top + 136, left + 288, top + 175,
                alpha << 24 | 0x03121D);
        double speed = packet.data().getDouble("Speed");
        boolean powered = packet.data().getBoolean("Powered");
        // A loaded block entity at the reply's position overrides the reply's snapshot, so the
        // preview tracks live readings while the screen stays open.
        if (minecraft.level != null && minecraft.level.getBlockEntity(packet.pos())
                instanceof SpaceSpeedometerBlockEntity meter) {
            speed = meter.total();
            powered = meter.powered();
        }
        graphics.drawCenteredString(font, SpaceSpeedometerClient.number(speed)
                + " blocks/s", left + 155, top + 140, 0xFF93F4E8);
        if (advanced) graphics.drawCenteredString(font, "X / Y / Z     Pitch / Yaw / Roll",
                left + 155, top + 158, 0xFF70BDB9);
        graphics.drawString(font, Component.translatable(powered
                        ? "speedometer.screen.powered" : "speedometer.screen.unpowered"),
                left + 12, top + 189, powered ? 0xFF93F4E8 : 0xFFD5B67D, false);
        // Widgets are drawn after the panel fills so they sit on top of them.
        for (var child : children()) {
            if (child instanceof Renderable renderable) {
                renderable.render(graphics, mouseX, mouseY, delta);
            }
        }
    }

    @Override
    public boolean isPauseScreen() {
        // Keeps the level running in singleplayer while the screen is open, so the block entity
        // readings in the preview keep changing.
        return false;
    }

    /**
     * The slider position is transparency, the inverse of opacity: opacity 75 starts the handle at
     * 1.0 - 0.75 = 0.25 and labels it 25.
     */
    private final class TransparencySlider extends AbstractSliderButton {
        TransparencySlider(int x, int y) {
            super(x, y, 286, 20, Component.empty(), 1.0 - opacity / 100.0);
            updateMessage();
        }

        @Override
        protected void updateMessage() {
            setMessage(Component.translatable("speedometer.screen.transparency",
                    100 - opacity));
        }

        @Override
        protected void applyValue() {
            // Writes straight into the screen's opacity field: a handle at 0.25 gives round(0.75 *
            // 100) = 75, and the far right end gives 0.
            opacity = (int) Math.round((1.0 - value) * 100.0);
            updateMessage();
        }
    }
}
