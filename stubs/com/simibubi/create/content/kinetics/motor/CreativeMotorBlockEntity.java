// Plain stand-in for the host mod com.simibubi.create.content.kinetics.motor.CreativeMotorBlockEntity: only what this project calls.
package com.simibubi.create.content.kinetics.motor;

import com.simibubi.create.content.kinetics.base.GeneratingKineticBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;
import com.simibubi.create.foundation.blockEntity.behaviour.scrollValue.ScrollValueBehaviour;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

import java.util.List;

/** A motor whose speed the player sets (16 rpm at first). */
public class CreativeMotorBlockEntity extends GeneratingKineticBlockEntity {
    public ScrollValueBehaviour generatedSpeed;

    public CreativeMotorBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) { super(type, pos, state); }

    @Override public void addBehaviours(List<BlockEntityBehaviour> behaviours) {
        generatedSpeed = new ScrollValueBehaviour(this, 16, value -> updateGeneratedRotation());
        behaviours.add(generatedSpeed);
    }
    @Override public void initialize() { super.initialize(); updateGeneratedRotation(); }
    /**
     * Gives the set value as it is, unlike Create, whose motor flips its sign to suit the block's
     * facing.
     */
    @Override public float getGeneratedSpeed() { return generatedSpeed.getValue(); }
}
