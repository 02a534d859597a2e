/*
 * Tilts the local player's model during free flight: before drawing, it rotates the pose stack
 * about X by the forward tilt and about Z by the negated side tilt, both at the frame's partial
 * tick.
 */
package com.obrolio.stellarascent.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.player.Player;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderPlayerEvent;

@EventBusSubscriber(modid = "stellarascent", value = Dist.CLIENT)
public final class ZeroGTiltRenderer {

    @SubscribeEvent
    public static void render(RenderPlayerEvent.Pre event) {
        Player player = event.getEntity();
        // Other players are always drawn without tilt.
        if (player != Minecraft.getInstance().player || !FreeFlightCamera.active(player)) return;

        PoseStack pose = event.getPoseStack();
        pose.mulPose(Axis.XP.rotation((float) FreeFlightCamera.forwardTilt(event.getPartialTick())));
        pose.mulPose(Axis.ZP.rotation((float) -FreeFlightCamera.sideTilt(event.getPartialTick())));
    }

    private ZeroGTiltRenderer() {}
}
