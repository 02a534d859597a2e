/*
 * Gives every ChunkAccess one unsynchronized slot holding an untyped geometry facts object, read
 * and written through the NativeColumnGeometryAccess accessors.
 */
package com.obrolio.stellarascent.mixin;

import com.obrolio.stellarascent.client.NativeColumnGeometryAccess;

import net.minecraft.world.level.chunk.ChunkAccess;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

@Mixin(ChunkAccess.class)
public abstract class NativeColumnGeometryMixin implements NativeColumnGeometryAccess {
    /**
     * Null until the setter runs; typed as Object so the chunk holds the facts without depending
     * on their class.
     */
    @Unique private Object stellarAscent$geometryFacts;

    @Override
    public Object stellarAscent$geometryFacts() {
        return stellarAscent$geometryFacts;
    }

    @Override
    public void stellarAscent$geometryFacts(Object facts) {
        stellarAscent$geometryFacts = facts;
    }
}
