/*
 * Lets collider baking skip liquid voxels in sections of live sub-levels whose user data carries
 * the StellarHugeSurfacePatch flag. begin opens a ColliderBakeScope for the section, and each skip
 * taken through cachedLiquid is counted on it. complete then adds that count to a process-wide
 * total. validate checks parity by replacing one section twice under a thread-local probe. The
 * first pass opens scopes with no live chunk, which gives a full reference bake. The second pass
 * may take shortcuts, observe captures the single upload image from each pass, and the two images
 * must be equal.
 */
package com.obrolio.stellarascent.physics;

import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.physics.chunk.VoxelNeighborhoodState;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.plot.LevelPlot;

import java.util.concurrent.atomic.LongAdder;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;

/** Shortcuts liquid voxels when baking colliders for huge surface patches, with a parity check against a full bake. */
public final class NativeLiquidColliderBake {

    /**
     * Sums shortcut counts from every thread, and fastVoxels reads the total.
     */
    private static final LongAdder FAST_VOXELS = new LongAdder();
    /**
     * Set only for the duration of validate on the calling thread; observe does nothing without
     * it.
     */
    private static final ThreadLocal<Probe> PROBE = new ThreadLocal<>();

    private record Live(LevelChunk chunk, ServerSubLevel body) {}

    /**
     * reference is true during the first, full replacement. next switches to the shortcut pass and
     * clears the captured image so observe can record the second upload.
     */
    private static final class Probe {
        final LevelChunkSection section;
        boolean reference = true;
        ColliderUploadParity.Image image;
        Probe(LevelChunkSection section) { this.section = section; }
        void next() { this.reference = false; this.image = null; }
    }

    /**
     * A voxel counts as liquid only when its block is a LiquidBlock and Sable's neighbourhood test
     * also calls it liquid.
     */
    private static boolean liquid(BlockState state) {
        return state.getBlock() instanceof LiquidBlock
            && VoxelNeighborhoodState.isLiquid(state);
    }

    private static Live live(ServerLevel level, LevelChunkSection section,
                             int x, int y, int z, boolean global) {
        // maybeHas tests the section's palette, so it can pass even when no liquid block remains,
        // but a false result rules liquid out cheaply before any plot lookup.
        if (!global || section.hasOnlyAir() || !section.getStates().maybeHas(NativeLiquidColliderBake::liquid)) {
            return null;
        }
        ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
        LevelPlot plot = container == null ? null : container.getPlot(x, z);
        if (plot == null) return null;
        if (!(plot.getSubLevel() instanceof ServerSubLevel body) || body.isRemoved()) return null;
        CompoundTag user = body.getUserDataTag();
        // getBoolean yields false when the key is absent, so bodies without the flag never get the
        // shortcut.
        if (user == null || !user.getBoolean("StellarHugeSurfacePatch")) return null;
        // The body chunk must hold this exact section at height y.
        LevelChunk chunk = body.getPlot().getChunk(body.getPlot().toLocal(new ChunkPos(x, z)));
        // The height is bounds-checked before getSection, and the identity comparison ensures the
        // scope refers to this very section object, not merely to one at the same height.
        if (chunk == null || y < chunk.getMinSection() || y >= chunk.getMaxSection()
            || chunk.getSection(chunk.getSectionIndexFromSectionY(y)) != section) return null;
        return new Live(chunk, body);
    }

    public static ColliderBakeScope begin(ServerLevel level, LevelChunkSection section,
                                          int x, int y, int z, boolean global) {
        Probe probe = PROBE.get();
        // During the reference pass of validate, live is forced to null, so the scope opens with
        // no chunk and shortcuts disabled.
        Live live = probe != null && probe.reference ? null : live(level, section, x, y, z, global);
        // The supplier re-checks at use time that the body has not been removed since the scope
        // opened.
        return ColliderBakeScope.open(section, live == null ? null : live.chunk(), x, y, z,
            live != null, () -> live != null && !live.body().isRemoved());
    }

    public static void complete(ColliderBakeScope scope) {
        FAST_VOXELS.add(scope.shortcuts());
    }

    /** Returns true when the current bake scope allows skipping this liquid voxel. */
    public static boolean cachedLiquid(LevelChunkSection section, int x, int y, int z,
                                       boolean global, BlockState state) {
        // A false result tells the caller to bake this voxel normally. Each true result adds one
        // shortcut to the open scope.
        if (!global || !liquid(state)) return false;
        ColliderBakeScope scope = ColliderBakeScope.current();
        if (scope == null || !scope.matches(section, scope.chunk(), x, y, z)) return false;
        scope.shortcut();
        return true;
    }

    public static void observe(LevelChunkSection section, long scene, int x, int y, int z,
                               int[] data, boolean world, int body) {
        Probe probe = PROBE.get();
        if (probe == null || probe.section != section) return;
        // The probe holds one image per pass, so a second JNI upload within the same replacement
        // is treated as an error.
        if (probe.image != null) throw new IllegalStateException("Multiple collider JNI uploads in one section replacement");
        ColliderBakeScope scope = ColliderBakeScope.current();
        // An upload is marked fast only when the open scope matches this section and has actually
        // taken at least one shortcut.
        boolean fast = scope != null && scope.matches(section, scope.chunk(), x, y, z)
            && scope.shortcuts() > 0;
        probe.image = new ColliderUploadParity.Image(scene, x, y, z, world, body, data, fast);
    }

    public static boolean validate(ServerSubLevel body, LevelChunk chunk, int y,
                                   LevelChunkSection section) {
        int x = chunk.getPos().x, z = chunk.getPos().z;
        // Reuses the same eligibility rules as begin, and the chunk identity check then requires
        // the body's chunk to be the one passed in.
        Live live = live(body.getLevel(), section, x, y, z, true);
        if (live == null || live.chunk() != chunk) return false;

        boolean seaLiquid = false, other = false;
        // Walks all 4096 voxels. Parity is only tested on mixed sections that hold at least one
        // water liquid voxel and at least one non-liquid voxel; otherwise it returns false without
        // baking.
        for (int by = 0; by < 16; by++) for (int bz = 0; bz < 16; bz++) for (int bx = 0; bx < 16; bx++) {
            BlockState state = section.getBlockState(bx, by, bz);
            if (liquid(state)) {
                if (state.getFluidState().is(FluidTags.WATER)) seaLiquid = true;
            } else other = true;
        }
        if (!seaLiquid || !other) return false;

        if (PROBE.get() != null) throw new IllegalStateException("Nested collider parity oracle");
        Probe probe = new Probe(section);
        PROBE.set(probe);
        try {
            // First replacement is the full reference bake, the second may use the liquid shortcut;
            // both uploads must be equal.
            PlanetCollisionSections.replace(body, chunk, y, section);
            ColliderUploadParity.Image reference = probe.image;
            probe.next();
            PlanetCollisionSections.replace(body, chunk, y, section);
            ColliderUploadParity.requireEqual(reference, probe.image);
            return true;
        } finally {
            // The probe is removed even when a replacement or the equality check throws, so later
            // bakes on this thread run unprobed.
            PROBE.remove();
        }
    }

    public static long fastVoxels() { return FAST_VOXELS.sum(); }

    private NativeLiquidColliderBake() {}
}
