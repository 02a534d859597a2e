/*
 * Generated accessors for a particle's protected fields. Position and age can only be read; motion
 * and gravity can be read and written, so force code can adjust velocity and gravity without
 * touching position.
 */
package com.obrolio.stellarascent.mixin;

import net.minecraft.client.particle.Particle;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(Particle.class)
public interface CabinParticleAccess {

    @Accessor("x") double stellarX();
    @Accessor("y") double stellarY();
    @Accessor("z") double stellarZ();
    @Accessor("xd") double stellarDX();
    @Accessor("yd") double stellarDY();
    @Accessor("zd") double stellarDZ();
    @Accessor("xd") void stellarDX(double value);
    @Accessor("yd") void stellarDY(double value);
    @Accessor("zd") void stellarDZ(double value);
    @Accessor("gravity") float stellarGravity();
    @Accessor("gravity") void stellarGravity(float value);
    @Accessor("age") int stellarAge();
}
