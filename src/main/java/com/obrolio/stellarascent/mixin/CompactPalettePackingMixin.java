/*
 * Changes how PalettedContainer packs its data for saving or sending. A container whose entries
 * all equal the first one is packed as a one-value palette with no storage. The hash-map palette
 * built during normal packing is capped at 12 bits.
 */
package com.obrolio.stellarascent.mixin;

import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;

import net.minecraft.core.IdMap;
import net.minecraft.world.level.chunk.PalettedContainer;
import net.minecraft.world.level.chunk.PalettedContainerRO;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyArg;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(PalettedContainer.class)
public abstract class CompactPalettePackingMixin<T> {
    @Shadow
    public abstract void acquire();
    @Shadow
    public abstract void release();
    @Shadow
    protected abstract T get(int index);
    @Shadow
    public abstract boolean maybeHas(Predicate<T> predicate);

    @Inject(method = "pack", at = @At("HEAD"), cancellable = true)
    private void stellarAscent$uniform(IdMap<T> registry, PalettedContainer.Strategy strategy, CallbackInfoReturnable<PalettedContainerRO.PackedData<T>> callback) {
        // The reads are bracketed by acquire and release so they happen under the container's own
        // access guard. Because release sits in finally, it runs even if get or maybeHas throws.
        acquire();
        try {
            T value = get(0);
            // maybeHas checks palette entries, here by reference. If none differs from the value
            // at index 0, every slot holds that value, so packing returns a one-entry list and
            // empty storage.
            if (!maybeHas(other -> other != value))
                callback.setReturnValue(new PalettedContainerRO.PackedData<>(List.of(value), Optional.empty()));
        } finally {
            release();
        }
    }

    @ModifyArg(method = "pack", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/world/level/chunk/HashMapPalette;<init>(Lnet/minecraft/core/IdMap;ILnet/minecraft/world/level/chunk/PaletteResize;)V"), index = 1)
    private int stellarAscent$boundedPalette(int bits) {
        // Caps the bit count given to the HashMapPalette constructor. A request for 15 bits
        // becomes 12, and anything up to 12 passes unchanged.
        return Math.min(bits, 12);
    }
}
