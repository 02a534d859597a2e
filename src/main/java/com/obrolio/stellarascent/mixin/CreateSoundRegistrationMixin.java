/*
 * Makes Create's sound entry map usable across threads. After static init the map is swapped for a
 * synchronized wrapper, and each prepare call runs while holding that wrapper's lock.
 */
package com.obrolio.stellarascent.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.simibubi.create.AllSoundEvents;

import java.util.Collections;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = AllSoundEvents.class, remap = false)
public abstract class CreateSoundRegistrationMixin {
    @Shadow @Final @Mutable public static Map<ResourceLocation, AllSoundEvents.SoundEntry> ALL;

    @Inject(method = "<clinit>", at = @At("RETURN"))
    private static void stellarAscent$soundMap(CallbackInfo ci) {
        // Mutable allows reassigning the final field. Running at the RETURN of clinit means every
        // entry registered during init is already in the map being wrapped.
        ALL = Collections.synchronizedMap(ALL);
    }

    @WrapMethod(method = "prepare")
    private static void stellarAscent$prepareSounds(Operation<Void> original) {
        // Locks the same monitor the wrapper's own methods use, so no other map access can
        // interleave with the whole prepare run, including any iteration, which the wrapper alone
        // does not guard.
        synchronized (ALL) {
            original.call();
        }
    }
}
