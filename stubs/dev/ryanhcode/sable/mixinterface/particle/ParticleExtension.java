// Plain stand-in for the host mod dev.ryanhcode.sable.mixinterface.particle.ParticleExtension: only what this project calls.
package dev.ryanhcode.sable.mixinterface.particle;

import dev.ryanhcode.sable.sublevel.SubLevel;
import net.minecraft.world.phys.Vec3;

/** What the host adds to every particle: the sub-level it moves with. */
public interface ParticleExtension {
    SubLevel sable$getTrackingSubLevel();
    void sable$setTrackingSubLevel(SubLevel subLevel, Vec3 plotPosition);
}
