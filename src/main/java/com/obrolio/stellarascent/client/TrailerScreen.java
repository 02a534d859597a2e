/*
 * Edits one trailer block's trail style and colour from a NavigationReply snapshot, and sends the
 * choice back with a NavigationRequest when Save is pressed. Colour is held both as an HSV triple
 * driving the wheel and the brightness slider and as a packed RGB int for the hex field and the
 * preview. updateColour() pushes HSV changes out to the other widgets, and the updatingHex flag
 * stops the hex field's responder from feeding that write back in.
 */
package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.network.NavigationReply;
import com.obrolio.stellarascent.network.NavigationRequest;
import com.obrolio.stellarascent.world.TrailerBlockEntity;

import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.network.PacketDistributor;

public final class TrailerScreen extends Screen {
    private final NavigationReply packet;
    private EditBox hex;
    private String style;
    private BeaconColourWheel wheel;
    private BrightnessSlider brightness;
    private BeaconColours.Hsv colour;
    private int selectedColour;
    private boolean active;
    private boolean updatingHex;
    private int left, top;

    public TrailerScreen(NavigationReply packet) {
        super(Component.literal("TRAILER"));
        // Missing or unknown styles fall back to "ribbon"; the colour is masked to 24 bits, with
        // 0x35D8FF as the default.
        this.packet = packet; active = packet.data().getBoolean("Active");
        style = packet.data().getString("Style"); if (!TrailerBlockEntity.STYLES.contains(style)) style = "ribbon";
        selectedColour = packet.data().contains("Color") ? packet.data().getInt("Color") & 0xFFFFFF : 0x35D8FF;
        colour = BeaconColours.hsv(selectedColour);
    }

    @Override protected void init() {
        // init() runs again on resize, so the old wheel is closed before a new one is made.
        if (wheel != null) wheel.close();
        left = (width - 310) / 2; top = Math.max(2, (height - 234) / 2);
        String[] labels = {"Ribbon", "Dots", "Twin stream", "Comet"}; List<String> styles = TrailerBlockEntity.STYLES;
        // Button i selects STYLES entry i, paired with the label at the same index.
        for (int i = 0; i < 4; i++) { int choice = i; Button button = Button.builder(Component.literal(labels[i]), press -> style = styles.get(choice)).bounds(left + 12 + i * 73, top + 42, 68, 20).build(); addRenderableWidget(button); }
        // The wheel sets only hue and saturation and keeps the current brightness.
        wheel = addRenderableWidget(new BeaconColourWheel(left + 16, top + 77, 88, colour, (h, s) -> { colour = new BeaconColours.Hsv(h, s, colour.brightness()); updateColour(); }));
        hex = new EditBox(font, left + 124, top + 126, 90, 20, Component.literal("Trail colour hexadecimal RGB")); hex.setMaxLength(7); hex.setValue(hexColour());
        // Only a full six-digit value, with or without '#', is applied. It updates the wheel and
        // the slider directly rather than through updateColour(), so the field is not rewritten
        // while the user is typing; setBrightness does not call applyValue, so no loop results.
        hex.setFilter(s -> s.matches("#?[0-9a-fA-F]{0,6}")); hex.setResponder(s -> { String digits = s.startsWith("#") ? s.substring(1) : s; if (!updatingHex && digits.length() == 6) { selectedColour = Integer.parseInt(digits, 16); colour = BeaconColours.hsv(selectedColour); wheel.selection(colour); brightness.setBrightness(colour.brightness()); } });
        addRenderableWidget(hex);
        // Reset resets the slider first, then updateColour() refreshes the wheel, the hex field
        // and the stored RGB.
        addRenderableWidget(Button.builder(Component.literal("Reset"), press -> { colour = BeaconColours.hsv(0x35D8FF); brightness.setBrightness(colour.brightness()); updateColour(); })
            .bounds(left + 222, top + 126, 76, 20).build());
        brightness = addRenderableWidget(new BrightnessSlider(left + 12, top + 171, 286, 18, colour.brightness()));
        addRenderableWidget(Button.builder(Component.literal("Save"), press -> { PacketDistributor.sendToServer(new NavigationRequest(packet.pos(), 12, style, selectedColour)); onClose(); })
            .bounds(left + 12, top + 212, 137, 20).build());
        addRenderableWidget(Button.builder(Component.literal("Cancel"), press -> onClose()).bounds(left + 161, top + 212, 137, 20).build());
    }

    /**
     * For example 0x35D8FF formats as "#35D8FF".
     */
    private String hexColour() { return String.format(Locale.ROOT, "#%06X", selectedColour); }

    private void updateColour() {
        // Raising updatingHex around setValue keeps the responder from parsing the text it has
        // just been given.
        selectedColour = colour.rgb(); wheel.selection(colour); updatingHex = true; hex.setValue(hexColour()); updatingHex = false;
        wheel.setMessage(Component.literal("Trail colour wheel " + hexColour() + ". Left and right change hue; up and down change saturation."));
    }

    @Override public boolean isPauseScreen() { return false; }

    @Override public void removed() { if (wheel != null) wheel.close(); super.removed(); }

    @Override public void render(GuiGraphics graphics, int mx, int my, float partial) {
        // The powered state is re-read from the live block entity every frame, so the label
        // follows redstone changes while the screen is open.
        if (minecraft.level != null && minecraft.level.getBlockEntity(packet.pos()) instanceof TrailerBlockEntity beacon) active = beacon.active();
        renderBackground(graphics, mx, my, partial); graphics.fill(left - 2, top - 2, left + 312, top + 236, 0xFF508D9C);
        graphics.fill(left, top, left + 310, top + 234, 0xFF091D2B);
        graphics.drawString(font, title, left + 12, top + 12, 0xFF93F4E8, false);
        graphics.drawString(font, "Trail style: " + style.replace("twin", "twin stream"), left + 12, top + 30, 0xFFB4D3DC, false);
        graphics.drawString(font, "Trail colour", left + 12, top + 66, 0xFFB4D3DC, false);
        graphics.fill(left + 124, top + 81, left + 298, top + 109, 0xFF508D9C);
        graphics.fill(left + 125, top + 82, left + 297, top + 108, 0xFF000000 | selectedColour);
        graphics.drawString(font, "Hex colour", left + 124, top + 114, 0xFFB4D3DC, false);
        graphics.drawString(font, "Faster flight, longer trail.", left + 124, top + 152, 0xFF81AEBC, false);
        graphics.drawString(font, active ? "Redstone: powered" : "Redstone: unpowered", left + 12, top + 197, active ? 0xFF93F4E8 : 0xFFB4D3DC, false);
        // Child widgets are drawn here by hand, on top of the panel fills.
        for (GuiEventListener child : children()) if (child instanceof Renderable renderable) renderable.render(graphics, mx, my, partial);
    }

    /**
     * Value is 0 to 1 and is shown as a percentage, so 0.5 reads "Brightness: 50%".
     */
    private final class BrightnessSlider extends AbstractSliderButton {
        BrightnessSlider(int x, int y, int w, int h, double value) { super(x, y, w, h, Component.empty(), value); updateMessage(); }
        void setBrightness(double brightness) { value = brightness; updateMessage(); }
        @Override protected void updateMessage() { setMessage(Component.literal("Brightness: " + Math.round(value * 100) + "%")); }
        /**
         * Keeps hue and saturation and rebuilds the colour with the slider's value as brightness.
         */
        @Override protected void applyValue() { colour = new BeaconColours.Hsv(colour.hue(), colour.saturation(), value); updateColour(); }
    }
}
