// Plain stand-in for Minecraft's net.minecraft.client.renderer.entity.layers.CustomHeadLayer: only what this project calls.
package net.minecraft.client.renderer.entity.layers;

import com.mojang.blaze3d.vertex.PoseStack;

public class CustomHeadLayer {
    /** Moves the pose from the head's pivot to where a worn item sits; villagers sit a little higher. */
    public static void translateToHead(PoseStack pose, boolean scaleForVillager) {
        pose.translate(0.0F, -0.25F, 0.0F);
        pose.mulPose(new org.joml.Quaternionf().rotationY((float) Math.PI));
        pose.scale(0.625F, -0.625F, -0.625F);
        if (scaleForVillager) pose.translate(0.0F, 0.1875F, 0.0F);
    }
}
