// Plain stand-in for Minecraft's net.minecraft.network.protocol.game.ServerboundPlayerActionPacket: only what this project calls.
package net.minecraft.network.protocol.game;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.protocol.Packet;

/** A client's digging action on a block face. */
public class ServerboundPlayerActionPacket implements Packet<Object> {
    private final Action action;
    private final BlockPos pos;
    private final Direction direction;
    private final int sequence;

    public ServerboundPlayerActionPacket(Action action, BlockPos pos, Direction direction, int sequence) { this.action = action; this.pos = pos.immutable(); this.direction = direction; this.sequence = sequence; }

    public Action getAction() { return action; }
    public BlockPos getPos() { return pos; }
    public Direction getDirection() { return direction; }
    public int getSequence() { return sequence; }

    /**
     * Only the three digging actions exist here. Minecraft's enum also covers dropping items,
     * releasing item use and swapping with the offhand.
     */
    public enum Action { START_DESTROY_BLOCK, ABORT_DESTROY_BLOCK, STOP_DESTROY_BLOCK }
}
