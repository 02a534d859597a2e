// Plain stand-in for Minecraft's net.minecraft.world.level.levelgen.structure.pools.StructurePoolElement: only what this project calls.
package net.minecraft.world.level.levelgen.structure.pools;

import java.util.function.Function;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

public abstract class StructurePoolElement {
    /**
     * Fixed at construction here, where the game's element lets the projection be set later.
     */
    private final StructureTemplatePool.Projection projection;

    protected StructurePoolElement(StructureTemplatePool.Projection projection) { this.projection = projection; }

    public abstract BoundingBox getBoundingBox(StructureTemplateManager templates, BlockPos pos, Rotation rotation);

    public static Function<StructureTemplatePool.Projection, SinglePoolElement> single(String id) { return projection -> new SinglePoolElement(ResourceLocation.parse(id), projection); }
}
