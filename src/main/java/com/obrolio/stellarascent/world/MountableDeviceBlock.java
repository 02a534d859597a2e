package com.obrolio.stellarascent.world;

import com.simibubi.create.content.equipment.wrench.IWrenchable;

import net.minecraft.core.Direction;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

import org.joml.Matrix3f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * A device that mounts on any face of a block. FACING is the direction its front looks; ROLL is
 * the number of quarter turns of its top about that front, counted from the reference up
 * (world up for a horizontal front, north for a vertical one).
 */
public abstract class MountableDeviceBlock extends Block implements EntityBlock, IWrenchable {
    /**
     * ROLL's range 0–3 covers the four quarter turns. RadioInstrumentShapes indexes its tables by
     * this value directly.
     */
    public static final IntegerProperty ROLL = IntegerProperty.create("roll", 0, 3);

    protected MountableDeviceBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(defaultBlockState().setValue(BlockStateProperties.FACING, Direction.NORTH).setValue(ROLL, 0));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(BlockStateProperties.FACING, ROLL);
    }

    /**
     * Devices that say so stand upright, facing the player, when placed on top of a block without
     * sneaking; others always look away from the clicked face.
     */
    protected boolean uprightOnTop() {
        return false;
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        Direction face = context.getClickedFace();
        // Sneaking on a top face falls through to the normal rule, so the device then looks
        // straight up.
        if (uprightOnTop() && face == Direction.UP && !context.isSecondaryUseActive())
            return orient(defaultBlockState(), context.getHorizontalDirection().getOpposite(), Direction.UP);
        // On floors and ceilings the top points the way the player looks; on walls it points up.
        Direction up = face.getAxis() == Direction.Axis.Y ? context.getHorizontalDirection() : Direction.UP;
        return orient(defaultBlockState(), face, up);
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rotation) {
        Direction front = state.getValue(BlockStateProperties.FACING);
        // rotate and mirror leave UP and DOWN unchanged. A vertical front therefore keeps its axis
        // and only its top turns.
        return orient(state, rotation.rotate(front), rotation.rotate(up(front, state.getValue(ROLL))));
    }

    @Override
    protected BlockState mirror(BlockState state, Mirror mirror) {
        Direction front = state.getValue(BlockStateProperties.FACING);
        return orient(state, mirror.mirror(front), mirror.mirror(up(front, state.getValue(ROLL))));
    }

    /** A wrench turns front and top together a quarter about the clicked face's axis, so all 24 mountings are reachable. */
    @Override
    public BlockState getRotatedBlockState(BlockState state, Direction face) {
        Direction front = state.getValue(BlockStateProperties.FACING);
        // When the clicked face's axis is the front's own axis, the front stays put and only the
        // roll changes.
        return orient(state, front.getClockWise(face.getAxis()), up(front, state.getValue(ROLL)).getClockWise(face.getAxis()));
    }

    /** The top of a device with this front after roll quarter turns about the front's axis. */
    public static Direction up(Direction front, int roll) {
        Direction up = front.getAxis() == Direction.Axis.Y ? Direction.NORTH : Direction.UP;
        // floorMod also accepts negative or large rolls. For example, -1 gives the same top as 3.
        for (int i = 0; i < Math.floorMod(roll, 4); i++) up = up.getClockWise(front.getAxis());
        return up;
    }

    /**
     * Sets the front and the roll that brings the top to up. An up along the front's own axis
     * cannot be reached; the roll is then left as it was.
     */
    public static BlockState orient(BlockState state, Direction front, Direction up) {
        state = state.setValue(BlockStateProperties.FACING, front);
        // Exactly one of the four rolls matches any up at right angles to the front.
        for (int roll = 0; roll < 4; roll++)
            if (up(front, roll) == up) return state.setValue(ROLL, roll);
        return state;
    }

    /**
     * Rotation from model space into the device's mounted frame. A forward model looks along
     * north with +Y as its top; an upright model (upright true) points +Y along the front and its
     * north side towards the top.
     */
    public static Quaternionf rotation(BlockState state, boolean upright) {
        Direction front = state.getValue(BlockStateProperties.FACING);
        Vector3f f = front.step();
        Vector3f u = up(front, state.getValue(ROLL)).step();
        Vector3f y = upright ? f : u;
        // The columns x, y, z map model X, Y, Z into the world, and x = y × z keeps the frame
        // right-handed. For example, front NORTH with roll 0 and forward gives y = (0,1,0), z =
        // (0,0,1), x = (1,0,0): the identity.
        Vector3f z = upright ? new Vector3f(u).negate() : new Vector3f(f).negate();
        Vector3f x = new Vector3f(y).cross(z);
        return new Quaternionf().setFromNormalized(new Matrix3f(x, y, z));
    }
}
