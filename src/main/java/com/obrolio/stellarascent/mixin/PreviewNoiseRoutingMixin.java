/*
 * Turns a Minecraft NoiseChunk into a reusable single-column "private preview" when it is built
 * while preview routing is active, is one cell across and has an empty blender. Such a chunk keys
 * its wrappers by identity, keeps the mapped router, and may swap in a memoized preliminary
 * surface map. Callers move the chunk with reuseRebase, start interpolation with reuseBegin, and
 * then step Y, X and Z themselves through the preview* methods. When the column is aligned, slice
 * filling, direct filling and index lookup are trimmed to that one column.
 */
package com.obrolio.stellarascent.mixin;

import com.obrolio.stellarascent.world.huge.PreviewFlatCache;
import com.obrolio.stellarascent.world.huge.PreviewNoiseReuse;
import com.obrolio.stellarascent.world.huge.PreviewNoiseReuseAccess;
import com.obrolio.stellarascent.world.huge.PreviewNoiseRouting;
import com.obrolio.stellarascent.world.huge.PreviewNoiseUpdates;
import com.obrolio.stellarascent.world.huge.PreviewPreliminaryAccess;
import com.obrolio.stellarascent.world.huge.PreviewPreliminaryCache;
import com.llamalad7.mixinextras.injector.ModifyExpressionValue;

import it.unimi.dsi.fastutil.longs.Long2IntMap;
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.server.level.ColumnPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.levelgen.Aquifer;
import net.minecraft.world.level.levelgen.DensityFunction;
import net.minecraft.world.level.levelgen.DensityFunctions;
import net.minecraft.world.level.levelgen.NoiseChunk;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;
import net.minecraft.world.level.levelgen.NoiseRouter;
import net.minecraft.world.level.levelgen.NoiseSettings;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.blending.Blender;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(NoiseChunk.class)
public abstract class PreviewNoiseRoutingMixin implements PreviewNoiseUpdates, PreviewNoiseReuseAccess,
        PreviewPreliminaryAccess {

    @Shadow @Final int cellWidth;
    @Shadow @Final int cellHeight;
    @Shadow @Final private int cellCountXZ;
    /**
     * Made mutable so reuseRebase can move the cell and noise origin of an existing instance.
     */
    @Shadow @Final @Mutable private int firstCellX;
    @Shadow @Final @Mutable private int firstCellZ;
    @Shadow @Final @Mutable int firstNoiseX;
    @Shadow @Final @Mutable int firstNoiseZ;
    @Shadow @Final int noiseSizeXZ;
    @Shadow int inCellX;
    @Shadow int inCellY;
    @Shadow int inCellZ;
    @Shadow int arrayIndex;
    @Shadow private int cellStartBlockX;
    @Shadow int cellStartBlockY;
    @Shadow private int cellStartBlockZ;
    @Shadow long interpolationCounter;
    @Shadow boolean interpolating;
    @Shadow boolean fillingCell;
    @Shadow @Final private NoiseSettings noiseSettings;
    @Shadow @Final private Blender blender;
    /**
     * Mutable so the constructor can install the memo map and a rebase can fall back to a fresh
     * plain map.
     */
    @Shadow @Final @Mutable private Long2IntMap preliminarySurfaceLevel;
    @Shadow @Final @Mutable private Aquifer aquifer;
    @Shadow @Final List<NoiseChunk.NoiseInterpolator> interpolators;

    /**
     * Result of PreviewNoiseRouting.alignedColumn at construction; it gates the fillSlice,
     * fillAllDirectly and forIndex trims below.
     */
    @Unique private boolean stellarAscent$aligned;
    /**
     * True only when routing was active, cellCountXZ was 1 and the blender was Blender.empty() at
     * construction.
     */
    @Unique private boolean stellarAscent$privatePreview;
    /**
     * Stays null unless this is a private preview with reuse enabled; while null, reuse and the
     * preliminary memo are refused.
     */
    @Unique private NoiseRouter stellarAscent$privateRouter;
    /**
     * Both arrays are filled on the first rebase from the wrapped map and reused by every later
     * rebase.
     */
    @Unique private PreviewFlatCache[] stellarAscent$flatCaches;
    @Unique private PreviewNoiseCache2DAccess[] stellarAscent$positionCaches;
    /**
     * Non-null means preliminarySurfaceLevel is this cache's map.
     */
    @Unique private PreviewPreliminaryCache stellarAscent$preliminary;
    @Shadow @Final @Mutable private Map<DensityFunction, DensityFunction> wrapped;

    @Shadow
    private void fillSlice(boolean first, int xIndex) {
        throw new AssertionError();
    }

    @Shadow
    private int computePreliminarySurfaceLevel(long columnPos) {
        throw new AssertionError();
    }

    @Redirect(
            method = "<init>",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/world/level/levelgen/RandomState;router()Lnet/minecraft/world/level/levelgen/NoiseRouter;"
            )
    )
    private NoiseRouter stellarAscent$privatePreviewTopology(RandomState random) {
        // The redirect replaces the constructor's router() call, so both flags are settled when
        // the router is requested; private previews also get an identity map, so wrappers are
        // looked up by object identity rather than equals.
        stellarAscent$privatePreview = PreviewNoiseRouting.active()
                && this.cellCountXZ == 1
                && this.blender == Blender.empty();
        if (stellarAscent$privatePreview) wrapped = new IdentityHashMap<>();
        stellarAscent$aligned = PreviewNoiseRouting.alignedColumn(
                this.cellWidth, this.cellCountXZ, this.firstCellX, this.firstCellZ
        );
        // Every chunk, preview or not, gets the router chosen by PreviewNoiseRouting.
        return PreviewNoiseRouting.router(random);
    }

    @ModifyExpressionValue(
            method = "<init>",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/world/level/levelgen/NoiseRouter;mapAll(Lnet/minecraft/world/level/levelgen/DensityFunction$Visitor;)Lnet/minecraft/world/level/levelgen/NoiseRouter;"
            )
    )
    private NoiseRouter stellarAscent$retainPrivateRouter(NoiseRouter mapped) {
        // Only records the mapped router; the value the constructor uses is returned unchanged.
        if (stellarAscent$privatePreview && PreviewNoiseReuse.enabled()) stellarAscent$privateRouter = mapped;
        return mapped;
    }

    @Inject(
            method = "<init>",
            at = @At("TAIL")
    )
    private void stellarAscent$preliminaryMemo(
            int cellWidth, RandomState random, int firstCellX, int firstCellZ,
            NoiseSettings noiseSettings,
            DensityFunctions.BeardifierOrMarker beardifier,
            NoiseGeneratorSettings settings,
            Aquifer.FluidPicker globalFluidPicker, Blender blender,
            CallbackInfo ci
    ) {
        // No memo without a retained router, so non-reusable chunks keep the vanilla map.
        if (!stellarAscent$privatePreview || stellarAscent$privateRouter == null) return;
        this.stellarAscent$preliminary = PreviewPreliminaryCache.create(
            random, settings, globalFluidPicker, noiseSettings
        );
        // create may return null, in which case the constructor's own map is kept.
        if (this.stellarAscent$preliminary != null) this.preliminarySurfaceLevel = this.stellarAscent$preliminary.map();
    }

    public boolean stellarAscent$preliminaryCertified() { return this.stellarAscent$preliminary != null; }
    /**
     * Capacity and hit count both report zero when no memo is installed.
     */
    public int stellarAscent$preliminaryCapacity() { return this.stellarAscent$preliminary == null ? 0 : this.stellarAscent$preliminary.capacity(); }
    public long stellarAscent$preliminaryHits() { return this.stellarAscent$preliminary == null ? 0L : this.stellarAscent$preliminary.validationHits(); }
    public int stellarAscent$preliminaryFresh(int blockX, int blockZ) {
        // Snaps both coordinates down to a multiple of 4, e.g. -5 becomes -8 and 7 becomes 4, then
        // calls the shadowed computation directly instead of reading preliminarySurfaceLevel.
        long columnPos = ColumnPos.asLong(blockX >> 2 << 2, blockZ >> 2 << 2);
        return this.computePreliminarySurfaceLevel(columnPos);
    }

    public boolean stellarAscent$reuseReady(boolean aligned) {
        // The caller's aligned flag must match this chunk's, so an aligned caller never reuses an
        // unaligned chunk or the reverse.
        return stellarAscent$privatePreview && stellarAscent$privateRouter != null
                && stellarAscent$aligned == aligned && !fillingCell;
    }

    public boolean stellarAscent$reuseIdle() {
        return !interpolating && !fillingCell;
    }

    public void stellarAscent$reuseRebase(
            int blockX, int blockZ, RandomState random,
            NoiseGeneratorSettings settings,
            Aquifer.FluidPicker fluidPicker
    ) {
        // Passing its own aligned flag means only the preview, router and fillingCell checks
        // apply; interpolating is not checked here and is cleared at the end.
        if (!stellarAscent$reuseReady(stellarAscent$aligned)) {
            throw new IllegalStateException("Cannot rebase during a private preview fill");
        }
        // floorMod keeps negative origins correct: with cellWidth 4, -16 passes and -6 (remainder
        // 2) is rejected.
        if (Math.floorMod(blockX, cellWidth) != 0 || Math.floorMod(blockZ, cellWidth) != 0) {
            throw new IllegalArgumentException("Preview rebase must start at a complete noise cell");
        }

        // A memo built for another RandomState, settings, fluid picker or noise settings is
        // dropped for a fresh plain map.
        if (stellarAscent$preliminary != null
                && !stellarAscent$preliminary.matches(random, settings, fluidPicker, noiseSettings)) {
            stellarAscent$preliminary = null;
            preliminarySurfaceLevel = new Long2IntOpenHashMap();
        }

        // The old block origin (firstCellX * cellWidth) in chunk coordinates, read before the
        // origin is overwritten; e.g. firstCellX 5 with cellWidth 4 gives block 20, chunk 1.
        int previousAquiferChunkX = (firstCellX * cellWidth) >> 4;
        int previousAquiferChunkZ = (firstCellZ * cellWidth) >> 4;

        // Exact division thanks to the check above; with cellWidth 4, blockX -16 gives firstCellX
        // -4 and firstNoiseX -4.
        firstCellX = Math.floorDiv(blockX, cellWidth);
        firstCellZ = Math.floorDiv(blockZ, cellWidth);
        firstNoiseX = blockX >> 2;
        firstNoiseZ = blockZ >> 2;

        // Entries are discarded on every rebase, including those of a memo map that still matches.
        preliminarySurfaceLevel.clear();

        if (stellarAscent$flatCaches == null) {
            // Identity sets so a wrapper reached from several keys is rebased or reset only once.
            Set<PreviewFlatCache> flatCaches = Collections.newSetFromMap(new IdentityHashMap<>());
            Set<PreviewNoiseCache2DAccess> positionCaches = Collections.newSetFromMap(new IdentityHashMap<>());
            for (DensityFunction function : wrapped.values()) {
                if (function instanceof PreviewFlatCache flat) flatCaches.add(flat);
                if (function instanceof PreviewNoiseCache2DAccess cache2D) positionCaches.add(cache2D);
            }
            stellarAscent$flatCaches = flatCaches.toArray(PreviewFlatCache[]::new);
            stellarAscent$positionCaches = positionCaches.toArray(PreviewNoiseCache2DAccess[]::new);
        }

        // Flat caches shift to the new noise origin; 2D caches get an invalid chunk position and a
        // zero value so their next lookup does not reuse the old one.
        for (PreviewFlatCache cache : stellarAscent$flatCaches) {
            cache.rebase(firstNoiseX, firstNoiseZ);
        }
        for (PreviewNoiseCache2DAccess cache : stellarAscent$positionCaches) {
            cache.stellarAscent$resetPosition(ChunkPos.INVALID_CHUNK_POS);
            cache.stellarAscent$resetValue(0.0D);
        }

        // The aquifer is rebuilt only when aquifers are enabled and the new origin lies in another
        // chunk; moving from block 16 to block 28 stays in chunk 1 and keeps it.
        if (settings.isAquifersEnabled()
                && (previousAquiferChunkX != blockX >> 4 || previousAquiferChunkZ != blockZ >> 4)) {
            aquifer = Aquifer.create(
                    (NoiseChunk) (Object) this,
                    new ChunkPos(blockX >> 4, blockZ >> 4),
                    stellarAscent$privateRouter,
                    random.aquiferRandom(),
                    noiseSettings.minY(),
                    noiseSettings.height(),
                    fluidPicker
            );
        }
        // Leaves the chunk idle so reuseBegin can start.
        interpolating = false;
    }

    public void stellarAscent$reuseBegin() {
        // Refuses to start unless this is a reusable preview that is neither interpolating nor
        // filling a cell.
        if (!stellarAscent$privatePreview || stellarAscent$privateRouter == null || interpolating || fillingCell) {
            throw new IllegalStateException("Invalid private preview interpolation start");
        }
        interpolating = true;
        // Fills the first, corner slice at the new origin's cell X.
        fillSlice(true, firstCellX);
    }

    @Inject(method = "wrapNew", at = @At("HEAD"), cancellable = true)
    private void stellarAscent$lazyPrivateFlatCache(
            DensityFunction function,
            CallbackInfoReturnable<DensityFunction> cir
    ) {
        // Any Marker of the enum type named FlatCache becomes a PreviewFlatCache over its wrapped
        // function, spanning noiseSizeXZ + 1 noise positions from the current noise origin; the
        // exact class-name check leaves other MarkerOrMarked types alone.
        if (!PreviewNoiseRouting.active()) return;
        if (!(function instanceof DensityFunctions.MarkerOrMarked marker)
                || !function.getClass().getName().equals("net.minecraft.world.level.levelgen.DensityFunctions$Marker")
                || !((Object) marker.type() instanceof Enum<?> t) || !t.name().equals("FlatCache")) {
            return;
        }
        cir.setReturnValue(new PreviewFlatCache(
            marker.wrapped(), this.firstNoiseX, this.firstNoiseZ, this.noiseSizeXZ + 1
        ));
    }

    // Per-axis interpolation updates for a single preview column.
    public void stellarAscent$previewY(int blockY, double fraction) {
        // Each update stores the block's offset inside the current cell, then passes the fraction
        // to every interpolator.
        this.inCellY = blockY - this.cellStartBlockY;
        for (int i = 0, n = interpolators.size(); i < n; i++) {
            ((PreviewNoiseInterpolatorAccess) interpolators.get(i)).stellarAscent$updateY(fraction);
        }
    }

    public void stellarAscent$previewX(int blockX, double fraction) {
        this.inCellX = blockX - this.cellStartBlockX;
        for (int i = 0, n = interpolators.size(); i < n; i++) {
            ((PreviewNoiseInterpolatorAccess) interpolators.get(i)).stellarAscent$updateX(fraction);
        }
    }

    public void stellarAscent$previewZ(int blockZ, double fraction) {
        this.inCellZ = blockZ - this.cellStartBlockZ;
        // Only Z updates advance interpolationCounter, by one per call.
        this.interpolationCounter++;
        for (int i = 0, n = interpolators.size(); i < n; i++) {
            ((PreviewNoiseInterpolatorAccess) interpolators.get(i)).stellarAscent$updateZ(fraction);
        }
    }

    // Aligned columns only fill the first X slice and the first Z corner.
    @Inject(
            method = "fillSlice",
            at = @At("HEAD"),
            cancellable = true
    )
    private void stellarAscent$unusedXCorner(boolean corner, int xIndex, CallbackInfo ci) {
        // Non-corner fills are skipped, so the second X slice is never filled for aligned columns.
        if (stellarAscent$aligned && !corner) ci.cancel();
    }

    @ModifyExpressionValue(
        method = "fillSlice",
        at = @At(value = "FIELD", target = "Lnet/minecraft/world/level/levelgen/NoiseChunk;cellCountXZ:I")
    )
    private int stellarAscent$unusedZCorner(int cellCountXZ) {
        // Every read of cellCountXZ inside fillSlice sees 0 for aligned columns, so anything
        // bounded by it covers only Z index 0.
        return stellarAscent$aligned ? 0 : cellCountXZ;
    }

    @Inject(
        method = "fillAllDirectly",
        at = @At("HEAD"),
        cancellable = true
    )
    private void stellarAscent$oneColumn(
        double[] buffer,
        DensityFunction function,
        CallbackInfo ci
    ) {
        if (!stellarAscent$aligned) return;

        this.inCellX = 0;
        this.inCellZ = 0;
        // Fills top-down with X and Z pinned to 0, one value per Y layer; with cellHeight 8 and
        // cellWidth 4, yIndex 7 writes index 0 and yIndex 0 writes index 112, and the other buffer
        // slots are left unwritten.
        for (int yIndex = this.cellHeight - 1; yIndex >= 0; yIndex--) {
            this.inCellY = yIndex;
            this.arrayIndex = (this.cellHeight - 1 - yIndex) * this.cellWidth * this.cellWidth;
            buffer[this.arrayIndex] = function.compute((NoiseChunk) (Object) this);
        }
        // Cancelling skips the vanilla fill of the whole cell.
        ci.cancel();
    }

    @Inject(
        method = "forIndex(I)Lnet/minecraft/world/level/levelgen/NoiseChunk;",
        at = @At("RETURN")
    )
    private void stellarAscent$columnArrayIndex(int arrayIndex, CallbackInfoReturnable<NoiseChunk> cir) {
        if (!stellarAscent$aligned) return;
        // After forIndex derives in-cell coordinates from the index, X and Z go back to 0 so
        // lookups match the one-column fill.
        this.inCellX = 0;
        this.inCellZ = 0;
    }
}
