/*
 * Defines a block that forwards server-side players overlapping it to CoreNetwork.touch with its
 * position and back flag. It accepts empty-hand use without doing anything else.
 */
package com.obrolio.stellarascent.world.portal;

import com.obrolio.stellarascent.world.huge.CoreNetwork;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

/** Gate block that hands a server player standing inside it to the core network; {@code back} marks the return side. */
public final class CoreGateBlock extends Block {
    /**
     * Fixed per instance, so a forward gate and a return gate must be separate block instances.
     */
    private final boolean back;
    public CoreGateBlock(BlockBehaviour.Properties properties,boolean back){super(properties);this.back=back;}
    /**
     * Use reports success on both sides (sidedSuccess picks the client or server result) without
     * other effects.
     */
    @Override protected InteractionResult useWithoutItem(BlockState state,Level level,BlockPos pos,Player player,BlockHitResult hit){return InteractionResult.sidedSuccess(level.isClientSide);}
    /**
     * Called repeatedly while an entity overlaps the block; client copies and non-players are
     * ignored, so touch may run many times for one visit.
     */
    protected void entityInside(BlockState state,Level level,BlockPos pos,Entity entity){if(entity instanceof ServerPlayer p)CoreNetwork.touch(p,pos,back);}
}
