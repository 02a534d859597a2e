package com.obrolio.stellarascent.mixin;

import com.obrolio.stellarascent.physics.HandPush;
import com.obrolio.stellarascent.physics.PassiveSpaceContact;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.network.client.ClientSubLevelPunchHelper;
import dev.ryanhcode.sable.sublevel.SubLevel;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * While passive space contact is active, the client only attempts a sub-level punch
 * when the hit actually lands on a sub-level.
 */
@Mixin(value = ClientSubLevelPunchHelper.class, remap = false)
public abstract class VacuumPunchClientMixin {

    @Inject(method = "clientTryPunch", at = @At("HEAD"), cancellable = true)
    private static void stellarAscent$playerOnly(final BlockHitResult hit, final Level level, final boolean breaking, final CallbackInfo ci) {
        // The local player may be null here; PassiveSpaceContact.active receives it as is.
        final LocalPlayer player = Minecraft.getInstance().player;
        if (!PassiveSpaceContact.active(player)) {
            return;
        }

        // A hit exactly on a face boundary may not resolve to a containing sub-level, so the block
        // position is tried next.
        SubLevel body = Sable.HELPER.getContaining(level, hit.getLocation());
        if (body == null) {
            // Fall back to the body the hit block belongs to.
            body = HandPush.body(level, hit.getBlockPos());
        }
        // Cancelling at HEAD skips the whole client punch attempt, so no punch packet is sent for
        // hits that land on no sub-level.
        if (body == null) {
            ci.cancel();
        }
    }
}
