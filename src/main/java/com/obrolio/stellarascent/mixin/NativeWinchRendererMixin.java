/*
 * Lets the rope winch renderer skip its own drawing for ropes that NativeRopeRenderer takes over,
 * and exposes its renderComponents method through NativeWinchAccess. remap is false because the
 * target is a mod class rather than a Minecraft one, so its names are used exactly as written.
 */
package com.obrolio.stellarascent.mixin;

import com.obrolio.stellarascent.client.NativeRopeRenderer;
import com.obrolio.stellarascent.client.NativeWinchAccess;
import com.mojang.blaze3d.vertex.PoseStack;

import dev.simulated_team.simulated.content.blocks.rope.rope_winch.RopeWinchBlockEntity;
import dev.simulated_team.simulated.content.blocks.rope.rope_winch.RopeWinchRenderer;
import dev.simulated_team.simulated.content.blocks.rope.strand.client.ClientRopeStrand;

import net.minecraft.client.renderer.MultiBufferSource;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = RopeWinchRenderer.class, remap = false)
public abstract class NativeWinchRendererMixin implements NativeWinchAccess {
    /**
     * Invoker bridge: calling stellarAscent$components runs the renderer's renderComponents with
     * the same arguments, so code holding a NativeWinchAccess can draw the winch components
     * directly.
     */
    @Override
    @Invoker("renderComponents")
    public abstract void stellarAscent$components(
        RopeWinchBlockEntity be, float pt, PoseStack pose,
        MultiBufferSource buffers, int light, int overlay);

    @Inject(
        method = "renderSafe("
            + "Ldev/simulated_team/simulated/content/blocks/rope/rope_winch/"
            + "RopeWinchBlockEntity;FLcom/mojang/blaze3d/vertex/PoseStack;"
            + "Lnet/minecraft/client/renderer/MultiBufferSource;II)V",
        at = @At("HEAD"),
        cancellable = true
    )
    private void stellarAscent$scenePass(
        final RopeWinchBlockEntity be, final float pt,
        final PoseStack pose, final MultiBufferSource buffers,
        final int light, final int overlay, final CallbackInfo ci) {
        final ClientRopeStrand rope = be.getRopeHolder().getClientStrand();
        // renderSafe is cancelled at its head only when a client strand exists and nativeRope
        // accepts it. Otherwise the original renderer draws everything.
        if (rope != null && NativeRopeRenderer.nativeRope(rope)) {
            ci.cancel();
        }
    }
}
