// Plain stand-in for the host mod dev.ryanhcode.sable.mixinterface.entity.entities_stick_sublevels.EntityStickExtension: only what this project calls.
package dev.ryanhcode.sable.mixinterface.entity.entities_stick_sublevels;

import net.minecraft.world.phys.Vec3;

/** What the host adds to every entity: its position in the plot of the sub-level it sticks to. */
public interface EntityStickExtension {
    Vec3 sable$getPlotPosition();
    void sable$setPlotPosition(Vec3 position);
}
