/*
 * Tracks a head-look offset for the local player while asleep in first person, outside wireless
 * camera mode. Every getter and each client tick call update, which zeroes the angles when sleep
 * ends or when the player, level or bed position changes, so an old offset never carries into a
 * new sleep; drag accumulates mouse motion into the clamped yaw and pitch.
 */
package com.obrolio.stellarascent.client;

import java.util.Objects;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;

@EventBusSubscriber(modid = "stellarascent", value = Dist.CLIENT)
public final class BedHeadLook {
    /**
     * Held as plain Object and compared by identity only, to notice a new player or level
     * instance.
     */
    private static Object sleeper;
    private static Object world;
    private static BlockPos bed;
    private static float yaw;
    private static float pitch;

    private BedHeadLook() {
    }

    private static boolean sleeping() {
        Minecraft minecraft = Minecraft.getInstance();
        return minecraft.player != null && minecraft.player.isSleeping() && !WirelessCameraClient.active();
    }

    private static void update() {
        Minecraft minecraft = Minecraft.getInstance();
        if (!sleeping()) {
            sleeper = null;
            world = null;
            bed = null;
            yaw = pitch = 0f;
            return;
        }

        BlockPos currentBed = minecraft.player.getSleepingPos().orElse(null);
        if (sleeper != minecraft.player || world != minecraft.level || !Objects.equals(bed, currentBed)) {
            sleeper = minecraft.player;
            world = minecraft.level;
            bed = currentBed;
            yaw = pitch = 0f;
        }
    }

    public static boolean active() {
        update();
        return sleeping() && Minecraft.getInstance().options.getCameraType().isFirstPerson();
    }

    public static void drag(double deltaX, double deltaY) {
        if (!active() || !Double.isFinite(deltaX) || !Double.isFinite(deltaY)) {
            return;
        }

        Minecraft minecraft = Minecraft.getInstance();
        // Example: sensitivity 0.5 gives base 0.5, cubed 0.125, times 8 and 0.15 gives 0.15 per
        // unit of delta, doubled at GUI scale 2.
        double base = minecraft.options.sensitivity().get() * 0.6 + 0.2;
        double scale = base * base * base * 8.0 * 0.15 * minecraft.getWindow().getGuiScale();
        yaw = Mth.clamp((float) (yaw + deltaX * scale), -85f, 85f);
        // The pitch range is asymmetric, -80 to 35, and the invert-mouse option flips the sign of
        // vertical motion.
        pitch = Mth.clamp((float) (pitch + deltaY * scale * (minecraft.options.invertYMouse().get() ? -1 : 1)), -80f, 35f);
    }

    public static float yaw() {
        update();
        return yaw;
    }

    public static float pitch() {
        update();
        return pitch;
    }

    @SubscribeEvent
    public static void tick(ClientTickEvent.Post event) {
        update();
    }
}
