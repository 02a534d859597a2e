/*
 * Lets ContraptionControlChannels supply its own redstone-link network instead of Create's.
 * getNetworkOf first asks ContraptionControlChannels for a set for the link. A non-null answer
 * replaces Create's lookup, while null falls through to it. When Create unloads a world's
 * networks, that world is then passed to ContraptionControlChannels.unload.
 */
package com.obrolio.stellarascent.mixin;

import com.obrolio.stellarascent.physics.ContraptionControlChannels;
import com.simibubi.create.content.redstone.link.IRedstoneLinkable;
import com.simibubi.create.content.redstone.link.RedstoneLinkNetworkHandler;

import java.util.Set;

import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = RedstoneLinkNetworkHandler.class, remap = false)
public abstract class ContraptionControlChannelsMixin {
    @Inject(method = "getNetworkOf", at = @At("HEAD"), cancellable = true)
    private void stellar$copyCircuit(LevelAccessor world, IRedstoneLinkable link, CallbackInfoReturnable<Set<IRedstoneLinkable>> information) {
        // Only Level instances are handled. Other LevelAccessor types go straight to Create's own
        // lookup.
        if (world instanceof Level level) {
            Set<IRedstoneLinkable> circuit = ContraptionControlChannels.network(level, link);
            if (circuit != null) information.setReturnValue(circuit);
        }
    }

    @Inject(method = "onUnloadWorld", at = @At("TAIL"))
    private void stellar$forgetCircuit(LevelAccessor world, CallbackInfo information) {
        // The TAIL injection means Create's own cleanup for the world has already run when unload
        // is called.
        if (world instanceof Level level) ContraptionControlChannels.unload(level);
    }
}
