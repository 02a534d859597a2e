/*
 * Exposes the single pool element's non-public template lookup as an interface method, so a cast
 * of the element to this interface can load its structure template from a given manager.
 */
package com.obrolio.stellarascent.mixin;

import net.minecraft.world.level.levelgen.structure.pools.SinglePoolElement;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(SinglePoolElement.class)
public interface VillageTemplateAccess {
    @Invoker("getTemplate")
    StructureTemplate stellarAscent$template(StructureTemplateManager templates);
}
