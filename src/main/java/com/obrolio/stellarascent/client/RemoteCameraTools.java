/*
 * Client-side control of the remote camera view while WirelessCameraClient.advanced() is true: it
 * keeps a smoothed magnification, handles FOV, scroll and G-key events, and draws a HUD after each
 * frame. Scrolling moves a target that fov() eases the current zoom toward on every frame.
 * Pressing G sends a CameraScanPacket and marks a scan pending until scanReply() or a five-second
 * timeout in drawHud clears it. All state is static and shared by these handlers, and open()
 * resets all of it at once.
 */
package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.network.CameraScanPacket;
import com.obrolio.stellarascent.physics.CameraMagnification;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.VertexSorting;

import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.RenderFrameEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.joml.Matrix4f;
import org.joml.Matrix4fStack;
import org.lwjgl.glfw.GLFW;

@EventBusSubscriber(modid = "stellarascent", value = Dist.CLIENT)
public final class RemoteCameraTools {
    private RemoteCameraTools() {}
    /**
     * Set by scrolling and cleared only by open(), so follow() does not undo a user's manual zoom.
     */
    private static boolean manualZoom;
    public static boolean zoomOverridden() { return manualZoom; }
    private static double zoom = 1.0;
    private static double target = 1.0;
    /**
     * Nanotime of the previous FOV event; zero means there was no previous frame, so the first
     * frame after open() eases with a dt of 0.
     */
    private static long last;
    private static String scanStatus = "";
    private static String scanName = "";
    private static long requested;
    private static long answered;
    /**
     * Stays true from a G press until a reply or the timeout, and blocks further scan requests
     * meanwhile.
     */
    private static boolean pending;
    /**
     * Counts completed HUD draws; a draw that throws before the increment is not counted.
     */
    static long hudFrames;

    static String scanStatus() { return scanStatus; }

    public static void open(double value) {
        manualZoom = false;
        // Setting zoom and target together makes the view jump straight to the value instead of
        // easing toward it.
        zoom = target = CameraMagnification.clamp(value);
        last = 0;
        scanName = "";
        scanStatus = "";
        answered = requested = 0;
        pending = false;
    }
    public static void follow(double value) {
        zoom = target = CameraMagnification.clamp(value);
    }
    public static void reset() {
        open(1.0);
    }
    public static double lensZoom() { return zoom; }
    /**
     * Reports 1.0 outside advanced mode, while lensZoom() always returns the stored value.
     */
    public static double zoom() { return WirelessCameraClient.advanced() ? zoom : 1.0; }

    @SubscribeEvent
    public static void fov(ViewportEvent.ComputeFov e) {
        if (!WirelessCameraClient.advanced() || !e.usedConfiguredFov()) return;
        long now = System.nanoTime();
        // Capped at 0.1 s, so after a 2 s stall the easing advances as if only 0.1 s passed;
        // frames 16 ms apart give dt 0.016.
        double dt = last == 0 ? 0 : Math.min(0.1, (now - last) * 1.0e-9);
        last = now;
        zoom = SmoothMagnification.advance(zoom, target, dt);
        e.setFOV(CameraMagnification.fov(Minecraft.getInstance().options.fov().get(), zoom));
    }

    @SubscribeEvent
    public static void scroll(InputEvent.MouseScrollingEvent e) {
        if (!WirelessCameraClient.advanced()) return;
        manualZoom = true;
        // Steps accumulate on the target, not on the eased zoom, so fast scrolling is not lost
        // while the view is still catching up.
        target = CameraMagnification.zoom(target, e.getScrollDeltaY());
        // Cancelled so the scroll is consumed here rather than also reaching normal game input.
        e.setCanceled(true);
    }

    @SubscribeEvent
    public static void key(InputEvent.Key e) {
        if (WirelessCameraClient.advanced() && e.getKey() == GLFW.GLFW_KEY_G && e.getAction() == GLFW.GLFW_PRESS && !pending) {
            // Runs before scanView() is read for the packet below.
            RemoteOpticalClient.tick();
            pending = true;
            scanStatus = "scanning"; scanName = "";
            requested = System.nanoTime(); answered = 0;
            tone(SoundEvents.SPYGLASS_USE, 1.2f);
            // The zoom is rounded for the packet, so 2.6x is sent as 3.
            PacketDistributor.sendToServer(
                new CameraScanPacket((int) Math.round(zoom), WirelessCameraClient.cameraId(), RemoteOpticalClient.scanView()));
        }
    }

    public static void scanReply(CompoundTag reply) {
        // Replies naming another camera's UUID are dropped; replies with no Camera UUID are
        // accepted.
        if (!WirelessCameraClient.advanced()
            || (reply.hasUUID("Camera") && !reply.getUUID("Camera").equals(WirelessCameraClient.cameraId())))
            return;
        pending = false;
        scanStatus = reply.getString("Status"); scanName = reply.getString("Name");
        answered = System.nanoTime();
        // Only "saved" gets the higher-pitched chime; any other status plays the stop sound at
        // 0.8.
        tone(scanStatus.equals("saved") ? SoundEvents.AMETHYST_BLOCK_CHIME : SoundEvents.SPYGLASS_STOP_USING,
            scanStatus.equals("saved") ? 1.3f : 0.8f);
    }

    private static void tone(SoundEvent event, float pitch) {
        Minecraft.getInstance().getSoundManager().play(SimpleSoundInstance.forUI(event, pitch, 0.35f));
    }

    @SubscribeEvent
    public static void hud(RenderFrameEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        // Nothing is drawn while a screen or overlay is open.
        if (!WirelessCameraClient.advanced() || mc.screen != null || mc.getOverlay() != null) return;
        // The projection and vertex sorting are copied here so the finally block can restore them
        // even if drawing throws.
        Matrix4f projection = new Matrix4f(RenderSystem.getProjectionMatrix());
        VertexSorting sorting = RenderSystem.getVertexSorting();
        Matrix4fStack model = RenderSystem.getModelViewStack();
        model.pushMatrix().identity();
        RenderSystem.applyModelViewMatrix();
        GuiGraphics g = new GuiGraphics(mc, mc.renderBuffers().bufferSource());
        try {
            mc.getMainRenderTarget().bindWrite(false);
            // Orthographic projection in GUI-scaled units, so drawHud can work in the same
            // coordinates as guiWidth() and guiHeight().
            RenderSystem.setProjectionMatrix(
                new Matrix4f().setOrtho(0, g.guiWidth(), g.guiHeight(), 0, 1000, 21000), VertexSorting.ORTHOGRAPHIC_Z);
            // Moves z = 0 to a depth of 11000, in the middle of the 1000 to 21000 depth range.
            g.pose().translate(0, 0, -11000);
            drawHud(g);
            // Draw ping markers onto the camera overlay as well when pingwheel is present.
            if (ModList.get().isLoaded("pingwheel")) {
                AstralPingClient.drawRemote(g, mc.getTimer().getGameTimeDeltaPartialTick(false));
            }
            // Buffered draws are flushed while this projection is still active, before the finally
            // block restores the previous one.
            g.flush();
            ++hudFrames;
        } finally {
            model.popMatrix();
            RenderSystem.applyModelViewMatrix();
            RenderSystem.setProjectionMatrix(projection, sorting);
        }
    }

    private static void drawHud(GuiGraphics g) {
        Minecraft mc = Minecraft.getInstance();
        int cx = g.guiWidth() / 2, cy = g.guiHeight() / 2;
        g.drawString(mc.font, String.format(Locale.ROOT,
            "%.1fx  |  Scroll: zoom   G: scan   F8: exit", zoom), 10, 10, 0xA7F5FF, true);
        g.fill(cx - 5, cy, cx + 6, cy + 1, 0xFFBCEEF5);
        g.fill(cx, cy - 5, cx + 1, cy + 6, 0xFFBCEEF5);
        if (RemoteOpticalClient.owned()) {
            g.drawString(mc.font, mc.font.plainSubstrByWidth(
                StellarTelescope.trackingLabel() + " | " + TelescopeKeys.NEXT.getTranslatedKeyMessage().getString() + ": next target / Shift: previous",
                g.guiWidth() - 20), 10, 24, 0x8BFFE0, true);
        } else if (SurveyorCameraClient.tracking()) {
            g.drawString(mc.font, mc.font.plainSubstrByWidth(
                "Tracking: " + SurveyorCameraClient.name() + " | Move to take control; scroll keeps tracking",
                g.guiWidth() - 20), 10, 24, 0x8BFFE0, true);
        }

        long now = System.nanoTime();
        // A request with no reply after 5 s becomes "timeout" and is treated as answered now,
        // which starts the 4 s display window.
        if (pending && now - requested > 5_000_000_000L) { pending = false; scanStatus = "timeout"; answered = now; }
        // Hidden when there is no status, or when more than 4 s have passed since the answer.
        if (scanStatus.isEmpty() || (!pending && now - answered > 4_000_000_000L)) return;
        double age = (now - (pending ? requested : answered)) * 1.0e-9;
        int color = pending ? 0xFF85DFFF : scanStatus.equals("saved") ? 0xFF83FFBB : 0xFFFFAA83;
        // Brackets close in from radius 54 to 42 over the first second; at age 0.5 the radius is
        // 48.
        int r = 42 + (int) (Math.max(0, 1 - age) * 12);
        for (int sx : new int[]{-1, 1})
            for (int sy : new int[]{-1, 1}) {
                int x = cx + sx * r, y = cy + sy * r;
                // Each 11-pixel arm runs from the corner back toward the centre, because x - sx *
                // 11 moves inward for either sign.
                g.fill(Math.min(x, x - sx * 11), y, Math.max(x, x - sx * 11), y + 2, color);
                g.fill(x, Math.min(y, y - sy * 11), x + 2, Math.max(y, y - sy * 11), color);
            }
        if (pending || age < 1.2) {
            // The line crosses the bracket box top to bottom every 1.2 s while pending. After an
            // answer, age counts from the answer, so it sweeps once. At age 0.6 it sits at cy.
            int sweep = cy - r + (int) ((age % 1.2) / 1.2 * r * 2);
            // Same hue as the brackets, at alpha 0x88.
            g.fill(cx - r + 3, sweep, cx + r - 2, sweep + 2, (color & 0x00FFFFFF) | 0x88000000);
        }
        // Unrecognised statuses fall back to the scanning label.
        String label = switch (scanStatus) {
            case "scanning" -> "SCANNING CAMERA VIEW…";
            case "saved" -> "SCAN SAVED: " + scanName;
            case "no_target" -> "NO SCANNABLE TARGET IN VIEW";
            case "aligning" -> "LOCKED TARGET IS ALIGNING OR OBSCURED";
            case "cooldown" -> "SCAN READY IN A MOMENT";
            case "unavailable" -> "CAMERA SCANNER UNAVAILABLE";
            case "timeout" -> "NO SCAN RESPONSE FROM SERVER";
            default -> "SCANNING CAMERA VIEW…";
        };
        label = mc.font.plainSubstrByWidth(label, g.guiWidth() - 24);
        int w = mc.font.width(label);
        // The dark box is sized to the label's width plus 6 pixels on each side, below the
        // brackets.
        g.fill(cx - w / 2 - 6, cy + 59, cx + w / 2 + 6, cy + 76, 0xCC071923);
        g.drawCenteredString(mc.font, label, cx, cy + 63, color);
    }
}
