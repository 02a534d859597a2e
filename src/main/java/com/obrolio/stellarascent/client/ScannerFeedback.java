/*
 * Drives the alien scanner's client-side feedback: a looping sweep sound, rising pulse tones, a
 * reticle overlay and two item-model properties. Two kinds of state are kept apart. A local scan
 * starts in the clientUse hook and is confirmed by "scan_start" and "scan_progress" messages, and
 * a scope highlight is fed by "scope" messages. Both kinds share the single sweep sound. The
 * client tick drops either state when the use key, an open screen or a one-second silence from the
 * server ends it. "scan_complete", "scan_stop" and logout clear everything through reset.
 */
package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.world.AlienScannerItem;
import com.obrolio.stellarascent.world.ModItems;
import com.obrolio.stellarascent.world.discovery.VanillaScans;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.item.ItemProperties;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.InteractionHand;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;

/** Synced scanner progress rendered through client-only reticle and audio feedback. */
@EventBusSubscriber(value = Dist.CLIENT, modid = "stellarascent")
public final class ScannerFeedback {
    /**
     * Played as non-positional UI sounds, and only the sweep is stopped later.
     */
    private static final SoundEvent SWEEP = sound("sweep"), PULSE = sound("pulse"),
            COMPLETE = sound("complete"), CANCEL = sound("cancel");
    /**
     * Scope state: an empty id means no scope is shown, and scopeUpdated is a System.nanoTime
     * stamp that expires one second after the last "scope" message.
     */
    private static String scopeId = "";
    /**
     * pulse and scopePulse hold the highest quarter marker (0–4) already sounded, so each quarter
     * chimes once, and progress is the server's value clamped to 0–40.
     */
    private static int scopePulse, pulse, progress;
    private static long scopeUpdated, updated;
    /**
     * active marks a local scan from the moment of use, and confirmed is set only once the server
     * reports a start or progress.
     */
    private static boolean confirmed, active;
    /**
     * Handle of the sweep that is playing, kept so it can be stopped; null when none is playing.
     */
    private static SimpleSoundInstance sweep;

    /**
     * Resolves to the event id "stellarascent:scanner.<name>", for example "scanner.pulse".
     */
    private static SoundEvent sound(String name) {
        return SoundEvent.createVariableRangeEvent(ResourceLocation.fromNamespaceAndPath("stellarascent",
                "scanner." + name));
    }

    public static void init() {
        // Runs when the scanner is used on the client, and starts a local scan only if one of the
        // three target probes finds something, so using it at nothing does nothing.
        AlienScannerItem.clientUse = (player, hand) -> {
            if (active) return;
            if (AlienScannerItem.target(player) != null || AlienScannerItem.plantTarget(player) != null
                    || VanillaScans.plantTarget(player) != null) {
                // Replaces any action-bar message with an empty one.
                player.displayClientMessage(Component.empty(), true);
                active = true;
                confirmed = false;
                ScannerFeedback.pulse = 0;
                ScannerFeedback.progress = 0;
                updated = System.nanoTime();
                player.startUsingItem(hand);
                startSweep();
            }
        };
        // Returns 1 while a projection is active, while this exact stack is in use, or while a
        // scope update for the local player arrived under a second ago and the stack is in either
        // hand.
        ItemProperties.register(ModItems.ALIEN_SCANNER.get(),
                ResourceLocation.fromNamespaceAndPath("stellarascent", "scanning"),
                (stack, level, entity, seed) -> entity != null
                        && (ScannerProjectionClient.active(entity, stack)
                        || entity.isUsingItem() && entity.getUseItem() == stack
                        || entity == Minecraft.getInstance().player
                                && !scopeId.isEmpty()
                                && (System.nanoTime() - scopeUpdated < 1_000_000_000L)
                                && (entity.getMainHandItem() == stack || entity.getOffhandItem() == stack))
                        ? 1f : 0f);
        ItemProperties.register(ModItems.ALIEN_SCANNER.get(),
                ResourceLocation.fromNamespaceAndPath("stellarascent", "scan_phase"),
                (stack, level, entity, seed) -> ScannerProjectionClient.displayPhase(entity, stack));
    }

    /**
     * Dispatches a server message by type. Unknown types return without touching any state.
     */
    public static void receive(String type, CompoundTag data) {
        if (type.equals("scope")) {
            // An empty tag clears the scope, but the sweep survives if a local scan still needs
            // it.
            if (data.isEmpty()) {
                scopeId = "";
                scopePulse = 0;
                scopeUpdated = 0L;
                if (!active) stopSweep();
                return;
            }
            // Converts progress to a quarter marker, so 27 gives 2 and 40 gives 4. The pulse pitch
            // is then 0.95 + 0.06 × marker, which is 1.07 for marker 2.
            int marker = Math.clamp(data.getInt("Progress"), 0, 40) / 10;
            String id = data.getString("Id");
            // A new subject, or a scope that had gone stale, restarts the pulse count and the
            // sweep.
            if (!id.equals(scopeId) || System.nanoTime() - scopeUpdated > 1_000_000_000L) {
                scopePulse = 0;
                startSweep();
            }
            scopeId = id;
            scopeUpdated = System.nanoTime();
            if (marker > scopePulse) {
                scopePulse = marker;
                tone(PULSE, 0.95f + 0.06f * marker, 0.48f);
            }
            return;
        }
        if (type.equals("scan_start")) {
            Minecraft mc = Minecraft.getInstance();
            // Ignore the start unless the use key is still held and no screen is open.
            if (mc.player == null || !mc.options.keyUse.isDown()
                    || mc.screen != null) return;
            // When already active, the sweep started by clientUse keeps playing rather than
            // restarting.
            if (!active) startSweep();
            confirmed = true;
            active = true;
            pulse = 0;
            progress = 0;
            updated = System.nanoTime();
            // The server reports which hand holds the scanner.
            InteractionHand hand = data.getBoolean("Offhand")
                    ? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND;
            // Begin the use animation if the client has not already started it.
            if (mc.player.getItemInHand(hand).is(ModItems.ALIEN_SCANNER.get()) && !mc.player.isUsingItem()) {
                mc.player.startUsingItem(hand);
            }
            return;
        }
        if (type.equals("scan_progress")) {
            // Progress that arrives after the local scan was dropped is ignored.
            if (!active) return;
            confirmed = true;
            progress = Math.clamp(data.getInt("Progress"), 0, 40);
            updated = System.nanoTime();
            int marker = progress / 10;
            // Sounds a pulse only when a new quarter is reached, so repeated updates inside one
            // quarter stay silent.
            if (marker <= pulse) return;
            pulse = marker;
            tone(PULSE, 0.95f + 0.06f * marker, 0.48f);
            return;
        }
        if (type.equals("scan_complete")) {
            // Only play the success sound while a scanner is held.
            if (DiscoveryClient.holding()) tone(COMPLETE, 1f, 0.6f);
        } else if (type.equals("scan_stop")) {
            // Plays the cancel tone only if a scan or scope was actually showing. Both branches
            // then fall through to reset.
            if (active || !scopeId.isEmpty()) tone(CANCEL, 1f, 0.3f);
        } else return;
        reset();
    }

    private static void tone(SoundEvent event, float pitch, float volume) {
        Minecraft.getInstance().getSoundManager().play(SimpleSoundInstance.forUI(event, pitch, volume));
    }

    private static void startSweep() {
        // Stops any earlier sweep first, so only one instance is ever playing and tracked.
        stopSweep();
        sweep = SimpleSoundInstance.forUI(SWEEP, 1f, 0.55f);
        Minecraft.getInstance().getSoundManager().play(sweep);
    }

    private static void stopSweep() {
        if (sweep == null) return;
        Minecraft.getInstance().getSoundManager().stop(sweep);
        sweep = null;
    }


    static boolean sweeping() {
        return sweep != null;
    }

    static boolean locallyScanning() {
        return active;
    }

    /**
     * Clears both the scope state and the local scan state, and stops the sweep.
     */
    private static void reset() {
        stopSweep();
        scopeId = "";
        scopePulse = 0;
        scopeUpdated = 0L;
        confirmed = false;
        active = false;
        pulse = 0;
        progress = 0;
        updated = 0L;
    }

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        reset();
    }

    @SubscribeEvent
    public static void tick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        // Drop the local scan once the use key, an open screen or the held item no longer allow it.
        if (active && (mc.player == null || mc.screen != null
                || !mc.options.keyUse.isDown() || !DiscoveryClient.holding())) reset();
        // Expires the scope once no update has come for a second, or once a screen opens.
        if (!scopeId.isEmpty() && (mc.player == null || mc.screen != null
                || System.nanoTime() - scopeUpdated > 1_000_000_000L)) {
            scopeId = "";
            scopePulse = 0;
            scopeUpdated = 0L;
            if (!active) stopSweep();
        }
    }

    @SubscribeEvent
    public static void overlay(RenderGuiEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        // The reticle is drawn only for a local scan, and never over screens or with the HUD
        // hidden.
        if (!active || mc.player == null || mc.screen != null || mc.options.hideGui) return;
        GuiGraphics g = event.getGuiGraphics();
        int x = g.guiWidth() / 2, y = g.guiHeight() / 2;
        // Advance between server progress updates at tick rate, at most four ticks ahead.
        double elapsed = (System.nanoTime() - updated) / 1_000_000_000D;
        // Between server updates, progress is extrapolated at 20 per second for at most 4 units
        // and capped at 0.96. Progress 20 with 0.1 s elapsed gives (20+2)/40 = 0.55.
        float fill = confirmed ? (float) Math.min(0.96, (progress + Math.min(4.0, elapsed * 20D)) / 40.0) : 0f;
        // The reticle shrinks as progress grows: fill 0.55 gives r = 58 − 4 = 54, and the 0.96 cap
        // gives 51.
        int r = 58 - (int) (fill * 8), cyan = 0xFF6BE6C1;
        // Draws four corner brackets, each with two 12-pixel arms, 2 pixels thick, pointing back
        // toward the center.
        for (int sx : new int[]{-1, 1}) for (int sy : new int[]{-1, 1}) {
            int cx = x + sx * r, cy = y + sy * r;
            g.fill(Math.min(cx, cx - sx * 12), cy, Math.max(cx, cx - sx * 12), cy + 2, cyan);
            g.fill(cx, Math.min(cy, cy - sy * 12), cx + 2, Math.max(cy, cy - sy * 12), cyan);
        }
        // Moving scan line, one pass every 1.4 seconds.
        int lineY = y - r + 2 + (int) ((System.nanoTime() / 1_000_000_000D) % 1.4
                / 1.4 * (r * 2 - 4));
        g.fill(x - r + 3, lineY, x + r - 2, lineY + 1, 0x886BE6C1);
        g.fill(x - r + 3, lineY + 1, x + r - 2, lineY + 3, 0x226BE6C1);
        // Five tick marks below the reticle.
        for (int i = -2; i <= 2; i++) g.fill(x + i * 18, y + r + 5, x + i * 18 + 1,
                y + r + 8, 0x9981BBA9);
        // Progress bar of twenty segments.
        g.fill(x - 55, y + 73, x + 55, y + 80, 0xBB102920);
        // Twenty 4-pixel segments on a 5-pixel pitch. Segment i lights when i < fill × 20, so fill
        // 0.55 lights 11 of them.
        for (int i = 0; i < 20; i++) g.fill(x - 53 + i * 5, y + 75, x - 49 + i * 5, y + 78,
                i < fill * 20 ? cyan : 0xFF24463C);
        // A stale update wins over every other state. Otherwise the label runs from acquiring, to
        // a percentage, to saving once progress reaches 35.
        String label = elapsed > 1.0 ? "WAITING FOR SERVER"
                : !confirmed ? "ACQUIRING SUBJECT"
                : progress >= 35
                ? "SAVING DISCOVERY"
                : "SCANNING / " + Math.round(fill * 100) + "%";
        g.drawCenteredString(mc.font, label, x, y + 61, cyan);
    }

    private ScannerFeedback() {}
}
