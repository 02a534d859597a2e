// Plain stand-in for the host mod dev.propulsionteam.propulsionsimulated.content.thruster.ThrusterDamager: only what this project calls.
package dev.propulsionteam.propulsionsimulated.content.thruster;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/** Hurts what stands in a thruster's exhaust; the host applies it, nothing here calls into it. */
public class ThrusterDamager {
    /** How far the exhaust reaches from start towards end: the distance to the first block in the way, at most maxDist. */
    public double performRaycastCheck(Level level, Vec3 start, Vec3 end, double maxDist) {
        BlockHitResult hit = level.clip(new ClipContext(start, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, (Entity) null));
        return hit.getType() == HitResult.Type.MISS ? maxDist : Math.min(maxDist, hit.getLocation().distanceTo(start));
    }
}
