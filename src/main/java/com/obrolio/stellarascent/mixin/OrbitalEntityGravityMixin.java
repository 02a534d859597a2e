/*
 * Cancels Entity.applyGravity for entities that should float. On the client it cancels when
 * ClientItemMotion.weightless holds. On the server, players always keep vanilla gravity and
 * weightless item entities are cancelled. Other entities are cancelled when
 * SceneOrbitalGravity.inSpace holds at their world point.
 */
package com.obrolio.stellarascent.mixin;

import com.obrolio.stellarascent.client.ClientItemMotion;
import com.obrolio.stellarascent.physics.SceneOrbitalGravity;
import com.obrolio.stellarascent.physics.SpaceItemMotion;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.sublevel.SubLevel;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Entity.class)
public abstract class OrbitalEntityGravityMixin {
    @Inject(method = "applyGravity", at = @At("HEAD"), cancellable = true)
    private void stellarAscent$orbitalAcceleration(final CallbackInfo ci) {
        final Entity self = (Entity) (Object) this;
        if (self.level().isClientSide
            && ClientItemMotion.weightless(self)) {
            ci.cancel();
            return;
        }
        if (self.level().isClientSide || self instanceof Player) {
            return;
        }

        if (self instanceof ItemEntity item
            && SpaceItemMotion.weightless(item)) {
            ci.cancel();
            return;
        }
        final SubLevel body = Sable.HELPER.getContaining(self);
        // Inside a Sable sub-level the position is first mapped through the body's logical pose.
        // The inSpace test then applies only to free entities and item entities, so non-item
        // entities on a body keep gravity.
        final Vec3 point = body == null ? self.position()
            : body.logicalPose().transformPosition(self.position());
        if ((body == null || self instanceof ItemEntity)
            && SceneOrbitalGravity.inSpace(self.level(), point)) {
            ci.cancel();
        }
    }
}
