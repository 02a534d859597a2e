/*
 * Before a structure start is stored during world generation, moves the whole structure up or down
 * in source levels whose dimension path ends in "/nether". The union of all piece bounding boxes
 * decides the shift, and every piece is moved by it. The start's bounds are then cleared through
 * StructureStartBoundsAccessor, which also happens when the shift is zero.
 */
package com.obrolio.stellarascent.mixin;

import com.obrolio.stellarascent.world.huge.VanillaSourceLevels;

import java.util.List;

import net.minecraft.core.SectionPos;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.chunk.StructureAccess;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureStart;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(StructureManager.class)
public abstract class NetherStructureHeightMixin {
    @Shadow @Final private LevelAccessor level;

    @Inject(method = "setStartForStructure", at = @At("HEAD"))
    private void fit(
        final SectionPos section,
        final Structure structure,
        final StructureStart start,
        final StructureAccess access,
        final CallbackInfo ci
    ) {
        // The start is stored untouched if the level is not a WorldGenLevel, is not a source level
        // per VanillaSourceLevels, has no nether path, or holds an invalid start.
        if (!(level instanceof WorldGenLevel world)
            || !VanillaSourceLevels.isSource(world.getLevel())
            || !world.getLevel().dimension().location().getPath().endsWith("/nether")
            || !start.isValid()) {
            return;
        }

        final List<StructurePiece> pieces = start.getPieces();
        final BoundingBox box = BoundingBox.encapsulatingBoxes(
                pieces.stream().map(StructurePiece::getBoundingBox).toList())
            .orElseThrow();
        // Shift the whole structure so it fits between y = 1 and y = 94.
        final int shift = Math.max(1 - box.minY(), Math.min(0, 94 - box.maxY()));
        // Worked numbers: a box spanning y 10..120 gives max(1 - 10, min(0, 94 - 120)) = max(-9,
        // -26) = -9. A structure taller than the band is therefore aligned to y = 1 and still runs
        // past the top. A box spanning y -5..80 gives +6.
        if (shift != 0) {
            for (final StructurePiece piece : pieces) {
                piece.move(0, shift, 0);
            }
        }

        ((StructureStartBoundsAccessor) start).stellarAscent$clearBounds(null);
    }
}
