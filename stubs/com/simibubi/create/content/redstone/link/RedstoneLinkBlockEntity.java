// Plain stand-in for the host mod com.simibubi.create.content.redstone.link.RedstoneLinkBlockEntity: only what this project calls.
package com.simibubi.create.content.redstone.link;

import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;
import com.simibubi.create.foundation.blockEntity.behaviour.ValueBoxTransform;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import java.util.List;

/** Keeps the strength a link sends (its redstone input) and the strength it receives. */
public class RedstoneLinkBlockEntity extends SmartBlockEntity {
    private int transmittedSignal;
    private int receivedSignal;
    private LinkBehaviour link;

    public RedstoneLinkBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) { super(type, pos, state); }

    /** The two slots sit on the face, a quarter block either side of its centre. */
    private static ValueBoxTransform slot(boolean first) {
        return new ValueBoxTransform() {
            @Override public Vec3 getLocalOffset(LevelAccessor level, BlockPos pos, BlockState state) {
                Direction facing = state.hasProperty(RedstoneLinkBlock.FACING) ? state.getValue(RedstoneLinkBlock.FACING) : Direction.UP;
                Direction side = facing.getAxis() == Direction.Axis.Y ? Direction.EAST : facing.getClockWise();
                double s = first ? 0.25 : -0.25;
                return new Vec3(0.5 + facing.getStepX() * 0.5 + side.getStepX() * s, 0.5 + facing.getStepY() * 0.5 + side.getStepY() * s, 0.5 + facing.getStepZ() * 0.5 + side.getStepZ() * s);
            }
        };
    }

    @Override public void addBehaviours(List<BlockEntityBehaviour> behaviours) {
        // The network's strength goes to receive here, whereas Create wires a receiver's callback
        // to setSignal and sends through transmit; in this stub, setSignal sets the sent strength
        // instead.
        link = new LinkBehaviour(this, slot(true), slot(false), () -> isReceiver() ? 0 : transmittedSignal, this::receive) {
            @Override public boolean isListening() { return isReceiver(); }
        };
        behaviours.add(link);
    }

    private boolean isReceiver() { return getBlockState().hasProperty(RedstoneLinkBlock.RECEIVER) && getBlockState().getValue(RedstoneLinkBlock.RECEIVER); }
    private void receive(int power) {
        if (power == receivedSignal) return;
        receivedSignal = power;
        // POWERED changes as soon as the strength arrives, whereas Create's block entity does this
        // in its tick.
        if (level != null && getBlockState().hasProperty(RedstoneLinkBlock.POWERED))
            level.setBlock(worldPosition, getBlockState().setValue(RedstoneLinkBlock.POWERED, power > 0), 3);
        sendData();
    }

    public int getReceivedSignal() { return receivedSignal; }
    /** The redstone strength this link sends. */
    public void setSignal(int power) { if (power == transmittedSignal) return; transmittedSignal = power; link.notifySignalChange(); }

    @Override protected void write(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.write(tag, registries, clientPacket);
        tag.putInt("Transmit", transmittedSignal); tag.putInt("Receive", receivedSignal);
    }
    @Override protected void read(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.read(tag, registries, clientPacket);
        transmittedSignal = tag.getInt("Transmit"); receivedSignal = tag.getInt("Receive");
    }
}
