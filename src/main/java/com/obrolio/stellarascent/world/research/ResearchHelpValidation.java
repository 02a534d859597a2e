/*
 * Runs two checks on a live server level and throws IllegalStateException at the first unmet
 * expectation, logging one pass line after each group. In the first, a single-thread worker holds
 * a chunk section inside GenerationSnapshotLock.generate while the main thread tries a snapshot,
 * and two latches fix the order of the two threads. Once the worker lets go, a snapshot round trip
 * must still hold the worker's ore write. In the second, a fake player stands under a temporary
 * leaves block and its pose is recomputed by reflection after each change of ground, sneak and
 * position flags. Finally blocks free the worker and put the roof back.
 */
package com.obrolio.stellarascent.world.research;

import com.obrolio.stellarascent.StellarAscent;
import com.obrolio.stellarascent.world.huge.GenerationSnapshotLock;
import com.obrolio.stellarascent.world.huge.NativePagePalettes;
import com.mojang.authlib.GameProfile;

import java.lang.reflect.Method;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.common.util.FakePlayerFactory;

/** Regressions for palette access during snapshots and for head-bump crouching. */
public final class ResearchHelpValidation {
    public static void run(ServerPlayer player) throws Exception { ServerLevel level = player.serverLevel();
        // Decoding an empty stone page gives a section built by the same codec that later encodes
        // and decodes it.
        NativePagePalettes palettes = new NativePagePalettes(level.registryAccess()); LevelChunkSection section = palettes.decode(palettes.empty(Blocks.STONE.defaultBlockState()));
        // entered tells the main thread that the worker holds the section and has written the ore,
        // and release lets the worker finish.
        GenerationSnapshotLock lock = new GenerationSnapshotLock(); CountDownLatch entered = new CountDownLatch(1), release = new CountDownLatch(1);
        AtomicBoolean copied = new AtomicBoolean(); try (ExecutorService workers = Executors.newSingleThreadExecutor()) {
            Future<Boolean> generation = workers.submit(() -> lock.generate(() -> {
                // The section is acquired before the write, and entered counts down only after the
                // write, so the main thread sees it held and already changed.
                section.acquire(); try { section.setBlockState(0, 0, 0, Blocks.COPPER_ORE.defaultBlockState(), false); entered.countDown();
                    // A timeout throws, which fails the Future, so a stuck main thread cannot
                    // leave the worker blocked forever.
                    if (!release.await(5L, TimeUnit.SECONDS)) throw new IllegalStateException("Palette regression timed out"); return true; }
                catch (InterruptedException failed) { throw new RuntimeException(failed); } finally { section.release(); }
            })); check(entered.await(5L, TimeUnit.SECONDS), "Ore worker did not acquire its real palette");
            // Passes only if snapshot returns false and the callback never set copied, which means
            // the encoder did not run while the worker owned the section.
            try { check(!lock.snapshot(() -> { palettes.encode(section, new CompoundTag()); copied.set(true); }) && !copied.get(),
                    "Snapshot touched a palette owned by the ore worker"); } finally { release.countDown(); }
            // The Future yields the worker's true result, or throws if the worker failed or took
            // longer than five seconds.
            check(generation.get(5L, TimeUnit.SECONDS), "Generation did not finish");
            // With the section released, snapshot must run its callback, and an encode then decode
            // round trip must keep copper ore at 0,0,0.
            check(lock.snapshot(() -> { LevelChunkSection restored = palettes.decode(palettes.encode(section, new CompoundTag()));
                check(restored.getBlockState(0, 0, 0).is(Blocks.COPPER_ORE), "Ore write was lost during snapshot"); }), "Released palette did not serialize"); }
        StellarAscent.LOGGER.info("SOURCE SNAPSHOT REGRESSION PASSED: a real worker-owned palette defers serialization without waiting, then preserves ore writes after release");

        FakePlayer crouching = FakePlayerFactory.get(level, new GameProfile(java.util.UUID.fromString("23cb161a-33cd-4f1d-9907-5b480a68f0d1"), "HeadBumpCheck"));
        // The old roof state is kept so that finally can restore the level.
        BlockPos roof = new BlockPos(128, 402, 128); BlockState priorRoof = level.getBlockState(roof);
        // updatePlayerPose is not public, so it is reached by reflection and called after each
        // setup to recompute the pose from the flags just set.
        Method poseUpdate = Player.class.getDeclaredMethod("updatePlayerPose"); poseUpdate.setAccessible(true);
        try { level.setBlock(roof, Blocks.OAK_LEAVES.defaultBlockState(), Block.UPDATE_ALL);
            // With feet at 400.4, a standing box of height 1.8 reaches 402.2 and runs into the
            // leaves at y 402. A crouching box of height 1.5 stops at 401.9, which fits under
            // them.
            crouching.setPos(128.5D, 400.4D, 128.5D); crouching.setPose(Pose.STANDING); crouching.setShiftKeyDown(false); crouching.setOnGround(true); poseUpdate.invoke(crouching);
            check(crouching.getPose() == Pose.STANDING, "Landing/head bump automatically crouched"); crouching.setOnGround(false); poseUpdate.invoke(crouching);
            check(crouching.getPose() == Pose.STANDING, "Airborne head bump automatically crouched");
            crouching.setShiftKeyDown(true); poseUpdate.invoke(crouching); check(crouching.getPose() == Pose.CROUCHING, "Manual crouching stopped working");
            // Releasing sneak under the roof must keep the crouch, because the standing box would
            // still reach into the leaves.
            crouching.setShiftKeyDown(false); poseUpdate.invoke(crouching); check(crouching.getPose() == Pose.CROUCHING, "Manually crouched player stood through a genuinely low ceiling");
            // At x 130.5 the player is no longer under the single leaves block at x 128, so
            // standing fits again.
            crouching.setPos(130.5D, 400.4D, 128.5D); poseUpdate.invoke(crouching); check(crouching.getPose() == Pose.STANDING, "Player did not stand after leaving the overhang");
        } finally { level.setBlock(roof, priorRoof, Block.UPDATE_ALL); crouching.setShiftKeyDown(false); crouching.setPose(Pose.STANDING); }
        StellarAscent.LOGGER.info("HEAD BUMP REGRESSION PASSED: standing on step/landing and in air; manual crouch and low-ceiling clearance preserved"); }
    /**
     * Throws with the given message, which ends run at the first unmet expectation.
     */
    private static void check(boolean condition, String failure) { if (!condition) throw new IllegalStateException(failure); }
    private ResearchHelpValidation() {} }
