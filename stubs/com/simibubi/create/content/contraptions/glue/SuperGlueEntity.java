// Plain stand-in for the host mod com.simibubi.create.content.contraptions.glue.SuperGlueEntity: only what this project calls.
package com.simibubi.create.content.contraptions.glue;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

import java.util.Set;

/** A box of glue: the blocks inside it stick together. */
public class SuperGlueEntity extends Entity {
    public static final EntityType<SuperGlueEntity> TYPE = EntityType.Builder.<SuperGlueEntity>of(SuperGlueEntity::new, MobCategory.MISC).build("create:super_glue");

    public SuperGlueEntity(EntityType<?> type, Level level) { super(type, level); }
    public SuperGlueEntity(Level level, AABB bounds) { this(TYPE, level); setPos(bounds.getCenter()); setBoundingBox(bounds); }

    /** The box covering both blocks. */
    public static AABB span(BlockPos a, BlockPos b) { return new AABB(Math.min(a.getX(), b.getX()), Math.min(a.getY(), b.getY()), Math.min(a.getZ(), b.getZ()), Math.max(a.getX(), b.getX()) + 1, Math.max(a.getY(), b.getY()) + 1, Math.max(a.getZ(), b.getZ()) + 1); }

    /** Whether a glue box in the level holds both the block and its neighbour on the given side. */
    public static boolean isGlued(Level level, BlockPos pos, Direction direction, Set<SuperGlueEntity> cached) {
        BlockPos other = pos.relative(direction);
        AABB probe = span(pos, other);
        // This stub ignores cached and always searches the level; Create keeps the glue it finds
        // in that set.
        for (SuperGlueEntity glue : level.getEntitiesOfClass(SuperGlueEntity.class, probe.inflate(16))) {
            AABB box = glue.getBoundingBox();
            if (box.contains(net.minecraft.world.phys.Vec3.atCenterOf(pos)) && box.contains(net.minecraft.world.phys.Vec3.atCenterOf(other))) return true;
        }
        return false;
    }
}
