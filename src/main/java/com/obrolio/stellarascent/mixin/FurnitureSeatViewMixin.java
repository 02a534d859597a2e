/*
 * Changes the view orientation Sable reports for an entity. Planet walking overrides it with the
 * identity rotation, and a seated entity gets the seat block's orientation added on top.
 */
package com.obrolio.stellarascent.mixin;

import com.obrolio.stellarascent.physics.PlanetWalking;
import com.obrolio.stellarascent.world.FurnitureOrientation;

import dev.ryanhcode.sable.companion.math.Pose3dc;
import dev.ryanhcode.sable.mixinhelpers.camera.camera_rotation.EntitySubLevelRotationHelper;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.function.Function;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;

import org.joml.Quaterniond;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = EntitySubLevelRotationHelper.class, remap = false)
public abstract class FurnitureSeatViewMixin {
    /**
     * Runs after Sable has computed its orientation, so the seat rotation is combined with the
     * sub-level result rather than replacing it.
     */
    @Inject(method = "getEntityOrientation", at = @At("RETURN"), cancellable = true)
    private static void seat(Entity entity, Function<SubLevel, Pose3dc> currentPoses,
            float partialTick, EntitySubLevelRotationHelper.Type type,
            CallbackInfoReturnable<Quaterniond> callback) {
        // While planet walking, the identity quaternion discards every sub-level and seat
        // rotation.
        if (PlanetWalking.active(entity)) {
            callback.setReturnValue(new Quaterniond());
            return;
        }

        // A null seat state means the entity is not on oriented furniture, so Sable's result
        // stands.
        BlockState state = FurnitureOrientation.seat(entity);
        if (state == null) {
            return;
        }
        // The quaternion is copied before mul so Sable's returned instance is not changed; mul
        // multiplies on the right, so the seat rotation is applied inside the sub-level frame, and
        // a null result counts as identity.
        Quaterniond orientation = callback.getReturnValue();
        callback.setReturnValue((orientation == null ? new Quaterniond() : new Quaterniond(orientation))
            .mul(FurnitureOrientation.rotation(state)));
    }
}
