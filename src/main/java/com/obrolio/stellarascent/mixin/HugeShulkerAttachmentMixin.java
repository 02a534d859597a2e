/*
 * Lets HugeEcology decide on the server whether a shulker may stay attached at a given position
 * and face, ahead of vanilla canStayAt.
 */
package com.obrolio.stellarascent.mixin;

import com.obrolio.stellarascent.world.huge.HugeEcology;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.monster.Shulker;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Shulker.class)
public abstract class HugeShulkerAttachmentMixin {
    @Inject(method = "canStayAt", at = @At("HEAD"), cancellable = true)
    private void stellar$nativeAttachment(BlockPos pos, Direction face, CallbackInfoReturnable<Boolean> cir) {
        Shulker mob = (Shulker) (Object) this;

        // Only the server decides attachment; the client keeps vanilla behaviour.
        if (mob.level().isClientSide) return;

        // A null answer means no decision and vanilla canStayAt runs; any non-null value becomes
        // the result and the original is skipped.
        Boolean result = HugeEcology.shulkerAttachment(mob, pos, face);
        if (result != null) cir.setReturnValue(result);
    }
}
