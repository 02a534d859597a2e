package com.obrolio.stellarascent.mixin;

import com.obrolio.stellarascent.StellarAscent;

import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.ryanhcode.sable.sublevel.storage.serialization.SubLevelData;
import dev.ryanhcode.sable.sublevel.storage.serialization.SubLevelSerializer;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * If a sub-level with the same UUID is already live, loading returns that body instead. If the
 * stored plot is occupied by another live body, the plot is moved to the first free plot in the
 * grid, then Sable's normal loader places it there.
 */
@Mixin(value = SubLevelSerializer.class, remap = false)
public abstract class SableDuplicateLoadMixin {
    @Inject(
            method = "fullyLoad",
            at = @At("HEAD"),
            cancellable = true
    )
    private static void stellarAscent$existing(
            ServerLevel level,
            SubLevelData data,
            CallbackInfoReturnable<ServerSubLevel> cir
    ) {
        ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
        if (container == null || data == null) return;

        SubLevel existing = container.getSubLevel(data.uuid());
        // Returning the live instance keeps a second copy with the same UUID from being built.
        if (existing instanceof ServerSubLevel loaded && !loaded.isRemoved()) {
            cir.setReturnValue(loaded);
            return;
        }

        // Only rewrite the plot when another body occupies it.
        CompoundTag full = data.fullTag();
        CompoundTag plot = full.getCompound("plot");
        int requestedX = plot.getInt("plot_x");
        int requestedZ = plot.getInt("plot_z");
        // A free requested plot is left untouched and loads where it was saved.
        if (container.getSubLevel(requestedX, requestedZ) == null) return;

        // The grid is square with a side of 2 to the power getLogSideLength; for example, a log
        // side of 4 gives a 16 by 16 grid.
        int side = 1 << container.getLogSideLength();
        for (int x = 0; x < side; x++) {
            for (int z = 0; z < side; z++) {
                if (container.getSubLevel(x, z) != null) continue;
                plot.putInt("plot_x", x);
                plot.putInt("plot_z", z);
                // Writes the edited compound back in case getCompound returned a fresh tag rather
                // than the stored one.
                full.put("plot", plot);
                StellarAscent.LOGGER.warn(
                        "Recovered Sable sub-level {} from occupied plot ({},{}); using free plot ({},{})",
                        data.uuid(), requestedX, requestedZ, x, z
                );
                return;
            }
        }

        // With no free plot the load still goes ahead on the occupied plot; only an error is
        // logged.
        StellarAscent.LOGGER.error(
                "Could not recover Sable sub-level {}: plot grid is full (requested {},{})",
                data.uuid(), requestedX, requestedZ
        );
    }
}
