// Plain stand-in for the host mod dev.simulated_team.simulated.content.blocks.handle.ClientHandleHandler: only what this project calls.
package dev.simulated_team.simulated.content.blocks.handle;

import dev.simulated_team.simulated.util.hold_interaction.BlockHoldInteraction;
import dev.simulated_team.simulated.util.hold_interaction.HoldInteractionManager;
import dev.simulated_team.simulated.network.packets.UpdatePlayerUsingHandlePacket;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.network.PacketDistributor;

/** The client player's grip on a handle, and the reach it is held at. */
public class ClientHandleHandler extends BlockHoldInteraction {
    public static final float MIN_RANGE = 1.5f, MAX_RANGE = 5f;
    public int actuallyUsedBlockCountdown;
    public boolean movingSubLevel;
    private float desiredRange = 3f;

    public boolean isActive() { return interactionPos != null; }
    /** The hand that grips: the main hand when it is empty. */
    public InteractionHand getHandOrNull(Player player) { return player.getMainHandItem().isEmpty() ? InteractionHand.MAIN_HAND : null; }
    public void deltaRange(Player player, float delta) { desiredRange = Math.max(MIN_RANGE, Math.min(MAX_RANGE, desiredRange + delta)); }
    public void startHold(Level level, Player player, BlockPos pos) { interactionPos = pos; HoldInteractionManager.start(this); }
    /** One tick of the hold; true when the hold ends (its block entity is gone). */
    public boolean activeTick(Level level, LocalPlayer player) { if (interactionPos != null && level.getBlockEntity(interactionPos) == null) { HoldInteractionManager.stop(); return true; } return false; }
    /** One client tick: the use cooldown counts down; a hold going on ticks, and tells the server while it lasts. */
    public void clientTick(Level level, LocalPlayer player) {
        if (actuallyUsedBlockCountdown > 0) actuallyUsedBlockCountdown--;
        if (isActive() && !activeTick(level, player)) sendUpdate(true);
    }
    /** Tells the server that the player holds the handle at the reach (active) or lets it go. */
    protected void sendUpdate(boolean active) { PacketDistributor.sendToServer(new UpdatePlayerUsingHandlePacket(active ? desiredRange : -1f, movingSubLevel, interactionPos)); }
}
