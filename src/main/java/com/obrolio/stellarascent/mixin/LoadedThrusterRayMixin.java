/*
 * Wraps the thruster damager's exhaust raycast so the original call, with its arguments unchanged,
 * is handed to LoadedRaycast.inspect as a deferred supplier along with the level; the distance
 * inspect returns becomes the method's result.
 */
package com.obrolio.stellarascent.mixin;

import com.obrolio.stellarascent.world.LoadedRaycast;
import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import dev.propulsionteam.propulsionsimulated.content.thruster.ThrusterDamager;

import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;

@Pseudo
@Mixin(value = ThrusterDamager.class, remap = false)
public abstract class LoadedThrusterRayMixin {
	@WrapMethod(method = "performRaycastCheck")
	private double stellar$residentExhaust(Level level, Vec3 start, Vec3 end, double maxDist,
			Operation<Double> original) {
		return LoadedRaycast.inspect(level, () -> original.call(level, start, end, maxDist));
	}
}
