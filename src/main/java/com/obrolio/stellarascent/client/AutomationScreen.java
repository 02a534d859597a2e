/*
 * Edits one navigation block in one of two modes, picked by the TimerMenu flag of the server's
 * reply: a redstone timer delay with a unit, or a flight-automation arrival range with signal,
 * stop and redstone-input options. The reply's data seeds the fields and the buttons change them
 * locally. save validates the text before anything is sent. Each request goes through send as a
 * NavigationRequest carrying a numeric action and the block position from the reply.
 */
package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.network.NavigationReply;
import com.obrolio.stellarascent.network.NavigationRequest;
import com.obrolio.stellarascent.world.automation.PilotInput;
import com.obrolio.stellarascent.world.automation.TimerDuration;

import java.math.BigDecimal;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.network.PacketDistributor;

public final class AutomationScreen extends Screen {
    private final NavigationReply packet;
    private final boolean timer;
    private int left;
    private int top;
    /**
     * Index into TimerDuration.Unit in timer mode; its button cycles it with wrap-around.
     */
    private int unit;
    /**
     * Index into PilotInput, sent as the request option when saving in automation mode.
     */
    private int action;
    private boolean enabled;
    private boolean stop;
    private EditBox value;
    /**
     * Blank means no error; save sets or clears it, and render draws it below the status line.
     */
    private String error = "";

    public AutomationScreen(NavigationReply packet) {
        super(Component.literal(packet.data().getBoolean("TimerMenu")
            ? "REDSTONE TIMER" : "FLIGHT AUTOMATION"));
        this.packet = packet;
        timer = packet.data().getBoolean("TimerMenu");
        unit = packet.data().getInt("Unit");
        action = packet.data().getInt("RedstoneAction");
        enabled = packet.data().getBoolean("ArrivalEnabled");
        stop = packet.data().getBoolean("StopOnArrival");
    }

    @Override
    protected void init() {
        // Centres the 316 by 246 panel; top is clamped to 4 so a short window never pushes the
        // title off screen.
        left = (width - 316) / 2;
        top = Math.max(4, (height - 246) / 2);
        // init reruns on resize and rebuilds every widget, so any existing edit text is carried
        // over; only the first init reads Duration or ArrivalRange from the reply.
        String draft = value == null ? timer ? packet.data().getString("Duration")
            : format(packet.data().getDouble("ArrivalRange")) : value.getValue();
        value = new EditBox(font, left + 14, top + 56, 174, 20, Component.literal(
            timer ? "Delay" : "Arrival distance in blocks"));
        value.setMaxLength(32);
        value.setValue(draft);
        addRenderableWidget(value);
        if (timer) {
            addRenderableWidget(Button.builder(unitLabel(), b -> {
                unit = (unit + 1) % TimerDuration.Unit.values().length;
                b.setMessage(unitLabel());
            }).bounds(left + 194, top + 56, 108, 20).build());
            // Test pulse first saves without closing and sends action 17 only if the entry was
            // valid.
            addRenderableWidget(Button.builder(Component.literal("Test pulse"),
                b -> { if (save(false)) send(17, "", 0); })
                .bounds(left + 14, top + 94, 140, 20).build());
            // Clear delay sends action 18 without validating or saving the text.
            addRenderableWidget(Button.builder(Component.literal("Clear delay"),
                b -> send(18, "", 0))
                .bounds(left + 162, top + 94, 140, 20).build());
        } else {
            addRenderableWidget(Button.builder(signalLabel(), b -> {
                enabled = !enabled;
                b.setMessage(signalLabel());
            }).bounds(left + 194, top + 56, 108, 20).build());
            addRenderableWidget(Button.builder(stopLabel(), b -> {
                stop = !stop;
                b.setMessage(stopLabel());
            }).bounds(left + 14, top + 89, 288, 20).build());
            addRenderableWidget(Button.builder(actionLabel(), b -> {
                action = (action + 1) % PilotInput.values().length;
                b.setMessage(actionLabel());
            }).bounds(left + 14, top + 117, 288, 20).build());
        }
        addRenderableWidget(Button.builder(Component.literal("Save settings"),
            b -> save(true)).bounds(left + 14, top + 216, 140, 20).build());
        // In timer mode this only closes the screen; in automation mode it sends action 0 and
        // leaves the screen open.
        addRenderableWidget(Button.builder(Component.literal(timer ? "Done" : "Back"), b -> {
            if (timer) onClose();
            else send(0, "", 0);
        }).bounds(left + 162, top + 216, 140, 20).build());
    }

    /**
     * Shows the range without a trailing fraction or exponent: 250.0 becomes 250 and 1.0E7 becomes
     * 10000000.
     */
    private static String format(double value) {
        return BigDecimal.valueOf(value).stripTrailingZeros().toPlainString();
    }

    private Component unitLabel() {
        String[] names = {"Seconds", "Minutes", "Hours", "Days", "Years"};
        // The clamp keeps a unit index from the packet within the five names even when it falls
        // outside them.
        return Component.literal(names[Math.clamp(unit, 0, names.length - 1)]);
    }

    private Component signalLabel() {
        return Component.literal(enabled ? "Signal: ON" : "Signal: OFF");
    }

    private Component stopLabel() {
        return Component.literal(stop ? "On arrival: brake, then stop autopilot"
            : "On arrival: keep autopilot running");
    }

    private Component actionLabel() {
        String[] names = {"follow power", "toggle on rising signal",
            "enable on rising signal", "disable on rising signal"};
        return Component.literal("Redstone input: " + names[Math.clamp(action, 0, names.length - 1)]);
    }

    /**
     * Returns whether the entry was valid and sent; close decides whether the screen also closes.
     */
    private boolean save(boolean close) {
        try {
            if (timer) {
                // Parsing only validates; the raw text and the unit index are what get sent.
                TimerDuration.parse(value.getValue(), unit);
                send(15, value.getValue(), unit);
            } else {
                // parseDouble throws NumberFormatException, a kind of IllegalArgumentException, so
                // unparsable text reaches the same catch as an out-of-range value.
                double range = Double.parseDouble(value.getValue());
                if (!Double.isFinite(range) || range < 0 || range > 1e24)
                    throw new IllegalArgumentException("Enter a finite distance from 0 to 1e24 blocks.");
                // The text packs the signal and stop flags before the raw range, for example
                // enabled, not stopping and 250 gives "1 0 250", with the redstone action index as
                // the option.
                send(15,
                    (enabled ? "1" : "0") + " " + (stop ? "1" : "0") + " " + value.getValue(), action);
            }
            error = "";
            if (close) onClose();
            return true;
        } catch (IllegalArgumentException failure) {
            // Timer errors show the exception's message; automation errors always use one generic
            // message, so the range-limit text is never displayed.
            error = timer ? failure.getMessage() : "Enter a valid, non-negative distance.";
            return false;
        }
    }

    private void send(int action, String text, int option) {
        PacketDistributor.sendToServer(
            new NavigationRequest(packet.pos(), action, text, option));
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float delta) {
        renderBackground(graphics, mouseX, mouseY, delta);
        // The fill, 2 pixels larger on each side, forms the panel's border.
        graphics.fill(left - 2, top - 2, left + 318, top + 248, 0xFF508D9C);
        graphics.fill(left, top, left + 316, top + 246, 0xFF091D2B);
        graphics.drawString(font, title, left + 14, top + 12, 0xFF93F4E8, false);
        graphics.drawString(font, timer
                ? "Delay input changes before repeating them" : "Pulse on entering this range in blocks",
            left + 14, top + 37, 0xFFB4D3DC, false);
        String help = timer ? "Input: rear. Output: front. Both ON and OFF are delayed, so a short pulse stays a pulse. Uses running server time; 1 year = 365 days."
            : "With arrival output enabled: input at the rear, a 0.5 second pulse at the front. For planets, distance is measured to the surface. Use toggle input for the orbit pilot and enable input for home.";
        // The help text sits lower in automation mode, below its two extra button rows.
        graphics.drawWordWrap(font, Component.literal(help), left + 14,
            top + (timer ? 128 : 151), 288, 0xFF81AEBC);
        if (timer) graphics.drawString(font, packet.data().getBoolean("Running")
                ? "Delaying signal" : packet.data().getBoolean("Output")
                ? "Output active" : "Ready", left + 14, top + 190, 0xFF93F4E8, false);
        if (!error.isBlank())
            graphics.drawString(font, font.plainSubstrByWidth(error, 288), left + 14, top + 202, 0xFFFFD16A, false);
        // Widgets are drawn last so they appear above the panel fills and text.
        for (GuiEventListener child : children())
            if (child instanceof Renderable renderable) renderable.render(graphics, mouseX, mouseY, delta);
    }

    /**
     * Returning false keeps a singleplayer world running while this screen is open.
     */
    @Override
    public boolean isPauseScreen() { return false; }
}
