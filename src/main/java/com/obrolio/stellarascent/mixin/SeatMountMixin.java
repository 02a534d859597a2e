/*
 * Redirects the move callback in SeatEntity.positionRider. The rider target is turned into an
 * offset from the seat's block, transformed by FurnitureOrientation, and turned back into world
 * coordinates. Players are also shifted so their eye follows the rotated eye offset.
 */
package com.obrolio.stellarascent.mixin;

import com.obrolio.stellarascent.world.FurnitureOrientation;
import com.simibubi.create.content.contraptions.actors.seat.SeatEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3d;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/** Moves the rider's seat position into the seat block's furniture orientation. */
@Mixin(value = SeatEntity.class, remap = false)
public abstract class SeatMountMixin {
    @Redirect(method = "positionRider", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/world/entity/Entity$MoveFunction;accept(Lnet/minecraft/world/entity/Entity;DDD)V"))
    private void mount(Entity.MoveFunction callback, Entity rider, double x, double y, double z) {
        // The double cast through Object is the usual mixin idiom for reaching the target
        // SeatEntity instance as an Entity.
        Entity seat = (Entity) (Object) this;
        BlockPos pos = seat.blockPosition();
        BlockState state = seat.level().getBlockState(pos);
        // When the block lacks the MOUNT property, the rider is placed at the original target
        // unchanged.
        if (!state.hasProperty((Property) FurnitureOrientation.MOUNT)) {
            callback.accept(rider, x, y, z);
            return;
        }
        // Works in block-local space. For example, a seat at (10,64,10) with target
        // (10.5,64.3,10.5) gives a local point of (0.5,0.3,0.5) before orientation.
        Vec3 local = FurnitureOrientation.point(state, new Vec3(x - pos.getX(), y - pos.getY(), z - pos.getZ()));
        if (rider instanceof Player) {
            // Shift the player so its eye follows the rotated eye offset.
            Vector3d eye = FurnitureOrientation.rotation(state)
                    .transform(new Vector3d(0, rider.getEyeHeight(), 0));
            // Adds the difference between the rotated and the upright eye offset. If the rotation
            // maps up onto +x and the eye height is 1.62, the shift is (1.62,-1.62,0).
            local = local.add(eye.x, eye.y - rider.getEyeHeight(), eye.z);
        }
        callback.accept(rider, local.x + pos.getX(), local.y + pos.getY(), local.z + pos.getZ());
    }
}
