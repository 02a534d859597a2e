// Plain stand-in for Minecraft's net.minecraft.server.level.ServerPlayerGameMode: only what this project calls.
package net.minecraft.server.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.protocol.game.ServerboundPlayerActionPacket;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Abilities;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

public class ServerPlayerGameMode {
    protected final ServerPlayer player;
    private GameType gameModeForPlayer = GameType.SURVIVAL;
    /** Mining state: the stand-in breaks a block when its mining stops, so no destroy is ever delayed. */
    private boolean hasDelayedDestroy;
    private BlockPos delayedDestroyPos = BlockPos.ZERO;
    private int destroyProgressStart;
    private int gameTicks;

    public ServerPlayerGameMode(ServerPlayer player) { this.player = player; }
    public GameType getGameModeForPlayer() { return gameModeForPlayer; }
    public boolean isCreative() { return gameModeForPlayer == GameType.CREATIVE; }
    public boolean changeGameModeForPlayer(GameType type) {
        if (type == gameModeForPlayer) return false;
        gameModeForPlayer = type;
        Abilities a = player.getAbilities();
        a.mayfly = type == GameType.CREATIVE || type == GameType.SPECTATOR;
        a.instabuild = type == GameType.CREATIVE;
        a.invulnerable = type == GameType.CREATIVE || type == GameType.SPECTATOR;
        a.flying = type == GameType.SPECTATOR || a.flying && a.mayfly;
        a.mayBuild = type != GameType.ADVENTURE && type != GameType.SPECTATOR;
        player.onUpdateAbilities();
        return true;
    }

    /** One tick of the player's game mode: counts the ticks that mining times are measured in. */
    public void tick() { gameTicks++; }

    /**
     * Drops depend only on the game mode here; Minecraft also applies the held tool's harvest
     * rules and its break events.
     */
    public boolean destroyBlock(BlockPos pos) {
        Level level = player.level();
        BlockState state = level.getBlockState(pos);
        if (state.isAir() || !player.getAbilities().mayBuild) return false;
        return level.destroyBlock(pos, !isCreative(), player);
    }
    /**
     * Mining here breaks the block once digging stops, or at once on start in creative, however
     * short the dig; Minecraft instead measures the dig against the block's hardness and the held
     * tool. The face and sequence are ignored.
     */
    public void handleBlockBreakAction(BlockPos pos, ServerboundPlayerActionPacket.Action action, Direction face, int maxBuildHeight, int sequence) {
        if (pos.getY() >= maxBuildHeight) return;
        String name = String.valueOf(action);
        if (name.equals("START_DESTROY_BLOCK")) destroyProgressStart = gameTicks;
        if (name.equals("STOP_DESTROY_BLOCK") || name.equals("START_DESTROY_BLOCK") && isCreative()) destroyBlock(pos);
    }
    public InteractionResult useItem(ServerPlayer player, Level level, ItemStack stack, InteractionHand hand) {
        if (gameModeForPlayer == GameType.SPECTATOR || player.getCooldowns().isOnCooldown(stack.getItem())) return InteractionResult.PASS;
        InteractionResultHolder<ItemStack> result = stack.getItem().use(level, player, hand);
        ItemStack out = result.getObject();
        if (out != stack || out.isEmpty()) player.setItemInHand(hand, out.isEmpty() ? ItemStack.EMPTY : out);
        return result.getResult();
    }
    public InteractionResult useItemOn(ServerPlayer player, Level level, ItemStack stack, InteractionHand hand, BlockHitResult hit) {
        // A spectator gets PASS here even on a container, which Minecraft opens for viewing.
        if (gameModeForPlayer == GameType.SPECTATOR) return InteractionResult.PASS;
        UseOnContext context = new UseOnContext(player, hand, hit);
        if (!stack.isEmpty()) { InteractionResult first = stack.getItem().onItemUseFirst(stack, context); if (first != InteractionResult.PASS) return first; }
        BlockState state = level.getBlockState(hit.getBlockPos());
        boolean bypass = player.isSecondaryUseActive() && (!player.getMainHandItem().isEmpty() || !player.getOffhandItem().isEmpty());
        if (!bypass) {
            ItemInteractionResult r = state.useItemOn(stack, level, player, hand, hit);
            if (r.consumesAction()) return r.result();
            if (r == ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION && hand == InteractionHand.MAIN_HAND) { InteractionResult r2 = state.useWithoutItem(level, player, hit); if (r2.consumesAction()) return r2; }
        }
        if (stack.isEmpty() || player.getCooldowns().isOnCooldown(stack.getItem())) return InteractionResult.PASS;
        return stack.getItem().useOn(context);
    }
}
