/*
 * When a server player is inside an end portal block and EndArena.enterFountain returns true,
 * vanilla entityInside is cancelled, so no portal handling runs for that contact. Other entities,
 * and false results, fall through to vanilla.
 */
package com.obrolio.stellarascent.mixin;

import com.obrolio.stellarascent.world.huge.EndArena;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.EndPortalBlock;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(EndPortalBlock.class)
public abstract class ArenaExitPortalMixin {
    @Inject(method = "entityInside", at = @At("HEAD"), cancellable = true)
    private void stellarAscent$fountain(BlockState state, Level level, BlockPos pos, Entity entity,
                                        CallbackInfo ci) {
        if (entity instanceof ServerPlayer p && EndArena.enterFountain(p, pos)) ci.cancel();
    }
}
