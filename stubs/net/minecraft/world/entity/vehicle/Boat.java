// Plain stand-in for Minecraft's net.minecraft.world.entity.vehicle.Boat: only what this project calls.
package net.minecraft.world.entity.vehicle;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class Boat extends Entity {
    public Boat(EntityType<? extends Boat> type, Level level) { super(type, level); }
    @Override public LivingEntity getControllingPassenger() { return getFirstPassenger() instanceof LivingEntity living ? living : null; }

    /** Where the boat is: in water when its block holds water, on land when on the ground, else in the air. */
    protected Status getStatus() {
        if (!level().getFluidState(blockPosition()).isEmpty()) return Status.IN_WATER;
        return onGround() ? Status.ON_LAND : Status.IN_AIR;
    }

    /** Gravity, with water holding the boat up. */
    protected void floatBoat() {
        Vec3 motion = getDeltaMovement();
        setDeltaMovement(motion.x, getStatus() == Status.IN_WATER ? Math.max(motion.y, 0.0) : motion.y - 0.04, motion.z);
    }

    public enum Status { IN_WATER, UNDER_WATER, UNDER_FLOWING_WATER, ON_LAND, IN_AIR }
}
