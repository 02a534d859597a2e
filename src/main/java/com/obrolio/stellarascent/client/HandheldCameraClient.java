/*
 * Runs a handheld camera view on the client and mirrors its on/off and third-person state to the
 * server. toggle starts or stops the view. start remembers the current camera type and the held
 * camera's id, and stop restores that type and clears the state. While the view is active, the
 * tick handler ends it when the player or level is gone, a screen opens or no camera is held.
 * Otherwise the tick handler resends the state every fourth tick, or at once when the view flips
 * between first and third person.
 */
package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.network.HandheldCameraPacket;
import com.obrolio.stellarascent.world.CameraSsdItem;
import com.obrolio.stellarascent.world.ModItems;

import java.util.Objects;
import java.util.UUID;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/** Client side of the handheld camera view: switches the camera type and keeps the server in sync. */
@EventBusSubscriber(modid = "stellarascent", value = Dist.CLIENT)
public final class HandheldCameraClient {
    private static boolean active;
    /**
     * The camera type to restore on stop; it is null while the view is inactive.
     */
    private static CameraType previousType;
    /**
     * This can be null, in which case syncServer sends nothing and tick keeps re-reading the id
     * from the held item.
     */
    private static UUID cameraId;
    /**
     * The view last synced, so a switch between first and third person triggers an immediate send.
     */
    private static boolean lastThirdPerson;
    /**
     * This counter is never reset, and it gives the every-fourth-tick resend rhythm.
     */
    private static int syncTick;

    private HandheldCameraClient() {
    }

    public static void toggle() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) {
            return;
        }
        if (active) {
            stop();
        } else {
            start();
        }
    }

    private static void start() {
        Minecraft mc = Minecraft.getInstance();
        previousType = mc.options.getCameraType();
        // The main hand takes priority when both hands hold a camera.
        ItemStack stack = isCamera(mc.player.getMainHandItem()) ? mc.player.getMainHandItem() : mc.player.getOffhandItem();
        cameraId = CameraSsdItem.cameraId(stack);
        active = true;
        // Either third-person view becomes the front-facing one; any other type becomes first
        // person.
        if (previousType == CameraType.THIRD_PERSON_BACK || previousType == CameraType.THIRD_PERSON_FRONT) {
            mc.options.setCameraType(CameraType.THIRD_PERSON_FRONT);
        } else {
            mc.options.setCameraType(CameraType.FIRST_PERSON);
        }
        syncServer(true);
    }

    public static void stop() {
        if (!active) {
            return;
        }
        // The disable packet goes out before cameraId is cleared, because syncServer needs the id.
        syncServer(false);
        Minecraft mc = Minecraft.getInstance();
        if (previousType != null) {
            mc.options.setCameraType(previousType);
        }
        previousType = null;
        active = false;
        cameraId = null;
    }

    public static boolean active() {
        return active;
    }

    /** Stops the view when the camera in use is placed. */
    public static void placed(ItemStack stack) {
        // Only placing the camera currently in use ends the view; placing a different one leaves
        // it running.
        if (active && Objects.equals(cameraId, CameraSsdItem.cameraId(stack))) stop();
    }

    @SubscribeEvent
    public static void tick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        if (!active) {
            return;
        }
        if (mc.player == null || mc.level == null || mc.screen != null
                || (!isCamera(mc.player.getMainHandItem()) && !isCamera(mc.player.getOffhandItem()))) {
            stop();
            return;
        }
        if (cameraId == null) {
            ItemStack held = isCamera(mc.player.getMainHandItem()) ? mc.player.getMainHandItem() : mc.player.getOffhandItem();
            cameraId = CameraSsdItem.cameraId(held);
        }
        boolean third = mc.options.getCameraType() != CameraType.FIRST_PERSON;
        // For example, sends go out on ticks 4, 8, 12 and so on, plus any tick where the
        // first/third-person state changed.
        if (++syncTick % 4 == 0 || third != lastThirdPerson) {
            lastThirdPerson = third;
            syncServer(true);
        }
    }

    private static void syncServer(boolean enabled) {
        if (cameraId != null) {
            // The third-person flag is true only while enabled and not in first person, so a
            // disable packet always carries false.
            PacketDistributor.sendToServer(new HandheldCameraPacket(cameraId, enabled, enabled && Minecraft.getInstance().options.getCameraType() != CameraType.FIRST_PERSON));
        }
    }

    private static boolean isCamera(ItemStack stack) {
        return stack.is(ModItems.WIRELESS_CAMERA.get()) || stack.is(ModItems.ADVANCED_CAMERA.get());
    }
}
