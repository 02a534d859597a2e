/*
 * Manages a client-side switch that decides whether the creative physics staff may move astral
 * objects. The setting is read once, on first use, from a properties file in the config directory
 * and then kept in static fields. The client tick handler drains presses of the staff key and
 * toggles the setting only while the staff is in either hand. Each toggle updates the cached
 * value, saves the file and reports the new state on the action bar. The tooltip handler adds the
 * current state and the bound key to the staff's tooltip.
 */
package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.StellarAscent;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.event.entity.player.ItemTooltipEvent;

@EventBusSubscriber(modid = "stellarascent", value = Dist.CLIENT)
public final class CreativeStaffClient {
    /**
     * Set before the file is read, so a missing or unreadable file is tried only once per session
     * and later calls just return the cached value.
     */
    private static boolean loaded;
    /**
     * Cached preference; it stays false when the file is absent, unreadable or has no usable
     * value.
     */
    private static boolean enabled;

    /**
     * Reads and writes both resolve this same path inside the loader's config directory.
     */
    private static Path settings() {
        return FMLPaths.CONFIGDIR.get().resolve("stellarascent-staff.properties");
    }

    /**
     * Boolean.parseBoolean accepts only "true", in any letter case, so a value such as "yes" or
     * "1" also reads as off.
     */
    public static boolean enabled() {
        if (!loaded) {
            loaded = true;
            Path file = settings();
            if (Files.isRegularFile(file)) {
                try (BufferedReader in = Files.newBufferedReader(file)) {
                    Properties properties = new Properties();
                    properties.load(in);
                    // Off unless the saved preference says otherwise.
                    enabled = Boolean.parseBoolean(properties.getProperty("astralManipulation", "false"));
                } catch (IOException ex) {
                    // The error is logged, not rethrown, so callers such as the tooltip still get
                    // the default of false.
                    StellarAscent.LOGGER.warn("Could not read creative staff preference", ex);
                }
            }
        }
        return enabled;
    }

    /**
     * Matches by the full namespaced registry id, so only that exact item counts; an empty hand
     * holds air, whose id never matches.
     */
    public static boolean staff(ItemStack stack) {
        return BuiltInRegistries.ITEM.getKey(stack.getItem()).toString()
                .equals("simulated:creative_physics_staff");
    }

    /**
     * enabled() is called before the flip so that the saved value is loaded first; otherwise the
     * first toggle would flip the default and overwrite the stored choice.
     */
    private static void toggle() {
        // Switching off releases any object currently held by the staff.
        enabled = !enabled();
        if (!enabled) RemoteCelestialStaff.releaseAstral();
        Properties properties = new Properties();
        properties.setProperty("astralManipulation", Boolean.toString(enabled));
        try {
            // Creates the config directory if it is missing, so that the write below can succeed.
            Files.createDirectories(settings().getParent());
            // With default options the writer replaces the file's earlier contents.
            try (BufferedWriter out = Files.newBufferedWriter(settings())) {
                properties.store(out, "Creative staff astral object movement; spacecraft controls are independent.");
            }
        } catch (IOException ex) {
            // If saving fails, the flipped value still holds in memory for this session.
            StellarAscent.LOGGER.warn("Could not save creative staff preference", ex);
        }
        LocalPlayer player = Minecraft.getInstance().player;
        // Passing true shows the message on the action bar rather than in chat.
        if (player != null) player.displayClientMessage(Component.translatable(
                "message.stellarascent.astral_staff", Component.translatable(enabled ? "options.on" : "options.off")), true);
    }

    @SubscribeEvent
    public static void tick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        // All clicks queued this tick are consumed; a press made while a screen is open or no
        // player exists is thrown away rather than kept for later, and two presses in one tick
        // cancel out.
        while (StaffKeys.ASTRAL.consumeClick()) {
            if (mc.player == null || mc.screen != null) continue;
            if (staff(mc.player.getMainHandItem()) || staff(mc.player.getOffhandItem())) {
                toggle();
            }
        }
    }

    /**
     * Package-private helper that shows an action-bar notice naming the key currently bound to the
     * toggle.
     */
    static void disabledNotice() {
        LocalPlayer player = Minecraft.getInstance().player;
        if (player != null) player.displayClientMessage(Component.translatable(
                "message.stellarascent.astral_staff_disabled", StaffKeys.ASTRAL.getTranslatedKeyMessage()), true);
    }

    @SubscribeEvent
    public static void tooltip(ItemTooltipEvent event) {
        if (!staff(event.getItemStack())) return;
        List<Component> lines = event.getToolTip();
        lines.add(Component.translatable("tooltip.stellarascent.astral_staff.objects").withStyle(ChatFormatting.AQUA));
        // Calling enabled() here loads the saved preference if no tooltip or toggle has done so
        // yet.
        lines.add(Component.translatable("message.stellarascent.astral_staff",
                Component.translatable(enabled() ? "options.on" : "options.off"))
                .withStyle(enabled() ? ChatFormatting.GREEN : ChatFormatting.GOLD));
        lines.add(Component.translatable("tooltip.stellarascent.astral_staff.toggle",
                StaffKeys.ASTRAL.getTranslatedKeyMessage()).withStyle(ChatFormatting.YELLOW));
        lines.add(Component.translatable("tooltip.stellarascent.astral_staff.surface").withStyle(ChatFormatting.GRAY));
        lines.add(Component.translatable("tooltip.stellarascent.astral_staff.controls").withStyle(ChatFormatting.GRAY));
        lines.add(Component.translatable("tooltip.stellarascent.astral_staff.ships").withStyle(ChatFormatting.GRAY));
    }

    /**
     * Static-only holder; it is never instantiated.
     */
    private CreativeStaffClient() {
    }
}
