// Plain stand-in for Minecraft's net.minecraft.client.particle.SimpleAnimatedParticle: only what this project calls.
package net.minecraft.client.particle;

import net.minecraft.client.multiplayer.ClientLevel;

public class SimpleAnimatedParticle extends TextureSheetParticle {
    protected final SpriteSet sprites;

    /**
     * Unlike Minecraft, this constructor neither shrinks the quad nor turns off physics.
     */
    protected SimpleAnimatedParticle(ClientLevel level, double x, double y, double z, SpriteSet sprites, float gravity) { super(level, x, y, z); this.sprites = sprites; this.gravity = gravity; }

    @Override
    public void tick() { super.tick(); setSpriteFromAge(sprites); }
}
