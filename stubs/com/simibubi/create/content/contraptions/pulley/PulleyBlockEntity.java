// Plain stand-in for the host mod com.simibubi.create.content.contraptions.pulley.PulleyBlockEntity: only what this project calls.
package com.simibubi.create.content.contraptions.pulley;

import com.simibubi.create.content.contraptions.AbstractContraptionEntity;
import com.simibubi.create.content.kinetics.base.KineticBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

import java.util.List;

/** A pulley: its rope is let out by offset blocks; it carries a contraption while running. */
public class PulleyBlockEntity extends KineticBlockEntity {
    public boolean running;
    public float offset;
    protected AbstractContraptionEntity movedContraption;

    public PulleyBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) { super(type, pos, state); }

    @Override public void addBehaviours(List<BlockEntityBehaviour> behaviours) {}
    public AbstractContraptionEntity getAttachedContraption() { return movedContraption; }
    /** Blocks per tick the rope moves: rpm / 512, as Create's linear actors move. */
    public float getMovementSpeed() { return getSpeed() / 512f; }
    /** Starts moving: the stand-in carries no contraption, so the pulley only runs. */
    protected void assemble() { running = true; }
}
