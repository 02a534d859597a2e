/*
 * While models are baked, replaces the model of every state of each registered MetalLadderBlock
 * with the model of its north-facing, roll-0 state wrapped together with a rotation. The rotation
 * comes from the state's facing and the up direction MountableDeviceBlock.up derives from facing
 * and roll, so one baked model serves all orientations. Blocks whose reference state has no model
 * are skipped.
 */
package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.world.MountableDeviceBlock;
import com.simibubi.create.content.decoration.MetalLadderBlock;

import net.minecraft.client.renderer.block.BlockModelShaper;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.LadderBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ModelEvent;

import org.joml.Matrix3d;
import org.joml.Quaterniond;
import org.joml.Vector3d;

/**
 * Reuses the north-facing, unrolled metal ladder model for every facing and roll, rotated to match each state.
 */
@EventBusSubscriber(modid = "stellarascent", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
public final class MetalLadderModels {
    @SubscribeEvent
    public static void bake(ModelEvent.ModifyBakingResult event) {
        for (Block block : BuiltInRegistries.BLOCK) {
            if (!(block instanceof MetalLadderBlock)) continue;
            BlockState seed = block.defaultBlockState()
                    .setValue(LadderBlock.FACING, Direction.NORTH)
                    .setValue(MountableDeviceBlock.ROLL, 0);
            BakedModel source = event.getModels().get(BlockModelShaper.stateToModelLocation(seed));
            if (source == null) continue;
            for (BlockState state : block.getStateDefinition().getPossibleStates()) {
                Direction front = state.getValue(LadderBlock.FACING);
                Direction up = MountableDeviceBlock.up(front, state.getValue(MountableDeviceBlock.ROLL));
                Vector3d forward = new Vector3d(front.getStepX(), front.getStepY(), front.getStepZ());
                Vector3d upward = new Vector3d(up.getStepX(), up.getStepY(), up.getStepZ());
                // For north (0,0,-1) with up (0,1,0), side = forward × up is (1,0,0).
                Vector3d side = new Vector3d(forward).cross(upward);
                Vector3d inward = new Vector3d(forward).negate();
                // The columns are side, up and the reversed facing; for the north, roll-0 state
                // they are (1,0,0), (0,1,0) and (0,0,1), the identity, so the reference state
                // keeps its own orientation.
                Quaterniond orientation = new Quaterniond().setFromNormalized(new Matrix3d(side, upward, inward));
                // The reference state is among the possible states, so it too is replaced, with an
                // identity-rotated wrapper.
                event.getModels().put(BlockModelShaper.stateToModelLocation(state), new FurnitureModels.Model(source, orientation));
            }
        }
    }

    private MetalLadderModels() {}
}
