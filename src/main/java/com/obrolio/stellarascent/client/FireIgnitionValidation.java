/*
 * Drives seven fire-based ignition paths in turn from a repeated server tick and returns true once
 * all of them have passed. Each mode has two phases. On the tick that finds no current charge, it
 * builds a fresh row of charges in the player's habitat and fires one igniter at the row's west
 * end. A later tick, at least three game ticks on, checks the grouped yield and that the ignited
 * charge is gone. The static fields carry this state between calls, so the method must be called
 * again and again until it returns true.
 */
package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.StellarAscent;
import com.obrolio.stellarascent.world.AntimatterBombBlockEntity;
import com.obrolio.stellarascent.world.AntimatterBombs;
import com.obrolio.stellarascent.world.ModBlocks;
import com.obrolio.stellarascent.world.huge.HugeWorldRuntime;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Checks that each fire-based ignition path detonates a group of antimatter charges.
 */
final class FireIgnitionValidation {
    /**
     * Index of the ignition path under test, from 0 to 6; 7 or more means every path has passed
     * and later calls return true at once.
     */
    private static int mode;
    /**
     * Westmost charge of the current row; null means the next call sets up and ignites the next
     * mode.
     */
    private static BlockPos charge;
    /**
     * Game time at which the current mode was ignited.
     */
    private static long started;

    static boolean tick(ServerPlayer p) {
        if (mode >= 7) return true;
        ServerLevel level = p.serverLevel();
        HugeWorldRuntime.Habitat h = HugeWorldRuntime.habitat(p);
        if (charge == null) {
            // The row starts 45 blocks up and 50 along z from the player's source point, mapped
            // into the habitat plot.
            charge = h.plot(h.source(p.position()).offset(0, 45, 50));
            // Each mode places one more charge in a row east of the source.
            BlockPos pos = charge;
            h.scene().prepareArrival(() -> {
                // Clears the cell west of the row and the cell below it, so the fire, lava or
                // support block placed for a mode lands in empty space.
                level.setBlock(pos.west(), Blocks.AIR.defaultBlockState(), 3);
                level.setBlock(pos.west().below(), Blocks.AIR.defaultBlockState(), 3);
                // For example, mode 2 places charges at pos and pos.east(1) through pos.east(4),
                // five in all, so the later check expects a yield of 5.
                for (int i = 0; i < mode + 3; i++) {
                    if (!level.setBlock(pos.east(i), ModBlocks.ANTIMATTER_BOMB.get().defaultBlockState(), 3))
                        throw new IllegalStateException("Fixture charge outside resident native chunks at " + pos.east(i));
                }
            });
            BlockState state = level.getBlockState(pos);
            BlockHitResult hit = new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false);
            // Modes 0 and 1 go through the normal item-use path with the igniter held in the main
            // hand, and the interaction must consume the action.
            if (mode == 0 || mode == 1) {
                ItemStack stack = new ItemStack(mode == 0 ? Items.FLINT_AND_STEEL : Items.FIRE_CHARGE);
                p.setItemInHand(InteractionHand.MAIN_HAND, stack);
                ItemInteractionResult result = state.useItemOn(stack, level, p, InteractionHand.MAIN_HAND, hit);
                if (!result.consumesAction()) throw new IllegalStateException("Igniter interaction rejected " + mode);
            } else if (mode == 2 || mode == 3) {
                // Modes 2 and 3 put fire on netherrack, or soul fire on soul soil, beside the
                // charge, then tick its block entity by hand so it reacts to the flame on this
                // tick.
                level.setBlock(pos.west().below(), (mode == 2 ? Blocks.NETHERRACK : Blocks.SOUL_SOIL).defaultBlockState(), 3);
                level.setBlock(pos.west(), (mode == 2 ? Blocks.FIRE : Blocks.SOUL_FIRE).defaultBlockState(), 3);
                ((AntimatterBombBlockEntity) level.getBlockEntity(pos)).tick();
            } else if (mode == 4) {
                level.setBlock(pos.west(), Blocks.LAVA.defaultBlockState(), 3);
                ((AntimatterBombBlockEntity) level.getBlockEntity(pos)).tick();
            } else if (mode == 5) {
                // Mode 5 strikes the charge with a burning arrow through the projectile-hit
                // callback.
                Arrow arrow = new Arrow(EntityType.ARROW, level);
                arrow.igniteForSeconds(5);
                state.onProjectileHit(level, state, hit, arrow);
            } else {
                // Ordinary fire: run the fire callback, then remove the charge
                // as burning it away would.
                state.onCaughtFire(level, pos, Direction.WEST, null);
                level.removeBlock(pos, false);
            }
            started = level.getGameTime();
            return false;
        }
        // Gives the detonation three game ticks to spread through the row before the result is
        // checked.
        if (level.getGameTime() - started < 3) return false;
        // Every placed charge must count toward the yield and the source must be gone.
        if (AntimatterBombs.lastYield() != mode + 3 || level.getBlockState(charge).is(ModBlocks.ANTIMATTER_BOMB.get()))
            throw new IllegalStateException("Fire ignition failed mode=" + mode + " yield=" + AntimatterBombs.lastYield());
        StellarAscent.LOGGER.info("BOMB FIRE IGNITION PASSED: mode={} groupedYield={}", mode, AntimatterBombs.lastYield());
        // Clearing the charge makes the next call set up the following mode.
        charge = null;
        return ++mode >= 7;
    }
}
