// Plain stand-in for Minecraft's net.minecraft.world.level.levelgen.structure.structures.EndCityPieces: only what this project calls.
package net.minecraft.world.level.levelgen.structure.structures;

import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

public class EndCityPieces {
    /** Adds the city's base floor piece at the start position; the stand-in grows no further towers. */
    public static void startHouseTower(StructureTemplateManager templates, BlockPos start, Rotation rotation, List<StructurePiece> pieces, RandomSource random) {
        pieces.add(new EndCityPiece(templates, "base_floor", start, rotation, true));
    }

    public static class EndCityPiece extends StructurePiece {
        private final StructureTemplate template;
        private final StructurePlaceSettings placeSettings;
        private final BlockPos templatePosition;

        public EndCityPiece(StructureTemplateManager templates, String name, BlockPos start, Rotation rotation, boolean overwrite) {
            // Ignores the overwrite flag, setting only rotation; the game also ignores entities
            // and picks a block-ignore processor by that flag.
            this(templates.getOrCreate(ResourceLocation.withDefaultNamespace("end_city/" + name)), new StructurePlaceSettings().setRotation(rotation), start);
        }
        private EndCityPiece(StructureTemplate template, StructurePlaceSettings settings, BlockPos start) { super(template.getBoundingBox(settings, start)); this.template = template; this.placeSettings = settings; this.templatePosition = start; }

        public StructureTemplate template() { return template; }
        public StructurePlaceSettings placeSettings() { return placeSettings; }
        public BlockPos templatePosition() { return templatePosition; }
        /**
         * Places nothing, where the game's piece places its template and handles its data markers.
         */
        @Override public void postProcess(WorldGenLevel level, StructureManager structures, ChunkGenerator generator, RandomSource random, BoundingBox box, ChunkPos chunkPos, BlockPos pivot) {}
    }
}
