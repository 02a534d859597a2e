/*
 * Generates a getter for StructureTemplate's private entityInfoList, giving other code the list of
 * entity entries a template stores.
 */
package com.obrolio.stellarascent.mixin;

import java.util.List;

import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(StructureTemplate.class)
public interface StructureEntitiesAccess {
    @Accessor("entityInfoList")
    List<StructureTemplate.StructureEntityInfo> stellarAscent$entities();
}
