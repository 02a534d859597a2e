/*
 * Before each physics tick of a handle constraint, looks up the holding player by the stored id in
 * the sub-level's level; when found and HandleForces.playerOnly agrees, the joint is removed and
 * that tick's work is skipped.
 */
package com.obrolio.stellarascent.mixin;

import com.obrolio.stellarascent.physics.HandleForces;

import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.UUID;

import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(targets = "dev.simulated_team.simulated.content.blocks.handle."
		+ "HandleBlockEntity$HandleConstraint", remap = false)
public abstract class LivingHandleForceMixin {
	@Shadow @Final private UUID playerId;
	@Shadow public abstract void removeJoint();

	@Inject(method = "physicsTick", at = @At("HEAD"), cancellable = true)
	private void stellarAscent$livingOnly(ServerSubLevel subLevel, RigidBodyHandle handle,
			CallbackInfo ci) {
		var player = subLevel.getLevel().getPlayerByUUID(playerId);
		// A player not found in that level leaves the constraint ticking as usual.
		if (player != null && HandleForces.playerOnly(player)) {
			removeJoint();
			ci.cancel();
		}
	}
}
