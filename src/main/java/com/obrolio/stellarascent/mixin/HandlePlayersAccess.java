/*
 * Exposes the players map of a Simulated handle block entity through a generated accessor.
 */
package com.obrolio.stellarascent.mixin;

import dev.simulated_team.simulated.content.blocks.handle.HandleBlockEntity;

import java.util.Map;
import java.util.UUID;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(value = HandleBlockEntity.class, remap = false)
public interface HandlePlayersAccess {
    @Accessor("players")
    Map<UUID, ?> stellarAscent$players();
}
