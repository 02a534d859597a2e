/*
 * Builds test fixtures around a viewer's habitat and checks them over later ticks. The fixtures
 * are water and lava channels fed by scheduled ticks, a walled pool for a cod, a repeated
 * collision proof that must not resend packets, and two adjacent pages whose seam water must flow.
 * prepare builds everything and runs the packet check at once. tick checks flow at 30, removes the
 * water source at 60, retries the cod spawn until 80 and runs the final checks at 120. State set
 * in prepare is read by tick, and every failed check throws IllegalStateException.
 */
package com.obrolio.stellarascent.world.huge;

import com.obrolio.stellarascent.StellarAscent;
import com.obrolio.stellarascent.physics.PlanetBodyFrame;

import java.io.IOException;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.material.Fluids;

import org.joml.Vector3d;

/** Full-loop proof of vanilla scheduled-fluid updates on installed plots. */
public final class NativeFluidValidation {
    private static ServerPlayer player;
    private static HugeWorldRuntime.Habitat habitat;
    public static volatile BlockPos water, lava;
    private static BlockPos pool;
    /**
     * Counted by tick(). The checks key off the values 30, 60, 80 and 120.
     */
    public static volatile int ticks;
    private static Mob fish;
    private static LazyNativePatch edge;
    private static BlockPos edgeFlow;

    private NativeFluidValidation() {}

    public static void prepare(ServerPlayer viewer) {
        player = viewer;
        habitat = HugeWorldRuntime.habitat(viewer);
        ServerLevel level = viewer.serverLevel();
        // The viewer position goes through the inverse logical pose into body space, then moves 4
        // up and 20 in +z. Water sits one above base, and lava 5 further in +z.
        BlockPos base = BlockPos.containing(habitat.scene().body().logicalPose().transformPositionInverse(viewer.position()))
                .offset(0, 4, 20);
        water = base.above();
        lava = base.offset(0, 1, 5);
        for (BlockPos source : List.of(water, lava)) {
            // Each source gets a 9×3×4 channel: a stone floor at y−1, stone side rows at z±1, and
            // air along the middle row. For water at (10,65,30) this gives a stone floor at y=64
            // and air at z=30 for x 6–14 and y 65–67.
            for (int x = -4; x <= 4; x++) for (int z = -1; z <= 1; z++) for (int y = -1; y <= 2; y++) {
                BlockPos at = source.offset(x, y, z);
                check(level.hasChunkAt(at), "Fluid fixture left resident plot");
                // Clients-only updates, so clearing the channel does not trigger neighbour
                // updates. Flow starts only from the scheduled ticks below.
                level.setBlock(at, y == -1 || z != 0 ? Blocks.STONE.defaultBlockState()
                        : Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
            }
        }
        level.setBlock(water, Blocks.WATER.defaultBlockState(), Block.UPDATE_ALL);
        // Schedules a fluid tick one tick later so the new source starts spreading.
        level.scheduleTick(water, Fluids.WATER, 1);
        level.setBlock(lava, Blocks.LAVA.defaultBlockState(), Block.UPDATE_ALL);
        level.scheduleTick(lava, Fluids.LAVA, 1);

        // A walled pool of water gives the cod a real vanilla habitat.
        BlockPos origin = habitat.source(viewer.position());
        // The pool is 12 blocks in +x from the viewer's source block, at y=60.
        pool = new BlockPos(origin.getX() + 12, 60, origin.getZ());
        // Builds a 7×7×6 box: stone floor at y−2, stone walls at |x| or |z| = 3, water from y−1 to
        // y+2, and air at y+3. The water band is pool.y−1 to pool.y+2, which the depth check at
        // tick 120 uses.
        for (int x = -3; x <= 3; x++) for (int z = -3; z <= 3; z++) for (int y = -2; y <= 3; y++) {
            BlockPos at = pool.offset(x, y, z);
            check(habitat.loaded(at), "Fish fixture page unavailable");
            boolean wall = y == -2 || Math.abs(x) == 3 || Math.abs(z) == 3;
            level.setBlock(habitat.plot(at), wall ? Blocks.STONE.defaultBlockState()
                    : y <= 2 ? Blocks.WATER.defaultBlockState() : Blocks.AIR.defaultBlockState(),
                    Block.UPDATE_CLIENTS);
        }

        NativePatchScene scene = habitat.scene();
        scene.flushPackets(128);
        check(scene.body().getTrackingPlayers().contains(viewer.getUUID()),
                "Chunk redraw proof has no real client viewer");
        PageKey key = habitat.page(habitat.source(viewer.position()));
        // Sends the same page's collision proof twice with flushes in between. The second send
        // must not change the packet counter.
        scene.collisionProofs(List.of(key));
        scene.flushPackets(128);
        long before = scene.packetSends();
        scene.collisionProofs(List.of(key));
        scene.flushPackets(128);
        check(scene.packetSends() == before, "Unchanged collision proof resent full nearby chunks");
        StellarAscent.LOGGER.info("CHUNK REDRAW PASSED: unchanged collision proof retry sends no full chunk replacements");

        // Two adjacent pages: water at the western page's edge must flow into the
        // air gap once the eastern page is installed.
        try {
            NativePagePalettes palettes = new NativePagePalettes(level.registryAccess());
            CubeSurface.Patch patch = new CubeSurface.Patch(new CubeSurface(0, 88487), CubeSurface.Face.TOP, 0, 0, 0);
            // Creates a separate lazy patch at body offset (6144, 0, 4096) to host the seam pages.
            edge = new LazyNativePatch(level, patch, new Vector3d(6 * 1024, 0,
                    4 * 1024), UUID.randomUUID());
            // The two keys differ only in the fourth argument, 0 against 1.
            PageKey left = new PageKey(0, CubeSurface.Face.TOP, 0, 0, 0);
            PageKey right = new PageKey(0, CubeSurface.Face.TOP, 1, 0, 0);
            // The left page is all stone except one water block at local x=15, the last column on
            // its +x edge.
            LevelChunkSection source = palettes.decode(palettes.empty(Blocks.STONE.defaultBlockState()));
            source.setBlockState(15, 8, 8, Blocks.WATER.defaultBlockState());
            edge.install(left, NativeTerrainPage.encode(palettes.encode(source, new CompoundTag())));
            LevelChunkSection next = palettes.decode(palettes.empty(Blocks.STONE.defaultBlockState()));
            // The right page opens air at x 0–7 in the same row (y=8, z=8), so the water can flow
            // in only after this page is installed.
            for (int x = 0; x < 8; x++) next.setBlockState(x, 8, 8, Blocks.AIR.defaultBlockState());
            edge.install(right, NativeTerrainPage.encode(palettes.encode(next, new CompoundTag())));
            // Body block x=16 is the right page's first column, mapped to plot coordinates for the
            // tick-30 check.
            edgeFlow = PlanetBodyFrame.toPlot(edge.body(), new BlockPos(16, 8, 8));
        } catch (IOException error) { throw new IllegalStateException(error); }
    }

    public static void tick() {
        // Does nothing until prepare has set the player.
        if (player == null) return;
        ServerLevel level = player.serverLevel();
        ticks++;
        if (ticks == 30) {
            check(level.getFluidState(water.east()).is(FluidTags.WATER), "Scheduled water did not spread");
            check(level.getFluidState(edgeFlow).is(FluidTags.WATER),
                    "Fluid stayed frozen across newly published page boundary");
            StellarAscent.LOGGER.info("STREAMED FLUID SEAM PASSED: real adjacent page installation wakes previously unscheduled water");
        }
        // Removes the water source with full updates, so by tick 120 the flowing water east of it
        // must be gone.
        if (ticks == 60) level.setBlock(water, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
        // Retries the spawn on every tick until one succeeds or tick 80 is reached.
        if (fish == null && ticks < 80) {
            fish = HugeEcology.spawn(level, player, habitat, EntityType.COD, pool);
        }
        if (ticks != 120) return;
        check(level.getFluidState(lava.east()).is(FluidTags.LAVA), "Scheduled lava did not spread");
        check(level.getFluidState(water.east()).isEmpty(), "Flowing water never receded after source removal");
        // The cod must still exist and have ticked more than 30 times.
        check(fish != null && !fish.isRemoved() && fish.tickCount > 30, "Native cod failed to spawn/live/tick");
        BlockPos at = habitat.source(fish.position());
        // The fish's source y must stay within the pool's water band, pool.y−1 to pool.y+2.
        check(at.getY() >= pool.getY() - 1 && at.getY() <= pool.getY() + 2, "Fish left water depth");
        StellarAscent.LOGGER.info("FLUID UPDATES PASSED: real scheduled water spreads/recedes and lava spreads on native terrain");
        StellarAscent.LOGGER.info("FISH HABITAT PASSED: actual cod passes vanilla placement and stays alive swimming in native water; age={}", fish.tickCount);
    }

    private static void check(boolean condition, String message) {
        if (!condition) throw new IllegalStateException(message);
    }
}
