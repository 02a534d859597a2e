// Plain stand-in for the host mod dev.ryanhcode.sable.mixinterface.entity.entities_stick_sublevels.LivingEntityStickExtension: only what this project calls.
package dev.ryanhcode.sable.mixinterface.entity.entities_stick_sublevels;

/** What the host adds to every living entity: interpolation while it sticks to a sub-level. */
public interface LivingEntityStickExtension {
    void sable$setupLerp();
    void sable$applyLerp();
}
