package com.obrolio.stellarascent.mixin;

import dev.simulated_team.simulated.content.blocks.handle.ClientHandleHandler;
import dev.simulated_team.simulated.util.hold_interaction.BlockHoldInteraction;
import dev.simulated_team.simulated.util.hold_interaction.HoldInteractionManager;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Stops the active hold interaction before its tick when it has no position, the player is gone,
 * use is released, sneak is held, or a handle no longer has a hand holding it.
 */
@Mixin(value = HoldInteractionManager.class, remap = false)
public abstract class SimulatedHoldManagerMixin {

    @Shadow private static BlockHoldInteraction active;

    @Inject(method = "tick", at = @At("HEAD"), cancellable = true)
    private static void stellarAscent$skipClearedHandle(Level level, LocalPlayer player, CallbackInfo ci) {
        // Nothing to stop when no interaction is active.
        if (active == null) return;
        Minecraft mc = Minecraft.getInstance();
        boolean gameplayEnded = active.getInteractionPos() == null
                || player == null
                || !mc.options.keyUse.isDown()
                || mc.options.keyShift.isDown();
        // A client handle also ends once no hand holds it for this player.
        boolean handleGone = gameplayEnded
                || active instanceof ClientHandleHandler handle && handle.getHandOrNull(player) == null;
        if (handleGone) {
            // Stopped and the tick cancelled, so the interaction never ticks in an ended state.
            HoldInteractionManager.stop();
            ci.cancel();
        }
    }
}
