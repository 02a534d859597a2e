// Plain stand-in for the host mod com.simibubi.create.content.contraptions.actors.seat.SeatEntity: only what this project calls.
package com.simibubi.create.content.contraptions.actors.seat;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.level.Level;

/** The invisible entity a seated entity rides. */
public class SeatEntity extends Entity {
    public static final EntityType<SeatEntity> TYPE = EntityType.Builder.<SeatEntity>of(SeatEntity::new, MobCategory.MISC).sized(0.25F, 0.35F).build("create:seat");

    public SeatEntity(EntityType<?> type, Level level) { super(type, level); }
    public SeatEntity(Level level, BlockPos pos) { this(TYPE, level); setPos(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5); }

    /** The rider sits on the seat: at its centre, on its top. */
    @Override protected void positionRider(Entity passenger, MoveFunction callback) {
        if (!hasPassenger(passenger)) return;
        callback.accept(passenger, getX(), getY() + getBbHeight(), getZ());
    }
}
