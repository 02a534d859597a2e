/*
 * Generated getter for a server level's private persistent entity manager, which tracks and stores
 * that level's entities by section; this interface offers read access only.
 */
package com.obrolio.stellarascent.mixin;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.entity.PersistentEntitySectionManager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(ServerLevel.class)
public interface CabinEntityManagerAccess {
    @Accessor("entityManager")
    PersistentEntitySectionManager<Entity> stellarEntityManager();
}
