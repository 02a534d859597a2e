// Plain stand-in for NeoForge's net.neoforged.neoforge.event.entity.player.BonemealEvent: only what this project calls.
package net.neoforged.neoforge.event.entity.player;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.Event;

/** Bone meal is used on a block; setSuccessful(false) stops the growth. */
public class BonemealEvent extends Event {
    private final Level level;
    private final BlockPos pos;
    private boolean successful;

    /**
     * The player, state and stack are dropped here, while NeoForge keeps them.
     */
    public BonemealEvent(Player player, Level level, BlockPos pos, BlockState state, ItemStack stack, boolean successful) { this.level = level; this.pos = pos; this.successful = successful; }

    public Level getLevel() { return level; }

    public BlockPos getPos() { return pos; }

    public void setSuccessful(boolean successful) { this.successful = successful; }
}
