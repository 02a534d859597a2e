/*
 * Replaces how an electrical connector renderer draws wires with ElectricalWireVisuals. The outer
 * render call stores the frame's partial tick in a field. The per-connection and held-wire preview
 * methods are cancelled and redrawn by ElectricalWireVisuals instead. Connections use the stored
 * partial tick because renderConnection does not receive one.
 */
package com.obrolio.stellarascent.mixin;

import com.obrolio.stellarascent.client.ElectricalWireVisuals;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

import org.antarcticgardens.cna.content.electricity.connector.AbstractElectricalConnector;
import org.antarcticgardens.cna.content.electricity.wire.WireType;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(targets = "org.antarcticgardens.cna.content.electricity.connector.ElectricalConnectorRenderer", remap = false)
public abstract class ElectricalWireRendererMixin {
    /**
     * Partial tick held per renderer instance; it keeps the last value from render, so it is only
     * current when render runs before renderConnection in the same frame.
     */
    @Unique private float stellar$wirePartial;

    /**
     * The full descriptor picks this render overload out of the methods that share the name.
     */
    @Inject(
            method = "render(Lorg/antarcticgardens/cna/content/electricity/connector/AbstractElectricalConnector;" +
                    "FLcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;II)V",
            at = @At("HEAD")
    )
    private void stellar$frame(AbstractElectricalConnector be, float partial, PoseStack pose,
                               MultiBufferSource buffers, int light, int overlay, CallbackInfo ci) {
        stellar$wirePartial = partial;
    }

    @Inject(method = "renderConnection", at = @At("HEAD"), cancellable = true)
    private void stellar$connection(BlockPos a, BlockPos b, WireType wire, PoseStack pose,
                                    MultiBufferSource buffers, Level level, CallbackInfo ci) {
        // Uses the partial tick stored by render, because this method has no partial parameter.
        ElectricalWireVisuals.connection(a, b, wire, pose, buffers, level, stellar$wirePartial);
        // Cancelling skips the original drawing completely, so each wire is drawn only once.
        ci.cancel();
    }

    @Inject(method = "renderHand", at = @At("HEAD"), cancellable = true)
    private void stellar$preview(AbstractElectricalConnector be, float partial, PoseStack pose,
                                 MultiBufferSource buffers, CallbackInfo ci) {
        // The preview takes the partial tick passed with its own call.
        ElectricalWireVisuals.hand(be, partial, pose, buffers);
        ci.cancel();
    }
}
