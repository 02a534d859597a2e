package com.obrolio.stellarascent.client;

import net.minecraft.world.level.chunk.PalettedContainer;

/**
 * Replaces a copied stock container that holds a single value everywhere with a freshly recreated one; subclasses,
 * mixed contents and any failure keep the copy.
 */
public final class RenderPaletteSnapshot {
    /**
     * Exact class match only: a subclass may carry state that recreate would drop.
     */
    public static <T> PalettedContainer<T> detachUniform(PalettedContainer<T> copied) {
        if (copied.getClass() != PalettedContainer.class) return copied;
        try {
            T value = copied.get(0, 0, 0);
            // A recreated container carries no copied data, which only gives the same contents
            // when every entry holds the value read at the origin.
            return copied.maybeHas(candidate -> candidate != value) ? copied : copied.recreate();
        } catch (RuntimeException uncertified) {
            return copied;
        }
    }

    private RenderPaletteSnapshot() {}
}
