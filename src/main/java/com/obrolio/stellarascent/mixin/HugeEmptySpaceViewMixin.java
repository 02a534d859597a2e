package com.obrolio.stellarascent.mixin;

import net.minecraft.client.renderer.ViewArea;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

/**
 * Empty space does not need a normal render-distance footprint. Keep the view grid local to the player
 * in tall overworlds.
 */
@Mixin(ViewArea.class)
public abstract class HugeEmptySpaceViewMixin {
    @Shadow @Final protected Level level;

    @ModifyVariable(method = "setViewDistance", at = @At("HEAD"), argsOnly = true)
    private int stellarascent$boundedEmptyGrid(int requested) {
        // Applies only to the overworld when it is taller than 512 blocks; a request of 10 becomes
        // 2, and a request of 1 stays 1.
        return level.dimension().equals(Level.OVERWORLD) && level.getHeight() > 512
                ? Math.min(requested, 2) : requested;
    }
}
