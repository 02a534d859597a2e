// Plain stand-in for Minecraft's net.minecraft.client.particle.FallingDustParticle: only what this project calls.
package net.minecraft.client.particle;

import net.minecraft.client.multiplayer.ClientLevel;

public class FallingDustParticle extends TextureSheetParticle {
    private final SpriteSet sprites;

    FallingDustParticle(ClientLevel level, double x, double y, double z, float r, float g, float b, SpriteSet sprites) {
        super(level, x, y, z);
        this.sprites = sprites; rCol = r; gCol = g; bCol = b;
        // Fixed 32-tick lifetime here; Minecraft's particle randomises it.
        lifetime = 32; gravity = 1.0F;
        setSpriteFromAge(sprites);
    }

    @Override
    public void tick() {
        xo = x; yo = y; zo = z;
        if (age++ >= lifetime) { remove(); return; }
        setSpriteFromAge(sprites);
        yd -= 0.003;
        move(xd, yd, zd);
        yd = Math.max(yd, -0.14);
    }
}
