/*
 * Shows a fixed 360×310 panel, centred on the screen, built from the NBT in the server's reply:
 * Duration, Unit, Charging and Result. The reply stays the same for the life of the screen and is
 * read in init, tick and render. The buttons send NavigationRequest actions back to the server for
 * the block position in the reply: 19 starts a warp with the amount and unit, and 20 cancels.
 * While charging, action 0 is sent every 20 ticks. The amount is checked on the client first, and
 * any error message replaces the result line.
 */
package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.network.NavigationReply;
import com.obrolio.stellarascent.network.NavigationRequest;
import com.obrolio.stellarascent.world.ModItems;
import com.obrolio.stellarascent.world.TimeWarpDuration;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;

/** Menu for choosing, charging and cancelling a forward time warp. */
public final class TimeWarperScreen extends Screen {
    /**
     * The server's reply; the Charging flag decides which buttons are active and whether tick
     * sends requests.
     */
    private final NavigationReply packet;
    /**
     * Kept across init calls so typed text survives a resize.
     */
    private EditBox amount;
    private int left;
    private int top;
    /**
     * Index into TimeWarpDuration.Unit; the value from the reply is clamped to the range 0 to 4.
     */
    private int unit;
    /**
     * The last validation message; when blank, the server's Result is shown instead.
     */
    private String error = "";
    /**
     * Counts only the ticks spent while the reply says a charge is running.
     */
    private int ticks;

    public TimeWarperScreen(NavigationReply packet) {
        super(Component.literal("TIME WARPER"));
        this.packet = packet;
        unit = Math.clamp(packet.data().getInt("Unit"), 0, 4);
    }

    @Override
    protected void init() {
        // On windows narrower than 360 or shorter than 310, left or top becomes negative.
        left = (width - 360) / 2;
        top = (height - 310) / 2;
        // The first init takes the saved Duration; later inits, such as on resize, keep the
        // current text.
        var draft = amount == null ? packet.data().getString("Duration") : amount.getValue();
        amount = new EditBox(font, left + 16, top + 97, 208, 22, Component.literal("Time to advance"));
        amount.setMaxLength(32);
        amount.setValue(draft);
        addRenderableWidget(amount);
        addRenderableWidget(Button.builder(unitLabel(), button -> {
            // Cycles through the units and wraps back to 0 after the last one.
            unit = (unit + 1) % TimeWarpDuration.Unit.values().length;
            button.setMessage(unitLabel());
        }).bounds(left + 232, top + 97, 112, 22).build());
        var warp = addRenderableWidget(Button.builder(Component.literal(
            packet.data().getBoolean("Charging") ? "Charging..." : "Travel to the future"),
            button -> warp()).bounds(left + 16, top + 244, 208, 22).build());
        // Warp and cancel are mutually exclusive, both decided by the Charging flag.
        warp.active = !packet.data().getBoolean("Charging");
        var cancel = addRenderableWidget(Button.builder(Component.literal("Cancel warp"),
            button -> send(20, "", 0))
            .bounds(left + 232, top + 244, 112, 22).build());
        cancel.active = packet.data().getBoolean("Charging");
        addRenderableWidget(Button.builder(Component.literal("Done"), button -> onClose())
            .bounds(left + 232, top + 280, 112, 20).build());
        setInitialFocus(amount);
    }

    private Component unitLabel() {
        return Component.literal(TimeWarpDuration.Unit.values()[unit].label);
    }

    private void warp() {
        try {
            // Called only to validate the input; the result is discarded, and an
            // IllegalArgumentException skips the send and becomes the error text.
            TimeWarpDuration.years(amount.getValue(), unit);
            send(19, amount.getValue(), unit);
            // The error is cleared only after the request has been sent.
            error = "";
        } catch (IllegalArgumentException exception) {
            error = exception.getMessage();
        }
    }

    private void send(int action, String value, int chosenUnit) {
        PacketDistributor.sendToServer(new NavigationRequest(packet.pos(), action, value, chosenUnit));
    }

    @Override
    public void tick() {
        // At 20 ticks per second this sends action 0, with an empty value, about once per second.
        if (packet.data().getBoolean("Charging") && ++ticks % 20 == 0) {
            send(0, "", 0);
        }
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        renderBackground(graphics, mouseX, mouseY, partialTick);
        // Draws a 2-pixel border, then the panel body, then a 5-pixel accent stripe on the left.
        graphics.fill(left - 2, top - 2, left + 362, top + 312, 0xFFA48AE0);
        graphics.fill(left, top, left + 360, top + 310, 0xFF101626);
        graphics.fill(left, top, left + 5, top + 310, 0xFF9976EE);
        graphics.renderItem(new ItemStack(ModItems.TIME_WARPER.get()), left + 16, top + 14);
        graphics.drawString(font, title, left + 40, top + 18, 0xFFDBCBFF, false);
        graphics.drawWordWrap(font, Component.literal("Choose how far into the future to travel. "
            + "The jump advances planets, stars and galaxies for everyone."), left + 16, top + 43, 328, 0xFFC2D2E4);
        graphics.drawString(font, "TIME TO ADVANCE", left + 16, top + 80, 0xFF87E4D3, false);
        graphics.fill(left + 12, top + 130, left + 348, top + 178, 0xFF392435);
        graphics.fill(left + 12, top + 130, left + 15, top + 178, 0xFFFFB56B);
        graphics.drawString(font, "WARNING", left + 22, top + 137, 0xFFFFBE83, false);
        // Wrapped at 314 pixels, the width at which the client validation checks the warning fits
        // in two lines.
        graphics.drawWordWrap(font, Component.translatable("gui.stellarascent.time_warper.warning"),
            left + 22, top + 151, 314, 0xFFFFD8B5);
        graphics.drawWordWrap(font, Component.literal("Time travel only moves forward. "
            + "Machines and players keep their normal pace."), left + 16, top + 188, 328, 0xFFA6B4CC);
        graphics.drawWordWrap(font, Component.literal("Calendar: 1 planet day = 20 minutes; "
            + "365 days = 1 year. Charge-up takes 3 seconds."), left + 16, top + 216, 328, 0xFF8496B3);
        // Shows the error in orange if there is one, otherwise the server's Result in teal, cut to
        // 208 pixels.
        graphics.drawString(font, font.plainSubstrByWidth(error.isBlank()
            ? packet.data().getString("Result") : error, 208), left + 16, top + 286,
            error.isBlank() ? 0xFF87E4D3 : 0xFFFFBB88, false);
        // Widgets are drawn last so they sit on top of the panel fills.
        for (var child : children()) if (child instanceof Renderable widget)
            widget.render(graphics, mouseX, mouseY, partialTick);
    }

    @Override
    public boolean isPauseScreen() {
        // Returning false keeps the game running while the menu is open.
        return false;
    }
}
