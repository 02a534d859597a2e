// Plain stand-in for Minecraft's net.minecraft.network.protocol.game.ServerboundUseItemOnPacket: only what this project calls.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.phys.BlockHitResult;

/** A client's use of an item on a block. */
public class ServerboundUseItemOnPacket implements Packet<Object> {
    private final InteractionHand hand;
    private final BlockHitResult hitResult;
    private final int sequence;

    public ServerboundUseItemOnPacket(InteractionHand hand, BlockHitResult hitResult, int sequence) { this.hand = hand; this.hitResult = hitResult; this.sequence = sequence; }

    public InteractionHand getHand() { return hand; }
    public BlockHitResult getHitResult() { return hitResult; }
    public int getSequence() { return sequence; }
}
