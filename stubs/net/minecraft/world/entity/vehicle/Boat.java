// Plain stand-in for Minecraft's net.minecraft.world.entity.vehicle.Boat: only what this project calls.
package net.minecraft.world.entity.vehicle;

import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class Boat extends Entity {
    /** Steps left to reach the lerp target, the position and turn last sent for the boat (a client's view; the server sends none here). */
    private int lerpSteps;
    private double lerpX, lerpY, lerpZ, lerpYRot, lerpXRot;
    private float deltaRotation;
    private Status status, oldStatus;
    /** The highest water surface reaching into the boat's box, as the last water check found it. */
    private double waterLevel;

    public Boat(EntityType<? extends Boat> type, Level level) { super(type, level); }
    @Override public LivingEntity getControllingPassenger() { return getFirstPassenger() instanceof LivingEntity living ? living : null; }

    /** One tick: the status, then gravity and water, the turn and the move. */
    @Override public void tick() {
        oldStatus = status;
        status = getStatus();
        super.tick();
        floatBoat();
        setYRot(getYRot() + deltaRotation);
        // No paddling from the controlling passenger here; Minecraft turns and speeds the boat
        // from its input.
        move(MoverType.SELF, getDeltaMovement());
    }

    /** Under water, in water, on land (something solid under it), else in the air. */
    protected Status getStatus() {
        Status under = isUnderwater();
        if (under != null) { waterLevel = getBoundingBox().maxY; return under; }
        if (checkInWater()) return Status.IN_WATER;
        return getGroundFriction() > 0.0F ? Status.ON_LAND : Status.IN_AIR;
    }

    private static boolean water(FluidState fluid) { return fluid.getType().isSame(Fluids.WATER); }

    /** Whether water reaches into the bottom layer of the box; keeps the highest water surface found there. */
    private boolean checkInWater() {
        AABB box = getBoundingBox();
        int y = Mth.floor(box.minY);
        boolean in = false;
        waterLevel = -Double.MAX_VALUE;
        for (int x = Mth.floor(box.minX); x < Math.ceil(box.maxX); x++) for (int z = Mth.floor(box.minZ); z < Math.ceil(box.maxZ); z++) {
            BlockPos pos = new BlockPos(x, y, z);
            FluidState fluid = level().getFluidState(pos);
            if (!water(fluid)) continue;
            double surface = y + fluid.getHeight(level(), pos);
            waterLevel = Math.max(waterLevel, surface);
            in |= box.minY < surface;
        }
        return in;
    }

    /** Under still water when water stands above the box top, under flowing water when that water flows; else null. */
    private Status isUnderwater() {
        AABB box = getBoundingBox();
        double top = box.maxY + 0.001;
        int y = Mth.floor(top);
        boolean under = false;
        for (int x = Mth.floor(box.minX); x < Math.ceil(box.maxX); x++) for (int z = Mth.floor(box.minZ); z < Math.ceil(box.maxZ); z++) {
            BlockPos pos = new BlockPos(x, y, z);
            FluidState fluid = level().getFluidState(pos);
            if (!water(fluid) || top >= y + fluid.getHeight(level(), pos)) continue;
            if (!fluid.isSource()) return Status.UNDER_FLOWING_WATER;
            under = true;
        }
        return under ? Status.UNDER_WATER : null;
    }

    /** The water surface over the box: the first block layer from the box top up that water does not fill, plus its fill. */
    public float getWaterLevelAbove() {
        AABB box = getBoundingBox();
        for (int y = Mth.floor(box.maxY); y < level().getMaxBuildHeight(); y++) {
            float fill = 0.0F;
            for (int x = Mth.floor(box.minX); x < Math.ceil(box.maxX); x++) for (int z = Mth.floor(box.minZ); z < Math.ceil(box.maxZ); z++) {
                BlockPos pos = new BlockPos(x, y, z);
                FluidState fluid = level().getFluidState(pos);
                if (water(fluid)) fill = Math.max(fill, fluid.getHeight(level(), pos));
            }
            if (fill < 1.0F) return y + fill;
        }
        return level().getMaxBuildHeight();
    }

    /** The friction of the ground just under the box: a block's usual 0.6 when anything solid is there, else 0. */
    public float getGroundFriction() {
        AABB box = getBoundingBox();
        int y = Mth.floor(box.minY - 0.001);
        for (int x = Mth.floor(box.minX); x < Math.ceil(box.maxX); x++) for (int z = Mth.floor(box.minZ); z < Math.ceil(box.maxZ); z++)
            if (!level().getBlockState(new BlockPos(x, y, z)).isAir()) return 0.6F;
        return 0.0F;
    }

    /**
     * Gravity, water and drag: a boat that comes down onto water is set on its surface where there is
     * room; in water it is pushed up by how deep it sits; under water it rises slowly. What it is in
     * slows it and its turning.
     */
    protected void floatBoat() {
        AABB box = getBoundingBox();
        if (oldStatus == Status.IN_AIR && status == Status.IN_WATER) {
            double surface = getWaterLevelAbove() - (getY(1.0) - getY()) + 0.1;
            if (level().noCollision(this, box.move(0.0, surface - getY(), 0.0))) {
                setPos(getX(), surface, getZ());
                setDeltaMovement(getDeltaMovement().multiply(1.0, 0.0, 1.0));
            }
            return;
        }
        double gravity = status == Status.UNDER_FLOWING_WATER ? -0.001 : -0.04, lift = 0.0;
        float drag = status == Status.ON_LAND ? 0.6F : status == Status.UNDER_WATER ? 0.45F : 0.9F;
        if (status == Status.IN_WATER) lift = (waterLevel - getY()) / (getY(1.0) - getY());
        else if (status == Status.UNDER_WATER) lift = 0.01;
        Vec3 motion = getDeltaMovement();
        setDeltaMovement(motion.x * drag, motion.y + gravity, motion.z * drag);
        deltaRotation *= drag;
        // Lift scales by 0.06 here; Minecraft uses about 0.0615 before the same 0.75.
        if (lift > 0.0) { Vec3 now = getDeltaMovement(); setDeltaMovement(now.x, (now.y + lift * 0.06) * 0.75, now.z); }
    }

    public enum Status { IN_WATER, UNDER_WATER, UNDER_FLOWING_WATER, ON_LAND, IN_AIR }
}
