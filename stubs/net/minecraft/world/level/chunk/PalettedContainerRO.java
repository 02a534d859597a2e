// Plain stand-in for Minecraft's net.minecraft.world.level.chunk.PalettedContainerRO: only what this project calls.
package net.minecraft.world.level.chunk;

import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.stream.LongStream;

public interface PalettedContainerRO<T> {
    T get(int x, int y, int z);
    boolean maybeHas(Predicate<T> predicate);
    PalettedContainer<T> recreate();

    record PackedData<T>(List<T> paletteEntries, Optional<LongStream> storage) {}
}
