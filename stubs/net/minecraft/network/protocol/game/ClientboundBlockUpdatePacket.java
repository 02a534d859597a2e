// Plain stand-in for Minecraft's net.minecraft.network.protocol.game.ClientboundBlockUpdatePacket: only what this project calls.
package net.minecraft.network.protocol.game;

import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;

/** The block now at a position, sent to a client. */
public class ClientboundBlockUpdatePacket implements Packet<Object> {
    private final BlockPos pos;
    private final BlockState blockState;

    public ClientboundBlockUpdatePacket(BlockGetter level, BlockPos pos) { this.pos = pos.immutable(); this.blockState = level.getBlockState(pos); }

    public BlockPos getPos() { return pos; }
    public BlockState getBlockState() { return blockState; }
}
