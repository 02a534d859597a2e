// Plain stand-in for Minecraft's net.minecraft.client.multiplayer.MultiPlayerGameMode: only what this project calls.
package net.minecraft.client.multiplayer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.BlockHitResult;

/** The client's game mode; with no server connection, actions are not sent and pass. */
public class MultiPlayerGameMode {
    private GameType localPlayerMode = GameType.SURVIVAL;

    public GameType getPlayerMode() { return localPlayerMode; }
    public void setLocalMode(GameType mode) { localPlayerMode = mode; }
    /**
     * Always PASS: the item's use runs nowhere, where Minecraft runs it on the client.
     */
    public InteractionResult useItem(Player player, InteractionHand hand) { return InteractionResult.PASS; }
    public InteractionResult useItemOn(LocalPlayer player, InteractionHand hand, BlockHitResult hit) { return InteractionResult.PASS; }
    public void releaseUsingItem(Player player) { player.stopUsingItem(); }
    public boolean startDestroyBlock(BlockPos pos, Direction face) { return false; }
    /** Further digging at a block; like starting, it breaks nothing without a server behind the client. */
    public boolean continueDestroyBlock(BlockPos pos, Direction face) { return false; }
    /** No connection exists: the button click is not sent. */
    public void handleInventoryButtonClick(int containerId, int buttonId) {}
    /** The menu acts on the click at once, as the server would on receiving it. */
    public void handleInventoryMouseClick(int containerId, int slotId, int button, ClickType clickType, Player player) { if (player.containerMenu.containerId == containerId) player.containerMenu.clicked(slotId, button, clickType, player); }
}
