/*
 * Hooks two Simulated client event handlers at their heads without cancelling them, stopping an
 * active hold interaction before the handler runs. A left mouse button input stops it whatever the
 * action value. A right click on a block stops it unless the clicked block holds a
 * HandleBlockEntity.
 */
package com.obrolio.stellarascent.mixin;

import dev.simulated_team.simulated.content.blocks.handle.HandleBlockEntity;
import dev.simulated_team.simulated.events.SimulatedCommonClientEvents;
import dev.simulated_team.simulated.util.click_interactions.InteractCallback;
import dev.simulated_team.simulated.util.hold_interaction.HoldInteractionManager;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Releases retained ship handles before ordinary Minecraft mouse interactions proceed.
 */
@Mixin(value = SimulatedCommonClientEvents.class, remap = false)
public abstract class SimulatedInteractionCleanupMixin {

    @Inject(method = "onBeforeMouseInput", at = @At("HEAD"))
    private static void stellarAscent$releaseBeforeAttack(
            InteractCallback.Input input,
            int button,
            int action,
            CallbackInfoReturnable<InteractCallback.Result> cir
    ) {
        // A null input or a keyboard input leaves the hold running.
        if (input != null
                && input.mouse()
                && input.key() == org.lwjgl.glfw.GLFW.GLFW_MOUSE_BUTTON_LEFT
                && HoldInteractionManager.isActive()) {
            HoldInteractionManager.stop();
        }
    }

    @Inject(method = "onRightClickBlock", at = @At("HEAD"))
    private static void stellarAscent$releaseForNormalBlock(
            Player player,
            InteractionHand hand,
            BlockPos pos,
            BlockHitResult hit,
            CallbackInfoReturnable<InteractionResult> cir
    ) {
        if (!HoldInteractionManager.isActive()) return;
        // Without a player there is no level, and the hold is left active.
        Level level = player == null ? null : player.level();
        // Only the clicked block's entity matters, not the block the hold is on, so clicking any
        // handle keeps the hold.
        boolean ownedByHandleHandler = level != null
                && level.getBlockEntity(pos) instanceof HandleBlockEntity;
        if (level != null && !ownedByHandleHandler) HoldInteractionManager.stop();
    }
}
