/*
 * Rotates the shapes of snow layers, ladders and beds that sit on a planet face other than TOP, by
 * wrapping the shape getters of block states. Both wrapper groups defer to a shared helper. It
 * asks PlanetBlockCoordinates which face the position is on, fetches the vanilla shape and rotates
 * it with that face's basis. A thread-local latch held during the rotation makes nested shape
 * queries on the same thread return unrotated shapes. Sturdy-face checks off the top face are
 * recomputed through the support type.
 */
package com.obrolio.stellarascent.mixin;

import com.obrolio.stellarascent.world.FaceTransforms;
import com.obrolio.stellarascent.world.FaceVoxelShapes;
import com.obrolio.stellarascent.world.PhysicalCube;
import com.obrolio.stellarascent.world.PlanetBlockCoordinates;
import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.LadderBlock;
import net.minecraft.world.level.block.SnowLayerBlock;
import net.minecraft.world.level.block.SupportType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

/**
 * Rotates the shapes of attached blocks (snow layers, ladders, beds) to the planet face they sit on.
 * A re-entrancy latch keeps shape queries made during the rotation unrotated.
 */
@Mixin(BlockBehaviour.BlockStateBase.class)
public abstract class PlanetAttachedShapeMixin {
    @Unique
    private static final ThreadLocal<Boolean> stellarAscent$shapeCall = ThreadLocal.withInitial(() -> false);

    @Unique
    private boolean stellarAscent$attached() {
        // The cast goes through Object because at runtime this mixin is merged into the block
        // state class.
        Block block = ((BlockState) (Object) this).getBlock();
        return block instanceof SnowLayerBlock || block instanceof LadderBlock || block instanceof BedBlock;
    }

    @Unique
    private VoxelShape stellarAscent$rotate(BlockGetter level, BlockPos pos, Supplier<VoxelShape> query) {
        // With the latch set, the query returns vanilla geometry, so queries made inside the
        // rotation do not recurse into another rotation.
        if (!stellarAscent$attached() || stellarAscent$shapeCall.get()) {
            return query.get();
        }
        PhysicalCube.Face face = PlanetBlockCoordinates.face(level, pos);
        // TOP is the unrotated orientation, so the vanilla shape is returned as is.
        if (face == PhysicalCube.Face.TOP) {
            return query.get();
        }
        // Nested shape queries during the rotation return the unrotated shape.
        stellarAscent$shapeCall.set(true);
        try {
            return FaceVoxelShapes.rotate(query.get(), FaceTransforms.basis(face));
        } finally {
            // Runs in finally so an exception from the query or the rotation cannot leave the
            // thread stuck returning unrotated shapes. Nested calls return early and never reach
            // this, so only the outermost call clears the latch.
            stellarAscent$shapeCall.remove();
        }
    }

    /**
     * Context-taking getters; the attached check comes first so unaffected blocks skip building a
     * lambda.
     */
    @WrapMethod(method = {
            "getShape(Lnet/minecraft/world/level/BlockGetter;Lnet/minecraft/core/BlockPos;"
                    + "Lnet/minecraft/world/phys/shapes/CollisionContext;)Lnet/minecraft/world/phys/shapes/VoxelShape;",
            "getCollisionShape(Lnet/minecraft/world/level/BlockGetter;Lnet/minecraft/core/BlockPos;"
                    + "Lnet/minecraft/world/phys/shapes/CollisionContext;)Lnet/minecraft/world/phys/shapes/VoxelShape;",
            "getVisualShape"
    })
    private VoxelShape stellarAscent$contextShape(BlockGetter level, BlockPos pos, CollisionContext context,
            Operation<VoxelShape> original) {
        if (!stellarAscent$attached()) return original.call(level, pos, context);
        return stellarAscent$rotate(level, pos, () -> original.call(level, pos, context));
    }

    /**
     * Context-free getters, including support, occlusion and interaction shapes, get the same
     * rotation.
     */
    @WrapMethod(method = {
            "getShape(Lnet/minecraft/world/level/BlockGetter;Lnet/minecraft/core/BlockPos;)Lnet/minecraft/world/phys/shapes/VoxelShape;",
            "getCollisionShape(Lnet/minecraft/world/level/BlockGetter;Lnet/minecraft/core/BlockPos;)Lnet/minecraft/world/phys/shapes/VoxelShape;",
            "getBlockSupportShape", "getOcclusionShape", "getInteractionShape"
    })
    private VoxelShape stellarAscent$cachedShape(BlockGetter level, BlockPos pos, Operation<VoxelShape> original) {
        if (!stellarAscent$attached()) return original.call(level, pos);
        return stellarAscent$rotate(level, pos, () -> original.call(level, pos));
    }

    @WrapMethod(method = "isFaceSturdy(Lnet/minecraft/world/level/BlockGetter;Lnet/minecraft/core/BlockPos;"
            + "Lnet/minecraft/core/Direction;Lnet/minecraft/world/level/block/SupportType;)Z")
    private boolean stellarAscent$support(BlockGetter level, BlockPos pos, Direction face,
            SupportType support, Operation<Boolean> original) {
        // The latch is not consulted here; only the block type and the face decide whether vanilla
        // answers.
        if (!stellarAscent$attached()
                || PlanetBlockCoordinates.face(level, pos) == PhysicalCube.Face.TOP) {
            return original.call(level, pos, face, support);
        }
        // Off the top face, support is judged against the rotated shapes.
        return support.isSupporting((BlockState) (Object) this, level, pos, face);
    }
}
