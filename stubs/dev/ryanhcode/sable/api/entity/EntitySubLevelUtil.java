// Plain stand-in for the host mod dev.ryanhcode.sable.api.entity.EntitySubLevelUtil: only what this project calls.
package dev.ryanhcode.sable.api.entity;

import net.minecraft.world.entity.Entity;
import org.joml.Quaterniond;
import org.joml.Quaterniondc;

public class EntitySubLevelUtil {
    /** An entity's own orientation beyond its yaw and pitch; plain entities have none, the identity. */
    public static Quaterniondc getCustomEntityOrientation(Entity entity, float partialTick) { return new Quaterniond(); }
}
