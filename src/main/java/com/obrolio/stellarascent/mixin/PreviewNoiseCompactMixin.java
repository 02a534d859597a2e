/*
 * Adds a compact fill path to NoiseChunk. At construction the chunk must have a single column with
 * bounded cell sizes, no blending and no structure beardification, and its ordered cell caches
 * must pass PreviewCompactCertificate. compactPrepare then switches the path on only when the
 * chunk is certified, its column offset is non-negative and PreviewCompactColumn is active, and it
 * passes the resulting flag to PreviewCompactColumn. While the path is on, fillArray calls made in
 * selectCellYZ with this chunk as context go to a PreviewCompactColumn, which is handed this chunk
 * through PreviewCompactAccess.
 */
package com.obrolio.stellarascent.mixin;

import com.obrolio.stellarascent.world.huge.PreviewCompactAccess;
import com.obrolio.stellarascent.world.huge.PreviewCompactCertificate;
import com.obrolio.stellarascent.world.huge.PreviewCompactColumn;
import com.obrolio.stellarascent.world.huge.PreviewNoiseRouting;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.level.levelgen.Aquifer;
import net.minecraft.world.level.levelgen.DensityFunction;
import net.minecraft.world.level.levelgen.DensityFunctions;
import net.minecraft.world.level.levelgen.NoiseChunk;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;
import net.minecraft.world.level.levelgen.NoiseSettings;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.blending.Blender;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(NoiseChunk.class)
public abstract class PreviewNoiseCompactMixin implements PreviewCompactAccess {
    @Shadow @Final int cellWidth;
    @Shadow @Final int cellHeight;
    @Shadow @Final private int cellCountXZ;
    @Shadow private int firstCellX;
    @Shadow private int firstCellZ;
    @Shadow @Final private List<?> cellCaches;
    /**
     * Current in-cell coordinates and array index; compactContext writes them so the chunk itself
     * can serve as the function context.
     */
    @Shadow int inCellX;
    @Shadow int inCellY;
    @Shadow int inCellZ;
    @Shadow int arrayIndex;
    /**
     * Set once at construction and left false if any shape check or the cache scan rejects the
     * chunk.
     */
    @Unique private boolean stellarAscent$compactCertified;
    /**
     * Recomputed on every compactPrepare call; it gates the fillArray redirect and compactActive.
     */
    @Unique private boolean stellarAscent$compactEnabled;
    /**
     * Created on the first enabled prepare and reused afterwards, so later prepares only change
     * its offsets.
     */
    @Unique private PreviewCompactColumn stellarAscent$compactColumn;

    @Inject(method = "<init>",
            at = @At("TAIL"))
    private void stellarAscent$certifyCompact(int count, RandomState random, int startX, int startZ,
                                              NoiseSettings noiseSettings,
                                              DensityFunctions.BeardifierOrMarker beardifier,
                                              NoiseGeneratorSettings settings,
                                              Aquifer.FluidPicker fluidPicker, Blender blender,
                                              CallbackInfo ci) {
        // Only single-column, unblended chunks without structure beardification qualify
        if (count != 1 || cellCountXZ != 1
                || blender != Blender.empty()
                || beardifier != DensityFunctions.BeardifierMarker.INSTANCE
                || cellWidth < 1
                || cellWidth > 16
                || cellHeight < 1
                || cellHeight > 64
                || PreviewNoiseRouting.columnOffset(cellWidth, startX, startZ) < 0L) {
            return;
        }
        // Every cell cache must be a DensityFunction, kept in list order. A cache of any other
        // type returns early, leaving the chunk uncertified and compactPrepare never called.
        ArrayList<DensityFunction> ordered = new ArrayList<>(cellCaches.size());
        for (Object cache : cellCaches) {
            if (cache instanceof DensityFunction function) ordered.add(function);
            else return;
        }
        stellarAscent$compactCertified = PreviewCompactCertificate.certify(ordered);
        // Prepares at once, so the enabled flag and the column offsets match the starting cell
        // before any fill.
        stellarAscent$compactPrepare();
    }

    @Override
    @Unique public void stellarAscent$compactPrepare() {
        // Converts the current first cell back to block coordinates, so the offset reflects the
        // cell at the time of the call. For example, a cellWidth of 4 and a firstCellX of 3 give
        // block x 12.
        long offset = PreviewNoiseRouting.columnOffset(cellWidth, firstCellX * cellWidth,
                firstCellZ * cellWidth);
        // A negative offset means the column cannot be addressed, so it disables the path even for
        // a certified chunk.
        stellarAscent$compactEnabled = stellarAscent$compactCertified && offset >= 0L
                && PreviewCompactColumn.active();
        if (stellarAscent$compactEnabled) {
            if (stellarAscent$compactColumn == null) {
                stellarAscent$compactColumn = new PreviewCompactColumn(
                        (PreviewCompactAccess) this, cellWidth, cellHeight);
            }
            // The offset packs two ints: high word and low word
            stellarAscent$compactColumn.offsets((int) (offset >>> 32), (int) offset);
        }
        // Called whether or not the path is on, so PreviewCompactColumn always receives this
        // chunk's latest flag.
        PreviewCompactColumn.column(stellarAscent$compactEnabled);
    }

    @Override @Unique public boolean stellarAscent$compactActive() {
        return stellarAscent$compactEnabled;
    }

    /**
     * Moves this chunk to a cell-local point and array slot and returns the chunk itself. Each
     * call returns the same object, so the next call changes what an earlier caller sees.
     */
    @Override @Unique
    public DensityFunction.FunctionContext stellarAscent$compactContext(int index, int x,
                                                                        int y, int z) {
        inCellX = x;
        inCellY = y;
        inCellZ = z;
        arrayIndex = index;
        return (NoiseChunk) (Object) this;
    }

    /**
     * Intercepts every fillArray call inside selectCellYZ.
     */
    @Redirect(method = "selectCellYZ",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/world/level/levelgen/DensityFunction;"
                            + "fillArray([DLnet/minecraft/world/level/levelgen/"
                            + "DensityFunction$ContextProvider;)V"))
    private void stellarAscent$fillCompact(DensityFunction function, double[] values,
                                           DensityFunction.ContextProvider context) {
        // Only fills whose provider is this very chunk take the compact path, and the column is
        // never null there because enabling creates it. Other providers, and disabled chunks, use
        // the normal fillArray.
        if (stellarAscent$compactEnabled && context == this) {
            stellarAscent$compactColumn.fill(values, function);
        } else {
            function.fillArray(values, context);
        }
    }
}
