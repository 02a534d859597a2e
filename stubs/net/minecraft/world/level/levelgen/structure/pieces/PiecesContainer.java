// Plain stand-in for Minecraft's net.minecraft.world.level.levelgen.structure.pieces.PiecesContainer: only what this project calls.
package net.minecraft.world.level.levelgen.structure.pieces;

import java.util.List;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.StructurePiece;

public record PiecesContainer(List<StructurePiece> pieces) {
    public PiecesContainer { pieces = List.copyOf(pieces); }

    public boolean isEmpty() { return pieces.isEmpty(); }
    public BoundingBox calculateBoundingBox() {
        // No pieces throws NoSuchElementException here, where the game throws
        // IllegalStateException.
        BoundingBox first = pieces.getFirst().getBoundingBox();
        BoundingBox box = new BoundingBox(first.minX(), first.minY(), first.minZ(), first.maxX(), first.maxY(), first.maxZ());
        for (StructurePiece p : pieces) box.encapsulate(p.getBoundingBox());
        return box;
    }
}
