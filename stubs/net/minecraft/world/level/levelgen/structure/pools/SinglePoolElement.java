// Plain stand-in for Minecraft's net.minecraft.world.level.levelgen.structure.pools.SinglePoolElement: only what this project calls.
package net.minecraft.world.level.levelgen.structure.pools;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

public class SinglePoolElement extends StructurePoolElement {
    /**
     * Holds only a template id, with no processor list, where the game's element may also hold an
     * inline template.
     */
    protected final ResourceLocation template;

    protected SinglePoolElement(ResourceLocation template, StructureTemplatePool.Projection projection) { super(projection); this.template = template; }

    protected StructureTemplate getTemplate(StructureTemplateManager templates) { return templates.getOrCreate(template); }
    @Override public BoundingBox getBoundingBox(StructureTemplateManager templates, BlockPos pos, Rotation rotation) { return getTemplate(templates).getBoundingBox(new StructurePlaceSettings().setRotation(rotation), pos); }
}
