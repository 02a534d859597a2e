// Plain stand-in for the host mod dev.simulated_team.simulated.events.SimulatedCommonClientEvents: only what this project calls.
package dev.simulated_team.simulated.events;

import dev.simulated_team.simulated.content.blocks.handle.HandleBlockEntity;
import dev.simulated_team.simulated.index.SimClickInteractions;
import dev.simulated_team.simulated.util.click_interactions.InteractCallback;
import dev.simulated_team.simulated.util.hold_interaction.HoldInteractionManager;
import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.BlockHitResult;
import org.lwjgl.glfw.GLFW;

/** Simulated's client input hooks. */
public class SimulatedCommonClientEvents {
    /** Before the game handles a mouse press: a use press while a hold goes on is kept by the hold. */
    public static InteractCallback.Result onBeforeMouseInput(InteractCallback.Input input, int button, int action) {
        return input != null && input.mouse() && input.key() == GLFW.GLFW_MOUSE_BUTTON_RIGHT && HoldInteractionManager.isActive()
                ? InteractCallback.Result.CONSUME : InteractCallback.Result.PASS;
    }

    /** A right click on a handle with a free hand starts holding it. */
    public static InteractionResult onRightClickBlock(Player player, InteractionHand hand, BlockPos pos, BlockHitResult hit) {
        if (player == null || !player.level().isClientSide || !(player.level().getBlockEntity(pos) instanceof HandleBlockEntity)
                || SimClickInteractions.HANDLE_HANDLER.getHandOrNull(player) != hand) return InteractionResult.PASS;
        SimClickInteractions.HANDLE_HANDLER.startHold(player.level(), player, pos);
        return InteractionResult.SUCCESS;
    }
}
