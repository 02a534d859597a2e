// Plain stand-in for the host mod dev.propulsionteam.propulsionsimulated.particles.plasma.PlasmaParticle: only what this project calls.
package dev.propulsionteam.propulsionsimulated.particles.plasma;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.SimpleAnimatedParticle;
import net.minecraft.client.particle.SpriteSet;

/** Thruster exhaust plasma: it flies with its speed, weightless, slowing by friction until its lifetime ends. */
public class PlasmaParticle extends SimpleAnimatedParticle {
    public PlasmaParticle(ClientLevel level, double x, double y, double z, double xd, double yd, double zd, SpriteSet sprites) {
        super(level, x, y, z, sprites, 0.0F);
        this.xd = xd; this.yd = yd; this.zd = zd;
    }

    @Override
    public void tick() {
        xo = x; yo = y; zo = z;
        if (age++ >= lifetime) { remove(); return; }
        move(xd, yd, zd);
        xd *= friction; yd *= friction; zd *= friction;
        setSpriteFromAge(sprites);
    }
}
