/*
 * Takes over Create's redstone link network update and its range check. updateNetworkOf is fully
 * replaced: dead links are pruned from the frequency network, and the strength is the highest
 * transmitted strength among those left. That strength goes to the triggering link and to each
 * other listening link. withinRange is answered true before the original runs.
 */
package com.obrolio.stellarascent.mixin;

import com.simibubi.create.content.redstone.link.IRedstoneLinkable;
import com.simibubi.create.content.redstone.link.LinkBehaviour;
import com.simibubi.create.content.redstone.link.RedstoneLinkNetworkHandler;

import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Redstone links reach each other at any distance. */
@Mixin(value = RedstoneLinkNetworkHandler.class, remap = false)
public abstract class UnlimitedLinkRangeMixin {
    @Shadow @Final public AtomicInteger globalPowerVersion;
    @Shadow public abstract Set<IRedstoneLinkable> getNetworkOf(LevelAccessor level, IRedstoneLinkable route);

    /**
     * Recomputes the network's strength from every alive member, without any
     * range filtering, and hands it to every listening link.
     */
    @Inject(method = "updateNetworkOf", at = @At("HEAD"), cancellable = true)
    private void stellarAscent$network(LevelAccessor level, IRedstoneLinkable route, CallbackInfo ci) {
        Set<IRedstoneLinkable> network = getNetworkOf(level, route);
        // Pruning first keeps dead links from adding strength or receiving it in the loop below.
        network.removeIf(link -> !link.isAlive());
        int strength = 0;
        // Starting at 0, an empty network or one with no transmitter gives listeners 0. For
        // example, transmitters at 3 and 12 give 12.
        for (IRedstoneLinkable link : network) strength = Math.max(strength, link.getTransmittedStrength());
        globalPowerVersion.incrementAndGet();
        // The triggering link is given the strength here, and the loop below skips it, so it is
        // never set twice.
        if (route instanceof LinkBehaviour sender && sender.isListening()) {
            sender.newPosition = true;
            sender.setReceivedStrength(strength);
        }
        for (IRedstoneLinkable link : network)
            if (link != route && link.isListening()) {
                if (link instanceof LinkBehaviour receiver) receiver.newPosition = true;
                link.setReceivedStrength(strength);
            }
        ci.cancel();
    }

    @Inject(method = "withinRange", at = @At("HEAD"), cancellable = true)
    private static void stellarAscent$unlimited(IRedstoneLinkable first, IRedstoneLinkable second, CallbackInfoReturnable<Boolean> result) {
        // Every pair counts as in range, so any caller of withinRange treats links at any distance
        // as connected.
        result.setReturnValue(true);
    }
}
