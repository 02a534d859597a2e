// Plain stand-in for the host mod com.simibubi.create.content.contraptions.AbstractContraptionEntity: only what this project calls.
package com.simibubi.create.content.contraptions;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/** An entity that carries a contraption; its blocks are placed by the entity's position and rotation. */
public abstract class AbstractContraptionEntity extends Entity {
    protected Contraption contraption;

    protected AbstractContraptionEntity(EntityType<?> type, Level level) { super(type, level); }

    public Contraption getContraption() { return contraption; }
    /** A contraption-local point (about the block centre) moved into the world. */
    public Vec3 toGlobalVector(Vec3 local, float partialTicks) { return applyRotation(local.subtract(0.5, 0.5, 0.5), partialTicks).add(0.5, 0.5, 0.5).add(getPrevAnchorOrPosition(partialTicks)); }
    /** A world point moved into the contraption's local frame. */
    public Vec3 toLocalVector(Vec3 global, float partialTicks) { return reverseRotation(global.subtract(getPrevAnchorOrPosition(partialTicks)).subtract(0.5, 0.5, 0.5), partialTicks).add(0.5, 0.5, 0.5); }

    protected Vec3 getPrevAnchorOrPosition(float partialTicks) { return position(); }
    /** The contraption's turn; a contraption that does not turn leaves points as they are. */
    public Vec3 applyRotation(Vec3 local, float partialTicks) { return local; }
    public Vec3 reverseRotation(Vec3 local, float partialTicks) { return local; }
}
