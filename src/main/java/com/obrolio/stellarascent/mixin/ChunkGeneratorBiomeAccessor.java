/*
 * Exposes a setter for ChunkGenerator's biome source. @Mutable removes the field's final modifier
 * so the accessor can replace the source after construction.
 */
package com.obrolio.stellarascent.mixin;

import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.chunk.ChunkGenerator;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(ChunkGenerator.class)
public interface ChunkGeneratorBiomeAccessor {
    @Mutable
    @Accessor("biomeSource")
    void stellarAscent$biomeSource(BiomeSource source);
}
