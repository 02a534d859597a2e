/*
 * Makes a mountable block that hands every way of setting it off to AntimatterBombs. Lighters,
 * burning projectiles and catching fire start it at once on the server. Hard sub-level collisions
 * only pass a position to AntimatterBombs.collision. Redstone, fire and lava nearby are left to
 * the block entity's server-side tick.
 */
package com.obrolio.stellarascent.world;

import com.obrolio.stellarascent.physics.ImpactIgnition;

import dev.ryanhcode.sable.api.block.BlockSubLevelCollisionCallback;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

/**
 * The antimatter charge: mounts on any face, turns with the wrench, and goes off through
 * AntimatterBombs when lit by an igniter, a burning projectile, fire, lava or redstone.
 */
public final class AntimatterBombBlock extends MountableDeviceBlock implements BlockSubLevelCollisionCallback {
    /** Hard impacts are queued; AntimatterBombs ignites them on the next server tick. */
    private static final CollisionCallback CALLBACK = (pos, other, point, speed) -> {
        // Runs on each sub-level collision. Impacts below the speed that ImpactIgnition accepts do
        // nothing.
        if (ImpactIgnition.detonates(speed)) AntimatterBombs.collision(pos);
    };

    public AntimatterBombBlock() {
        // Based on iron's properties, with strength 3.0, and it drops only when mined with the
        // correct tool.
        super(BlockBehaviour.Properties.ofFullCopy(Blocks.IRON_BLOCK).strength(3.0F)
                .requiresCorrectToolForDrops().sound(SoundType.METAL));
    }

    @Override
    public CollisionCallback sable$getCallback() {
        // Every bomb block returns the same stateless lambda, since the callback gets the position
        // as an argument.
        return CALLBACK;
    }

    @Override
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos, Player player,
            InteractionHand hand, BlockHitResult hit) {
        // Any item other than flint and steel or a fire charge gets the parent block's usual
        // handling.
        if (!stack.is(Items.FLINT_AND_STEEL) && !stack.is(Items.FIRE_CHARGE))
            return super.useItemOn(stack, state, level, pos, player, hand, hit);
        // Only the server ignites the bomb and uses up the item. The client skips this and just
        // reports success.
        if (level instanceof ServerLevel server) {
            AntimatterBombs.igniteOnFire(server, pos);
            // A null player means the sound also reaches the player who lit it.
            level.playSound(null, pos, stack.is(Items.FIRE_CHARGE) ? SoundEvents.FIRECHARGE_USE : SoundEvents.FLINTANDSTEEL_USE,
                    SoundSource.BLOCKS, 1.0F, 1.0F);
            // The flint wears down; a fire charge is used up, except in creative.
            if (stack.is(Items.FLINT_AND_STEEL)) stack.hurtAndBreak(1, player, LivingEntity.getSlotForHand(hand));
            else if (!player.getAbilities().instabuild) stack.shrink(1);
        }
        // This gives SUCCESS on the client and CONSUME on the server, so the hand swings only
        // once.
        return ItemInteractionResult.sidedSuccess(level.isClientSide);
    }

    @Override
    protected void onProjectileHit(Level level, BlockState state, BlockHitResult hit, Projectile projectile) {
        // Only a projectile that is on fire sets it off, at the block it hit.
        if (level instanceof ServerLevel server && projectile.isOnFire()) AntimatterBombs.igniteOnFire(server, hit.getBlockPos());
    }

    @Override
    public void onCaughtFire(BlockState state, Level level, BlockPos pos, Direction face, LivingEntity igniter) {
        if (level instanceof ServerLevel server) AntimatterBombs.igniteOnFire(server, pos);
    }

    @Override public BlockEntity newBlockEntity(BlockPos pos, BlockState state) { return new AntimatterBombBlockEntity(pos, state); }

    /**
     * Returns null on the client or for any other block entity type, so those never tick.
     */
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // The entity watches for redstone, fire and lava on the server.
        return !level.isClientSide && type == ModBlocks.ANTIMATTER_BOMB_ENTITY.get()
                ? (l, p, s, entity) -> ((AntimatterBombBlockEntity) entity).tick() : null;
    }
}
