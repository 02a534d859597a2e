/*
 * Ties client particles to the visibility of the streamed surface sub-level that tracks them. When
 * a particle is added and its tracking sub-level name starts with the streamed-surface prefix, the
 * particle is recorded and is removed at once if that terrain is hidden. On each later tick, a
 * recorded particle is removed if its source sub-level has been removed or hidden. Every particle
 * tick that runs also executes inside a NativeFluidScope entered with the local player. The source
 * map is cleared whenever the engine switches level.
 */
package com.obrolio.stellarascent.mixin;

import com.obrolio.stellarascent.client.ClientHugeWorld;
import com.obrolio.stellarascent.world.huge.NativeFluidScope;
import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import dev.ryanhcode.sable.mixinterface.particle.ParticleExtension;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = ParticleEngine.class, priority = 900)
public abstract class NativeParticleSceneMixin {
    @Unique
    private final Map<Particle, SubLevel> stellar$terrainSources = new WeakHashMap<>();

    @WrapMethod(method = "add(Lnet/minecraft/client/particle/Particle;)V")
    private void stellar$source(Particle particle, Operation<Void> operation) {
        // The original add runs before the lookup, so a hidden particle is still queued and then
        // only marked removed.
        operation.call(particle);
        SubLevel body = ((ParticleExtension) particle).sable$getTrackingSubLevel();
        if (body != null && body.getName() != null && body.getName().startsWith("Stellar Ascent streamed surface ")) {
            stellar$terrainSources.put(particle, body);
            if (!ClientHugeWorld.visibleTerrain(body.getUniqueId())) particle.remove();
        }
    }

    @WrapMethod(method = "tickParticle")
    private void stellar$visible(Particle particle, Operation<Void> operation) {
        SubLevel source = stellar$terrainSources.get(particle);
        if (source != null && (source.isRemoved() || !ClientHugeWorld.visibleTerrain(source.getUniqueId()))) {
            particle.remove();
            return;
        }
        // The previous scope value is kept and restored in finally, so a tick that throws still
        // leaves the scope as it found it.
        Entity previous = NativeFluidScope.enter(Minecraft.getInstance().player);
        try {
            operation.call(particle);
        } finally {
            NativeFluidScope.leave(previous);
        }
    }

    @Inject(method = "setLevel", at = @At("HEAD"))
    private void stellar$clear(ClientLevel level, CallbackInfo ci) {
        stellar$terrainSources.clear();
    }
}
