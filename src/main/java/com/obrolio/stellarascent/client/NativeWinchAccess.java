/*
 * Declares one hook that takes a rope winch block entity, a partial tick, a pose stack, a buffer
 * source, and light and overlay values.
 */
package com.obrolio.stellarascent.client;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.simulated_team.simulated.content.blocks.rope.rope_winch.RopeWinchBlockEntity;

import net.minecraft.client.renderer.MultiBufferSource;

public interface NativeWinchAccess {
    void stellarAscent$components(RopeWinchBlockEntity winch, float partialTick, PoseStack pose,
                                  MultiBufferSource buffers, int light, int overlay);
}
