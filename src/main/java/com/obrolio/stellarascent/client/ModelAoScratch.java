/*
 * Gives block-model ambient occlusion a reusable Scratch per nesting depth, held in a
 * DepthScratchPool of eight. A caller brackets work with enter and exit and reads current in
 * between. validate first checks that a nested scope gets its own Scratch and that re-entering a
 * depth hands back the same object after reset. It then renders many block states into meshes with
 * the pool and with the fresh path and requires byte-identical vertex data. Last, it logs time and
 * allocation per render for both paths.
 */
package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.StellarAscent;
import com.obrolio.stellarascent.mixin.AmbientOcclusionScratchAccess;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexFormat;

import dev.ryanhcode.sable.sublevel.ClientSubLevel;
import dev.ryanhcode.sable.sublevel.render.vanilla.VanillaChunkedSubLevelRenderData;

import it.unimi.dsi.fastutil.objects.ObjectListIterator;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.ModelBlockRenderer;
import net.minecraft.client.renderer.chunk.SectionRenderDispatcher;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.RedstoneLampBlock;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.SnowLayerBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Half;
import net.minecraft.world.level.block.state.properties.SlabType;
import net.minecraft.world.level.block.state.properties.StairsShape;
import net.neoforged.neoforge.client.model.data.ModelData;

import org.lwjgl.system.MemoryUtil;

/** Depth-scoped scratch storage reused by block-model ambient occlusion.
 * Quads remain fully rebuilt; only the scratch buffers are reused. */
public final class ModelAoScratch {
    /**
     * One depth's reusable buffers; either field may be null until a caller fills it, and reset
     * runs between uses of the same depth.
     */
    public static final class Scratch {
        /**
         * BitSet scratch. validate seeds it with new BitSet(3), which is backed by one long and so
         * reports size 64.
         */
        public BitSet flags;
        /**
         * Its brightness and lightmap arrays are reached through the AmbientOcclusionScratchAccess
         * cast, so this field must hold an object that implements that interface.
         */
        public ModelBlockRenderer.AmbientOcclusionFace face;

        /**
         * Clears values in place and keeps the arrays and objects, so nothing stale reaches the
         * next user of this depth.
         */
        private void reset() {
            if (flags != null) {
                // A BitSet grown past one word (for example size 128 after setting bit 100) is
                // dropped instead of cleared, so the next user starts from null.
                if (flags.size() != 64) flags = null;
                else flags.clear();
            }
            // Both arrays are zeroed with positive zero. validate checks raw float bits, so
            // negative zero would fail that check.
            if (face != null) {
                AmbientOcclusionScratchAccess access = (AmbientOcclusionScratchAccess) face;
                Arrays.fill(access.stellarAscent$brightness(), 0.0f);
                Arrays.fill(access.stellarAscent$lightmap(), 0);
            }
        }
    }

    /** System property switch that disables scratch reuse, so pooled and
     *  fresh rendering can be compared. */
    private static final boolean DISABLED =
            Boolean.getBoolean("stellarascent.disableAoScratch");

    /**
     * Eight is passed as the pool's first argument; the factory builds each Scratch and reset runs
     * on it between uses.
     */
    private static final DepthScratchPool<Scratch> POOL =
            new DepthScratchPool<>(8, Scratch::new, Scratch::reset);

    public static void enter() { POOL.enter(); }

    /**
     * When stellarascent.disableAoScratch is set, this returns null, which is the same value
     * validate expects inside fresh.
     */
    public static Scratch current() { return DISABLED ? null : POOL.current(); }

    public static void exit() { POOL.exit(); }

    /** Runs the operation without pooled scratch, as the fresh-allocation
     *  control for the scratch validation. Fixture only. */
    public static void fresh(Runnable operation) {
        // Runs only when stellarascent.hugeClientValidation is set; otherwise it throws before
        // touching the pool.
        if (!Boolean.getBoolean("stellarascent.hugeClientValidation"))
            throw new IllegalStateException("Fixture only");
        POOL.fresh(operation);
    }

    /**
     * Guarded by the same property as fresh. The scratch checks here must pass before the mesh
     * checks in validateMeshes begin.
     */
    public static void validate() {
        if (!Boolean.getBoolean("stellarascent.hugeClientValidation"))
            throw new IllegalStateException("Fixture only");
        enter();
        // The Scratch for depth one is kept so the later scope can check that it gets the same
        // object back.
        Scratch first = current();
        try {
            // Seeds non-zero state so a missed reset would be visible: bit 2, NaN brightness and
            // -1 lightmap entries.
            first.flags = new BitSet(3);
            first.flags.set(2);
            first.face = new ModelBlockRenderer.AmbientOcclusionFace();
            AmbientOcclusionScratchAccess access =
                    (AmbientOcclusionScratchAccess) first.face;
            Arrays.fill(access.stellarAscent$brightness(), Float.NaN);
            Arrays.fill(access.stellarAscent$lightmap(), -1);
            // A second enter before exit opens depth two, which must not return the parent's
            // Scratch.
            enter();
            try {
                if (current() == first) throw new IllegalStateException("Nested AO reused parent scratch");
            } finally { exit(); }
        } finally { exit(); }

        // Re-entering depth one after both exits must return the same object with reset already
        // applied.
        enter();
        try {
            // Bit 2 was set earlier, so an empty BitSet here shows reset cleared it instead of
            // dropping it.
            if (current() != first || !first.flags.isEmpty())
                throw new IllegalStateException("AO flags did not reset");
            AmbientOcclusionScratchAccess access =
                    (AmbientOcclusionScratchAccess) first.face;
            // floatToRawIntBits catches NaN and negative zero, which a plain float comparison with
            // zero would miss.
            for (float f : access.stellarAscent$brightness())
                if (Float.floatToRawIntBits(f) != 0)
                    throw new IllegalStateException("AO brightness did not reset");
            for (int i : access.stellarAscent$lightmap())
                if (i != 0) throw new IllegalStateException("AO lightmap did not reset");
            // Inside fresh, even a newly entered scope must see no scratch.
            fresh(() -> { enter(); try {
                if (current() != null) throw new IllegalStateException("AO control retained scratch");
            } finally { exit(); } });
            // After fresh returns, the enclosing depth-one scope must still resolve to the same
            // Scratch.
            if (current() != first) throw new IllegalStateException("AO control lost enclosing scope");
        } finally { exit(); }
        StellarAscent.LOGGER.info("AO SCRATCH PASSED: actual woven face arrays reset, nested scope isolation and fresh-allocation control");
        validateMeshes();
    }

    /**
     * One render job: a state at a world position, drawn into one render layer, with side culling
     * on or off.
     */
    private record MeshCase(BlockState state, BlockPos position,
                            RenderType layer, boolean sides) {
    }

    /**
     * Copied vertex bytes plus the vertex count taken from the draw state.
     */
    private record MeshBytes(byte[] bytes, int vertices) {
    }

    /**
     * Needs a loaded level, a body whose render data is VanillaChunkedSubLevelRenderData, and
     * ambient occlusion switched on; otherwise it throws.
     */
    private static void validateMeshes() {
        Minecraft mc = Minecraft.getInstance();
        ClientSubLevel body = ClientHugeWorld.body();
        if (mc.level == null || body == null
                || !(body.getRenderData() instanceof VanillaChunkedSubLevelRenderData data))
            throw new IllegalStateException("AO mesh parity needs loaded native terrain");
        if (!Minecraft.useAmbientOcclusion())
            throw new IllegalStateException("AO mesh parity needs ambient occlusion enabled");
        // Collects up to 24 positions from sections that have renderable layers and a loaded
        // chunk, and needs at least 4 of them.
        ArrayList<BlockPos> positions = new ArrayList<>();
        ObjectListIterator it = data.allRenderSections().iterator();
        while (it.hasNext()) {
            SectionRenderDispatcher.RenderSection section =
                    (SectionRenderDispatcher.RenderSection) it.next();
            if (section.getCompiled().hasNoRenderableLayers()) continue;
            // Samples the point (6, 8, 6) inside each section's origin, so it stays within that
            // section.
            BlockPos p = section.getOrigin().offset(6, 8, 6);
            if (mc.level.hasChunkAt(p)) positions.add(p.immutable());
            if (positions.size() == 24) break;
        }
        if (positions.size() < 4)
            throw new IllegalStateException("AO mesh parity needs several loaded native sections");

        // Sixteen default states cover solid, cutout, translucent, emissive and rotated models;
        // the seven variants below add slab, stair, snow-height, lit-lamp and log-axis shapes.
        List<BlockState> states = new ArrayList<>();
        for (Block block : new Block[]{
                Blocks.STONE, Blocks.GRASS_BLOCK, Blocks.OAK_LEAVES,
                Blocks.SPRUCE_LEAVES, Blocks.DANDELION, Blocks.FERN,
                Blocks.OAK_SLAB, Blocks.OAK_STAIRS, Blocks.SNOW,
                Blocks.GLASS, Blocks.TINTED_GLASS, Blocks.REDSTONE_LAMP,
                Blocks.GLOWSTONE, Blocks.MAGMA_BLOCK,
                Blocks.OAK_LOG, Blocks.NETHERRACK})
            states.add(block.defaultBlockState());
        states.add(Blocks.OAK_SLAB.defaultBlockState().setValue(
                SlabBlock.TYPE,
                SlabType.TOP));
        states.add(Blocks.OAK_SLAB.defaultBlockState().setValue(
                SlabBlock.TYPE,
                SlabType.DOUBLE));
        states.add(Blocks.OAK_STAIRS.defaultBlockState()
                .setValue(StairBlock.FACING,
                        Direction.SOUTH)
                .setValue(StairBlock.HALF,
                        Half.TOP)
                .setValue(StairBlock.SHAPE,
                        StairsShape.INNER_LEFT));
        states.add(Blocks.OAK_STAIRS.defaultBlockState()
                .setValue(StairBlock.FACING,
                        Direction.EAST)
                .setValue(StairBlock.SHAPE,
                        StairsShape.OUTER_RIGHT));
        states.add(Blocks.SNOW.defaultBlockState().setValue(
                SnowLayerBlock.LAYERS, 8));
        states.add(Blocks.REDSTONE_LAMP.defaultBlockState().setValue(
                RedstoneLampBlock.LIT, true));
        states.add(Blocks.OAK_LOG.defaultBlockState().setValue(
                RotatedPillarBlock.AXIS,
                Direction.Axis.X));
        // Counts only the optional registry ids that are present, so the log reports how many
        // modded models were really included.
        int moddedStates = 0;
        for (String id : new String[]{"create:andesite_casing",
                "create:brass_casing", "create:copper_casing",
                "create:industrial_iron_block"}) {
            var block = BuiltInRegistries.BLOCK
                    .getOptional(ResourceLocation.parse(id));
            if (block.isPresent()) {
                states.add(block.get().defaultBlockState());
                moddedStates++;
            }
        }

        // Three passes over every state. Positions cycle through the sampled list via sample, so
        // with 24 positions the 25th case reuses the first. Only the second pass uses sides =
        // true.
        List<MeshCase> cases = new ArrayList<>();
        RandomSource random = RandomSource.create(730195L);
        int sample = 0;
        for (int repeat = 0; repeat < 3; repeat++)
            for (BlockState state : states) {
                BlockPos position = positions.get(sample++ % positions.size());
                BakedModel model = mc.getBlockRenderer().getBlockModel(state);
                // Seeds the random from state and position, the same seed mesh uses, so
                // getRenderTypes picks the layers that the render will later draw.
                random.setSeed(state.getSeed(position));
                for (RenderType layer : model.getRenderTypes(state, random, ModelData.EMPTY))
                    cases.add(new MeshCase(state, position, layer, repeat == 1));
            }

        int compared = 0;
        long vertices = 0;
        // Four rounds, each with its own seeded shuffle, so the job order changes but stays
        // reproducible.
        for (int round = 0; round < 4; round++) {
            Collections.shuffle(cases, new Random(730195L + round));
            final MeshBytes pooled;
            final MeshBytes control;
            // Even rounds run the fresh path first and odd rounds run the pooled path first, so
            // neither path always runs first.
            if ((round & 1) == 0) {
                control = freshMesh(cases);
                pooled = mesh(cases);
            } else {
                pooled = mesh(cases);
                control = freshMesh(cases);
            }
            // Fails on fewer than 24 vertices, on different vertex counts, or on any differing
            // byte; Arrays.mismatch reports the first differing index, or -1 if only the counts
            // differ.
            if (pooled.vertices() < 24 || pooled.vertices() != control.vertices()
                    || !Arrays.equals(pooled.bytes(), control.bytes()))
                throw new IllegalStateException("AO scratch changed baked mesh bytes: round="
                        + round + " pooled=" + pooled.vertices() + " fresh="
                        + control.vertices() + " mismatch="
                        + Arrays.mismatch(pooled.bytes(), control.bytes()));
            compared += cases.size();
            vertices += pooled.vertices();
        }
        StellarAscent.LOGGER.info("AO BAKED MESH BYTE PARITY PASSED: {} shuffled renders, {} states including {} modded models, {} loaded native positions, {} exact vertices; solid/cutout/translucent, slab/stair shapes, tint, emission and side culling",
                compared, states.size(), moddedStates, positions.size(), vertices);
        measureMeshes(cases);
    }

    /**
     * One timed render: its mesh, wall nanoseconds, and bytes allocated on this thread, or -1 when
     * that count is unavailable.
     */
    private record MeshSample(MeshBytes mesh, long nanos, long allocated) {
    }

    /**
     * Eight more shuffled rounds compare the two paths. first is always the fresh path and second
     * is always the pooled path, whichever runs first.
     */
    private static void measureMeshes(List<MeshCase> cases) {
        ThreadMXBean beanValue =
                ManagementFactory.getThreadMXBean();
        // Allocation counting is used only if the JDK bean supports it and it is already enabled;
        // this code never turns it on.
        com.sun.management.ThreadMXBean allocation =
                beanValue instanceof com.sun.management.ThreadMXBean bean
                        && bean.isThreadAllocatedMemorySupported()
                        && bean.isThreadAllocatedMemoryEnabled() ? bean : null;
        long thread = Thread.currentThread().threadId();
        long freshNanos = 0, pooledNanos = 0;
        long freshBytes = 0, pooledBytes = 0;
        boolean bytesAvailable = allocation != null;
        for (int round = 0; round < 8; round++) {
            Collections.shuffle(cases, new Random(932703L + round));
            final MeshSample first;
            final MeshSample second;
            if ((round & 1) == 0) {
                first = sample(cases, false, allocation, thread);
                second = sample(cases, true, allocation, thread);
            } else {
                second = sample(cases, true, allocation, thread);
                first = sample(cases, false, allocation, thread);
            }
            if (first.mesh().vertices() != second.mesh().vertices()
                    || !Arrays.equals(first.mesh().bytes(), second.mesh().bytes()))
                throw new IllegalStateException("AO allocation check changed baked bytes in round " + round);
            freshNanos += first.nanos();
            pooledNanos += second.nanos();
            // Any round without a byte count turns bytesAvailable off, so byte averages are logged
            // only when every round was counted.
            if (first.allocated() >= 0 && second.allocated() >= 0) {
                freshBytes += first.allocated();
                pooledBytes += second.allocated();
            } else bytesAvailable = false;
        }
        // Averages divide by the number of renders per path: 100 cases over 8 rounds give 800.
        double renders = cases.size() * 8.0;
        if (bytesAvailable)
            StellarAscent.LOGGER.info("AO NET ALLOCATION CHECK: {} renders/path; fresh={} bytes/render pooled={} bytes/render saved={} bytes/render; fresh={} ns/render pooled={} ns/render; exact vertex bytes preserved, current-thread allocation accounting already enabled",
                    (long) renders, freshBytes / renders, pooledBytes / renders,
                    (freshBytes - pooledBytes) / renders,
                    freshNanos / renders, pooledNanos / renders);
        else StellarAscent.LOGGER.info("AO NET ALLOCATION CHECK: allocation accounting unavailable/already disabled; {} renders/path fresh={} ns/render pooled={} ns/render; exact vertex bytes preserved; accounting settings unchanged",
                (long) renders, freshNanos / renders, pooledNanos / renders);
    }

    private static MeshSample sample(List<MeshCase> cases, boolean pooled,
                                     com.sun.management.ThreadMXBean allocation,
                                     long thread) {
        // The one-element array lets the lambda hand the mesh back to this method.
        final MeshBytes[] captured = new MeshBytes[1];
        Runnable operation = () -> captured[0] = mesh(cases);
        // -1 marks a missing allocation count; if either reading is below zero, the sample's
        // allocation is -1.
        long before = allocation == null ? -1 : allocation.getThreadAllocatedBytes(thread);
        // The timing includes the entry into fresh as well as the render itself.
        long started = System.nanoTime();
        if (pooled) operation.run();
        else fresh(operation);
        long nanos = System.nanoTime() - started;
        long after = allocation == null ? -1 : allocation.getThreadAllocatedBytes(thread);
        return new MeshSample(captured[0], nanos,
                before < 0 || after < 0 ? -1 : after - before);
    }

    /**
     * Renders all cases inside fresh and returns the captured mesh.
     */
    private static MeshBytes freshMesh(List<MeshCase> cases) {
        final MeshBytes[] captured = new MeshBytes[1];
        fresh(() -> captured[0] = mesh(cases));
        return captured[0];
    }

    /**
     * Renders every case in its current list order into one QUADS buffer in the BLOCK vertex
     * format and returns a copy of the bytes.
     */
    private static MeshBytes mesh(List<MeshCase> cases) {
        Minecraft mc = Minecraft.getInstance();
        PoseStack pose = new PoseStack();
        RandomSource random = RandomSource.create(730195L);
        // Sets a 2 MiB budget that is zeroed up front and also caps the size of the copied mesh.
        int capacity = 2 * 1024 * 1024;
        try (ByteBufferBuilder storage = new ByteBufferBuilder(capacity)) {
            // Zeroes the whole reserved region first, so any bytes the renderer skips read as zero
            // on both paths.
            MemoryUtil.memSet(storage.reserve(0), 0, capacity);
            BufferBuilder builder = new BufferBuilder(storage,
                    VertexFormat.Mode.QUADS, DefaultVertexFormat.BLOCK);
            for (MeshCase c : cases) {
                pose.pushPose();
                try {
                    // Masking with 15 gives the position inside its 16-block section; x = -3 gives
                    // 13.
                    pose.translate(c.position().getX() & 15,
                            c.position().getY() & 15,
                            c.position().getZ() & 15);
                    // Uses the same per-state, per-position seed as case construction, so random
                    // model choices match between the two paths.
                    random.setSeed(c.state().getSeed(c.position()));
                    mc.getBlockRenderer().renderBatched(c.state(), c.position(),
                            mc.level, pose, builder, c.sides(), random,
                            ModelData.EMPTY, c.layer());
                } finally { pose.popPose(); }
            }
            MeshData mesh = builder.build();
            // A null build means no vertices were written, which is recorded as an empty mesh.
            if (mesh == null) return new MeshBytes(new byte[0], 0);
            try (mesh) {
                // duplicate reads the bytes without moving the original buffer's position; the
                // MeshData is closed after the copy.
                ByteBuffer source = mesh.vertexBuffer().duplicate();
                // A mesh larger than the zeroed region would include bytes outside it, so it fails
                // here.
                if (source.remaining() > capacity)
                    throw new IllegalStateException("AO parity mesh exceeded initialized byte budget");
                byte[] copy = new byte[source.remaining()];
                source.get(copy);
                return new MeshBytes(copy, mesh.drawState().vertexCount());
            }
        }
    }

    private ModelAoScratch() {}
}
