/*
 * Lets the player edit a beacon's name and beam colour, starting from the data in a
 * NavigationReply, and sends the result to the server as a NavigationRequest when Save is pressed.
 * The colour is held twice and the two copies are kept in step: colour is the HSV form and
 * selectedColour is the 24-bit RGB form. The wheel, the hex box, the Reset button and the
 * brightness slider each change one form and then push the new value to the other controls, mostly
 * through updateColour. The updatingHex flag stops the hex responder from reacting to text that
 * updateColour writes itself.
 */
package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.network.NavigationReply;
import com.obrolio.stellarascent.network.NavigationRequest;
import com.obrolio.stellarascent.world.StellarBeaconBlockEntity;

import java.util.Locale;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.network.PacketDistributor;

public final class BeaconScreen extends Screen {
    private final NavigationReply packet;
    private EditBox name, hex;
    private BeaconColourWheel wheel;
    private BrightnessSlider brightness;
    private BeaconColours.Hsv colour;
    private int selectedColour;
    private boolean active, updatingHex;
    private int left, top;

    public BeaconScreen(NavigationReply packet) {
        super(Component.literal("ASTRAL BEACON"));
        this.packet = packet;
        active = packet.data().getBoolean("Active");
        // The mask keeps only the low 24 bits and drops any alpha byte, so 0xFF35D8FF becomes
        // 0x35D8FF; a missing tag falls back to 0x35D8FF, the same default that Reset uses.
        selectedColour = packet.data().contains("Color")
                ? packet.data().getInt("Color") & 0x00FFFFFF : 0x35D8FF;
        colour = BeaconColours.hsv(selectedColour);
    }

    @Override protected void init() {
        // init runs again when the window is resized, so the previous wheel is closed before a new
        // one replaces it.
        if (wheel != null) wheel.close();
        int w = 310, h = 234;
        left = (width - w) / 2;
        top = Math.max(2, (height - h) / 2);
        // On the first init the name box does not exist yet, so the saved name is used; on later
        // inits the text typed so far survives the rebuild.
        String typed = name == null ? packet.data().getString("Name") : name.getValue();
        name = new EditBox(font, left + 12, top + 42, 286, 20,
                Component.literal("Beacon name"));
        name.setMaxLength(48);
        name.setValue(typed);
        addRenderableWidget(name);

        wheel = addRenderableWidget(new BeaconColourWheel(
                left + 16, top + 77, 88, colour, (hue, saturation) -> {
                    colour = new BeaconColours.Hsv(hue, saturation, colour.brightness());
                    updateColour();
                }));

        hex = new EditBox(font, left + 124, top + 126, 90, 20,
                Component.literal("Beam colour hexadecimal RGB"));
        hex.setMaxLength(7);
        // The value is set before the responder is attached, so this initial text does not pass
        // through the responder.
        hex.setValue(hexColour());
        hex.setFilter(text -> text.matches("#?[0-9a-fA-F]{0,6}"));
        hex.setResponder(text -> {
            String value = text.startsWith("#") ? text.substring(1) : text;
            // The filter allows partial input, but only exactly six digits change the colour;
            // "#35D8" leaves it as it was.
            if (updatingHex || value.length() != 6) return;
            // Six hex digits always fit in 24 bits, for example "#FF8000" gives 0xFF8000. This
            // sets selectedColour directly instead of calling updateColour, so the box is not
            // rewritten while the player types.
            selectedColour = Integer.parseInt(value, 16);
            colour = BeaconColours.hsv(selectedColour);
            wheel.selection(colour);
            brightness.setBrightness(colour.brightness());
        });
        addRenderableWidget(hex);

        addRenderableWidget(Button.builder(Component.literal("Reset"), button -> {
            colour = BeaconColours.hsv(0x35D8FF);
            brightness.setBrightness(colour.brightness());
            updateColour();
        }).bounds(left + 222, top + 126, 76, 20).build());

        // The hex responder and Reset refer to brightness, which is created only here; this works
        // because their callbacks run only on later input.
        brightness = addRenderableWidget(new BrightnessSlider(
                left + 12, top + 171, 286, 18, colour.brightness()));
        addRenderableWidget(Button.builder(Component.literal("Save"), button -> {
            PacketDistributor.sendToServer(new NavigationRequest(
                    packet.pos(), 11, name.getValue(), selectedColour));
            onClose();
        }).bounds(left + 12, top + 212, 137, 20).build());
        addRenderableWidget(Button.builder(Component.literal("Cancel"),
                button -> onClose()).bounds(left + 161, top + 212, 137, 20).build());
    }

    /**
     * Formats the colour as six uppercase digits, so 0x35D8FF becomes "#35D8FF"; Locale.ROOT keeps
     * the output the same in every locale.
     */
    private String hexColour() { return String.format(Locale.ROOT, "#%06X", selectedColour); }

    /**
     * Derives the RGB value from the HSV form, then mirrors it to the wheel and the hex box. The
     * updatingHex bracket stops the responder from converting that text back into colour.
     */
    private void updateColour() {
        selectedColour = colour.rgb();
        wheel.selection(colour);
        updatingHex = true;
        hex.setValue(hexColour());
        updatingHex = false;
        wheel.setMessage(Component.literal("Beam colour wheel " + hexColour()
                + ". Left and right change hue; up and down change saturation."));
    }

    @Override public void removed() {
        if (wheel != null) wheel.close();
        super.removed();
    }

    @Override public void render(GuiGraphics graphics, int mouseX, int mouseY, float partial) {
        // While the block entity is loaded, the powered state is refreshed every frame; otherwise
        // the value from the reply is kept.
        if (minecraft.level != null && minecraft.level.getBlockEntity(packet.pos())
                instanceof StellarBeaconBlockEntity beacon) active = beacon.active();
        renderBackground(graphics, mouseX, mouseY, partial);
        graphics.fill(left - 2, top - 2, left + 312, top + 236, 0xFF508D9C);
        graphics.fill(left, top, left + 310, top + 234, 0xFF091D2B);
        graphics.drawString(font, title, left + 12, top + 12, 0xFF93F4E8, false);
        graphics.drawString(font, "Name", left + 12, top + 30, 0xFFB4D3DC, false);
        graphics.drawString(font, "Beam colour", left + 12, top + 66, 0xFFB4D3DC, false);
        graphics.fill(left + 124, top + 81, left + 298, top + 109, 0xFF508D9C);
        // OR-ing in 0xFF000000 makes the swatch fully opaque.
        graphics.fill(left + 125, top + 82, left + 297, top + 108, 0xFF000000 | selectedColour);
        graphics.drawString(font, "Hex colour", left + 124, top + 114, 0xFFB4D3DC, false);
        graphics.drawString(font, "Click or drag the wheel.", left + 124, top + 152, 0xFF81AEBC, false);
        graphics.drawString(font, active ? "Redstone: powered" : "Redstone: unpowered",
                left + 12, top + 197, active ? 0xFF93F4E8 : 0xFFB4D3DC, false);
        // The widgets are drawn by hand after the panel fills, so they appear on top of them.
        for (var child : children()) {
            if (child instanceof Renderable renderable)
                renderable.render(graphics, mouseX, mouseY, partial);
        }
    }

    /**
     * The game keeps running while this screen is open.
     */
    @Override public boolean isPauseScreen() { return false; }

    /** Slider for the HSV brightness of the selected beam colour. */
    private final class BrightnessSlider extends AbstractSliderButton {
        BrightnessSlider(int x, int y, int width, int height, double brightness) {
            super(x, y, width, height, Component.empty(), brightness);
            updateMessage();
        }

        void setBrightness(double brightness) {
            // Writes value directly without calling applyValue, so syncing the slider from outside
            // does not trigger updateColour again.
            value = brightness;
            updateMessage();
        }

        @Override protected void updateMessage() {
            // value runs from 0 to 1, so 0.5 is shown as "Brightness: 50%".
            setMessage(Component.literal("Brightness: " + Math.round(value * 100.0) + "%"));
        }

        /**
         * Dragging the slider keeps the current hue and saturation and changes only the
         * brightness.
         */
        @Override protected void applyValue() {
            colour = new BeaconColours.Hsv(colour.hue(), colour.saturation(), value);
            updateColour();
        }
    }
}
