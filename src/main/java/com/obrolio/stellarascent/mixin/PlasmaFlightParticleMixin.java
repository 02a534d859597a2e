/*
 * Changes Propulsion Simulated plasma particles for huge worlds. Each tick a particle records the
 * active huge-frame session and removes itself once that session changes. While huge worlds are
 * enabled, its movement becomes a plain position shift with no collision, and a non-finite step
 * removes the particle. Otherwise the normal move runs.
 */
package com.obrolio.stellarascent.mixin;

import com.obrolio.stellarascent.client.ClientHugeWorld;
import com.obrolio.stellarascent.network.HugeFramePacket;

import java.util.UUID;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.SimpleAnimatedParticle;
import net.minecraft.client.particle.SpriteSet;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Pseudo lets the mixin be skipped without error when the plasma particle class is not present.
 */
@Pseudo
@Mixin(targets = "dev.propulsionteam.propulsionsimulated.particles.plasma.PlasmaParticle",
        remap = false)
public abstract class PlasmaFlightParticleMixin extends SimpleAnimatedParticle {
    /**
     * The huge-frame session seen on this particle's first local tick; null until then.
     */
    @Unique
    private UUID stellarAscent$particleFrame;

    protected PlasmaFlightParticleMixin(
            final ClientLevel level, final double x, final double y, final double z,
            final SpriteSet sprites, final float gravity
    ) {
        super(level, x, y, z, sprites, gravity);
    }

    @Inject(method = "tick", at = @At("HEAD"), cancellable = true)
    private void stellarAscent$expireOldFrame(final CallbackInfo callback) {
        final HugeFramePacket active = ClientHugeWorld.active();
        // Outside a local huge world, or with no active frame, the particle ticks normally and
        // keeps its recorded session.
        if (!ClientHugeWorld.local() || active == null) {
            return;
        }
        // A particle created under an earlier session is removed and skips the rest of its tick,
        // so exhaust does not carry over into a new frame.
        if (this.stellarAscent$particleFrame != null &&
                !this.stellarAscent$particleFrame.equals(active.session())) {
            remove();
            callback.cancel();
            return;
        }
        this.stellarAscent$particleFrame = active.session();
    }

    @Redirect(method = "tick", at = @At(
            value = "INVOKE",
            target = "Ldev/propulsionteam/propulsionsimulated/particles/plasma/PlasmaParticle;move(DDD)V"
    ))
    private void stellarAscent$boundedExhaust(
            @Coerce final Object particle, final double deltaX, final double deltaY,
            final double deltaZ) {
        if (ClientHugeWorld.enabled()) {
            // Positions are shifted directly, without collision; an infinite or NaN step removes
            // the particle instead of moving it.
            if (Double.isFinite(deltaX) && Double.isFinite(deltaY) && Double.isFinite(deltaZ)) {
                this.setPos(this.x + deltaX, this.y + deltaY, this.z + deltaZ);
            } else {
                remove();
            }
        } else {
            move(deltaX, deltaY, deltaZ);
        }
    }
}
