/*
 * Client-side heads-up panel for the space helmet and jetpack. A per-tick handler follows the
 * local player's worn helmet and jetpack and a show/hide flag that a key toggles. A render handler
 * draws a tinted top-left panel with fuel and oxygen readouts, bars and control hints. Only the
 * tick handler writes the shared static state, and render reads just the flag. When neither piece
 * is worn and the player is losing air, a suffocation warning is drawn whatever the flag says.
 */
package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.world.oxygen.SpaceHelmet;
import com.obrolio.stellarascent.world.oxygen.SpaceJetpack;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jetbrains.annotations.Nullable;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.Item;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import org.lwjgl.glfw.GLFW;

@EventBusSubscriber(modid = "stellarascent", value = Dist.CLIENT)
public final class SpaceEquipmentHud {
    /**
     * Defaults to H; its queued presses are drained only in tick.
     */
    public static final KeyMapping TOGGLE_DISPLAY = new KeyMapping(
            "key.stellarascent.equipment_display", GLFW.GLFW_KEY_H, "key.categories.stellarascent");
    /**
     * Reset to true when the player object changes or a different helmet or jetpack is put on.
     */
    private static boolean visible = true;
    @Nullable
    private static Item lastHelmet;
    @Nullable
    private static Item lastPack;
    /**
     * Compared by identity, so any new player object clears the remembered items and reopens the
     * panel.
     */
    @Nullable
    private static LocalPlayer wearer;

    static boolean visible() {
        return visible;
    }

    public static Component displayInstruction() {
        return Component.translatable("item.stellarascent.equipment.display",
                TOGGLE_DISPLAY.getTranslatedKeyMessage());
    }

    @SubscribeEvent
    public static void tick(ClientTickEvent.Post event) {
        var mc = Minecraft.getInstance();
        var p = mc.player;
        if (p != wearer) {
            wearer = p;
            lastPack = null;
            lastHelmet = null;
            visible = true;
        }
        if (p == null) {
            // Drains presses made while there is no player so they cannot toggle the panel later.
            while (TOGGLE_DISPLAY.consumeClick()) {}
            return;
        }
        var head = p.getItemBySlot(EquipmentSlot.HEAD).getItem();
        var chest = p.getItemBySlot(EquipmentSlot.CHEST).getItem();
        var helmet = head instanceof SpaceHelmet ? head : null;
        var pack = chest instanceof SpaceJetpack ? chest : null;
        // Only putting on a different helmet or jetpack forces the panel open; taking one off
        // leaves the flag unchanged.
        if ((helmet != null && helmet != lastHelmet) || (pack != null && pack != lastPack)) {
            visible = true;
        }
        lastHelmet = helmet;
        lastPack = pack;
        // Each queued press flips the flag, so two presses in one tick cancel out. Presses while a
        // screen is open or nothing is worn are drained without effect.
        while (TOGGLE_DISPLAY.consumeClick()) {
            if (mc.screen == null && (helmet != null || pack != null)) {
                visible = !visible;
            }
        }
    }

    /**
     * Returns four lines at minimum. Rotation adds four camera lines and downward adds a coast
     * hint, for at most nine. Without downward, the vertical line names only the jump key.
     */
    static List<Component> controls(boolean downward, boolean rotation) {
        var o = Minecraft.getInstance().options;
        var lines = new ArrayList<Component>();
        lines.add(control("toggle", SpaceEquipmentClient.TOGGLE));
        lines.add(control("move", o.keyUp, o.keyDown));
        lines.add(control("strafe", o.keyLeft, o.keyRight));
        lines.add(downward
                ? control("vertical", o.keyJump, SpaceEquipmentClient.DOWN)
                : Component.translatable("item.stellarascent.jetpack.control.up",
                        o.keyJump.getTranslatedKeyMessage()));
        if (rotation) {
            lines.add(control("yaw", FreeFlightCamera.YAW_LEFT, FreeFlightCamera.YAW_RIGHT));
            lines.add(control("flip", FreeFlightCamera.FLIP_FORWARD, FreeFlightCamera.FLIP_BACKWARD));
            lines.add(control("roll", FreeFlightCamera.ROLL_LEFT, FreeFlightCamera.ROLL_RIGHT));
            lines.add(Component.translatable("item.stellarascent.jetpack.look"));
        }
        if (downward) lines.add(Component.translatable("item.stellarascent.jetpack.coast"));
        return lines;
    }

    /**
     * Each binding's display name fills the translation's arguments in the order given.
     */
    private static Component control(String name, KeyMapping... keys) {
        return Component.translatable("item.stellarascent.jetpack.control." + name,
                Arrays.stream(keys).map(KeyMapping::getTranslatedKeyMessage).toArray());
    }

    @SubscribeEvent
    public static void render(RenderGuiEvent.Post event) {
        var mc = Minecraft.getInstance();
        var p = mc.player;
                // Nothing is drawn while a screen is open or the GUI is hidden.
                if (p == null || mc.screen != null || mc.options.hideGui) return;
                var head = p.getItemBySlot(EquipmentSlot.HEAD);
                var chest = p.getItemBySlot(EquipmentSlot.CHEST);
                boolean helmet = head.getItem() instanceof SpaceHelmet;
                boolean pack = chest.getItem() instanceof SpaceJetpack;
                // The warning applies only when neither piece is worn and air is below its
                // maximum.
                boolean warning = !helmet && !pack && p.getAirSupply() < p.getMaxAirSupply();
                if (!helmet && !pack && !warning) return;
                // The flag hides only the equipment panel; the warning path skips this check.
                if ((helmet || pack) && !visible) return;
        var g = event.getGuiGraphics();
                var lines = new ArrayList<Component>();
                // Indices of the blank placeholder lines that bars are drawn over; -1 means no
                // bar.
                int fuelBar = -1, oxygenBar = -1;
                if (pack) {
                    lines.add(Component.literal("JETPACK  " + (SpaceJetpack.enabled(chest) ? "ACTIVE" : "READY")));
                    int air = SpaceJetpack.air(chest);
                    // Example: air 1500 gives round(100 × 1500 / 6000) = 25, shown as "25% (1500 /
                    // 6000)".
                    lines.add(Component.literal(SpaceJetpack.infinite(chest) ? "Fuel: unlimited"
                            : "Fuel: " + Math.round(100F * air / 6000F) + "% (" + air + " / 6000)"));
                    fuelBar = lines.size();
                    lines.add(Component.empty());
                    // A passenger or sleeping player sees only the toggle hint.
                    if (p.isPassenger() || p.isSleeping()) {
                        lines.add(control("toggle", SpaceEquipmentClient.TOGGLE));
                    } else {
                        lines.addAll(controls(
                                PlanetAtmosphere.pressure(p.position()) <= 0.001,
                                FreeFlightCamera.active(p)));
                    }
                }
                if (helmet) {
                    lines.add(Component.literal(SpaceHelmet.infinite(head) ? "HELMET OXYGEN  UNLIMITED"
                            : "HELMET OXYGEN  " + SpaceHelmet.air(head) + " / 1200 s"));
                    oxygenBar = lines.size();
                    lines.add(Component.empty());
                }
                if (helmet || pack) {
                    lines.add(displayInstruction());
                }
                if (warning) {
                    lines.add(Component.literal("NO OXYGEN"));
                    lines.add(Component.literal("Suffocating"));
                }
                // Undoes the GUI scale so text is drawn in window pixels. A GUI scale of 2 gives
                // 0.5.
                float scale = (float) (1.0 / mc.getWindow().getGuiScale());
                g.pose().pushPose();
                g.pose().scale(scale, scale, 1F);
                // One third of the unscaled width minus 18, clamped to 100..330. For example, 960
                // GUI units at scale 0.5 is 1920 pixels, giving 622, clamped to 330.
                int maxWidth = Math.max(100, Math.min(330,
                        (int) (g.guiWidth() / scale) / 3 - 18));
                var wrapped = new ArrayList<FormattedCharSequence>();
                int fuelRow = -1, oxygenRow = -1;
                // Wrapping earlier lines shifts later rows, so each bar's row is taken from the
                // wrapped list's size when its placeholder line is reached.
                for (int i = 0; i < lines.size(); i++) {
                    if (i == fuelBar) fuelRow = wrapped.size();
                    if (i == oxygenBar) oxygenRow = wrapped.size();
                    var row = mc.font.split(lines.get(i), maxWidth);
                    // An empty component splits into no rows, so a blank row is kept to reserve
                    // space for the bar.
                    if (row.isEmpty()) wrapped.add(FormattedCharSequence.EMPTY);
                    else wrapped.addAll(row);
                }
                int width = 160;
                for (var row : wrapped) width = Math.max(width, mc.font.width(row));
                int x = 8, y = 8;
                // Rows are 11 pixels apart; the background adds a 4-pixel margin and is partly
                // transparent.
                g.fill(x - 4, y - 4, x + width + 4, y + wrapped.size() * 11 + 2, 0x99090F18);
                for (int i = 0; i < wrapped.size(); i++) {
                    // The first row gets the highlight colour and the rest the body colour.
                    g.drawString(mc.font, wrapped.get(i), x, y + i * 11,
                            i == 0 ? 0xFF8AF9ED : 0xFFB9D7E8);
                }
                if (fuelRow >= 0) {
                    // The fraction is air over 6000 and is drawn across the full panel width.
                    bar(g, x, y + fuelRow * 11, width, SpaceJetpack.air(chest) / 6000F);
                }
                if (oxygenRow >= 0) {
                    bar(g, x, y + oxygenRow * 11, width, SpaceHelmet.air(head) / 1200F);
                }
                // Pairs with the push above. All early returns come before the push, so the stack
                // stays balanced.
                g.pose().popPose();
    }

    /**
     * Draws a 4-pixel track and fills it in proportion, turning red below 10%. For example, width
     * 200 at fraction 0.05 fills 10 pixels in red.
     */
    private static void bar(GuiGraphics g, int x, int y, int width, float fraction) {
        g.fill(x, y + 2, x + width, y + 6, 0xFF19313D);
        g.fill(x, y + 2, x + Math.round(width * fraction), y + 6,
                fraction < 0.1 ? 0xFFFF6655 : 0xFF55DDFF);
    }

    private SpaceEquipmentHud() {}
}
