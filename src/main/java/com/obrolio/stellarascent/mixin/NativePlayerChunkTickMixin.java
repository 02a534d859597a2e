/*
 * Lets the local player keep ticking in the overworld while ClientHugeWorld.enabled() is true and
 * its position lies outside the sub-level container bounds. It does this by reporting the chunk at
 * that position as present.
 */
package com.obrolio.stellarascent.mixin;

import com.obrolio.stellarascent.client.ClientHugeWorld;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(LocalPlayer.class)
public abstract class NativePlayerChunkTickMixin {
    @WrapOperation(method = "tick", at = @At(value = "INVOKE", target = "Lnet/minecraft/world/level/Level;hasChunkAt(II)Z"))
    private boolean stellarAscent$nativePlayerTick(Level level, int x, int z, Operation<Boolean> original) {
        Minecraft mc = Minecraft.getInstance();
        // x >> 4 and z >> 4 turn block coordinates into chunk coordinates; for example, x = 37
        // gives chunk 2. Positions inside the container bounds, and any other level or entity,
        // still go through the real hasChunkAt check.
        if (mc.level == level && mc.player == (LocalPlayer) (Object) this
                && level.dimension() == Level.OVERWORLD && ClientHugeWorld.enabled()
                && !SubLevelContainer.getContainer(level).inBounds(x >> 4, z >> 4)) return true;
        return original.call(level, x, z);
    }
}
